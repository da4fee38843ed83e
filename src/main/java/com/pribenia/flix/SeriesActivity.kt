package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Series by category (HeaderNav's "Séries"): "Todos", "Continuar assistindo" and the catalogue's
 * categories in pages of [PAGE_SIZE] posters (SeriesPosterAdapter), a poster opens
 * SeriesDetailsActivity; above them the streaming services the catalogue has, each opening
 * VxBrowseNodeActivity.
 */
class SeriesActivity : LocalizedActivity() {

    companion object {
        const val CAT_ALL = "__all__"
        const val CAT_CONTINUE = "__continue__"
        private const val PAGE_SIZE = 24
        private val STREAMING = listOf("Netflix", "Prime Video", "Disney", "HBO", "Globoplay", "Paramount", "Apple TV", "Crunchyroll", "Novelas")
    }

    private lateinit var repo: IPTVRepo
    private lateinit var listCategories: ListView
    private lateinit var grid: GridView
    private lateinit var txtCategory: TextView
    private lateinit var txtEmpty: TextView
    private lateinit var adapter: SeriesPosterAdapter
    private val keys = ArrayList<String>()
    private val labels = ArrayList<String>()
    private var category = CAT_ALL
    private var nextOffset = 0
    private var hasMore = true
    private var loading = false
    private var generation = 0
    private var loadedAt = 0L
    private val ui = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_catalog)
        AppAccentManager.applyToActivity(this)
        HeaderNav.setup(this, HeaderNav.SERIES)
        repo = IPTVRepo(this)
        listCategories = findViewById(R.id.listVodCategories)
        grid = findViewById(R.id.gridVod)
        txtCategory = findViewById(R.id.txtVodCategory)
        txtEmpty = findViewById(R.id.txtVodEmpty)
        findViewById<View>(R.id.btnVodSearch).setOnClickListener {
            startActivity(Intent(this, GoogleTvSearchActivity::class.java))
        }

        adapter = SeriesPosterAdapter(this)
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ -> open(adapter.getItem(position)) }
        grid.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                adapter.setFocusedPosition(position)
                for (i in 0 until grid.childCount) adapter.bindFocusState(grid.getChildAt(i), grid.firstVisiblePosition + i)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = adapter.setFocusedPosition(-1)
        }
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                if (total <= 0 || visible <= 0) return
                adapter.preloadVisibleWindow(first, first + visible - 1)
                // The next page is read once the last row comes into view.
                if (first + visible >= total - 4) loadNextPage()
            }
        })

        keys += listOf(CAT_ALL, CAT_CONTINUE)
        keys += runCatching { repo.listIndexedSeriesCategoriesFast() }.getOrDefault(emptyList())
        labels += keys.map(::label)
        listCategories.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        listCategories.setOnItemClickListener { _, _, position, _ -> select(keys[position]) }
        select(intent.getStringExtra("return_category")?.takeIf { it in keys } ?: CAT_ALL)
        loadStreamingServices()
    }

    override fun onResume() {
        super.onResume()
        // A list update finished while this screen was away: its pages are read again.
        val updatedAt = getSharedPreferences("iptv", Context.MODE_PRIVATE).getLong("last_cache_update", 0L)
        if (loadedAt != 0L && updatedAt > loadedAt) {
            CatalogMemoryCache.clear(SeriesPrefixMatcher)
            select(category)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        io.shutdownNow()
        adapter.shutdown()
    }

    private fun label(key: String): String = when (key) {
        CAT_ALL -> "Todos"
        CAT_CONTINUE -> "Continuar assistindo"
        else -> key
    }

    private fun select(key: String) {
        category = key
        generation++
        nextOffset = 0
        hasMore = true
        loading = false
        loadedAt = System.currentTimeMillis()
        listCategories.setItemChecked(keys.indexOf(key), true)
        txtCategory.text = label(key)
        txtEmpty.visibility = View.GONE
        adapter.setContinueWatchingMode(key == CAT_CONTINUE)
        adapter.setItems(emptyList())
        loadNextPage()
    }

    private fun loadNextPage() {
        if (loading || !hasMore) return
        loading = true
        val gen = generation
        val offset = nextOffset
        val key = category
        val cacheKey = "series|$key|$offset"
        io.execute {
            val page = CatalogMemoryCache.get<SeriesItem>(this, cacheKey) ?: runCatching {
                when (key) {
                    CAT_CONTINUE -> repo.listContinueWatchingSeries(200)
                    CAT_ALL -> repo.listAllSeriesIndexedPaged(offset, PAGE_SIZE)
                    else -> repo.listSeriesByCategoryIndexedPaged(key, offset, PAGE_SIZE)
                }
            }.getOrNull()?.also { CatalogMemoryCache.put(this, cacheKey, it) }
            ui.post {
                // A page read for a category the user has left is dropped.
                if (gen != generation || isFinishing || isDestroyed) return@post
                loading = false
                if (page == null) return@post
                if (offset == 0) adapter.setItems(page) else adapter.addItems(page)
                page.take(8).forEachIndexed { i, item -> PosterDiskCache.preload(this, SeriesPosterLogoSelector(item), "series_${offset + i}") }
                nextOffset = offset + page.size
                hasMore = key != CAT_CONTINUE && page.size >= PAGE_SIZE
                txtEmpty.text = if (key == CAT_CONTINUE) "Nenhuma série em andamento" else "Nada encontrado nesta categoria"
                txtEmpty.visibility = if (adapter.count == 0 && offset == 0) View.VISIBLE else View.GONE
            }
        }
    }

    private fun open(series: SeriesItem) {
        startActivity(SeriesDetailsActivity.intentFor(this, series))
    }

    /** One button per streaming service that has series in the catalogue. */
    private fun loadStreamingServices() {
        val row = findViewById<LinearLayout>(R.id.layoutStreaming)
        io.execute {
            val found = STREAMING.filter { runCatching { repo.countSeriesByStreaming(it) }.getOrDefault(0) > 0 }
            ui.post {
                if (isFinishing || isDestroyed) return@post
                row.removeAllViews()
                found.forEach { provider ->
                    row.addView(Button(this).apply {
                        text = provider
                        isAllCaps = false
                        setOnClickListener {
                            startActivity(Intent(this@SeriesActivity, VxBrowseNodeActivity::class.java).putExtra("provider", provider))
                        }
                    })
                }
                row.visibility = if (found.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }
}
