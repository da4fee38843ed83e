/*
 * Shows movie posters in a grid by category, with a side list of categories. `select()` resets the
 * paging state and bumps a generation counter. `loadNextPage()` then reads one page on a
 * background thread, from `CatalogMemoryCache` or the repository, and posts it to the main thread,
 * where results from an earlier generation are dropped. Scrolling near the end of the grid asks
 * for the next page. `onResume` restarts the current category when the stored `last_cache_update`
 * time is newer than the last load.
 */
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
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Movies by category (HeaderNav's "Filmes"): "Todos", "Continuar assistindo" and the catalogue's
 * categories, each in pages of [PAGE_SIZE] posters (MoviePosterAdapter). A poster opens
 * MovieDetailsActivity; in "Continuar assistindo" it resumes the movie in PlayerActivity.
 */
class MoviesActivity : LocalizedActivity() {

    companion object {
        /**
         * Synthetic keys placed at the top of `keys`, ahead of the repository's category names;
         * `label()` turns them into display text and `loadNextPage()` routes them to their own
         * repository calls.
         */
        const val CAT_ALL = "__all__"
        const val CAT_CONTINUE = "__continue__"
        private const val PAGE_SIZE = 24
    }

    private lateinit var repo: IPTVRepo
    private lateinit var listCategories: ListView
    private lateinit var grid: GridView
    private lateinit var txtCategory: TextView
    private lateinit var txtEmpty: TextView
    private lateinit var adapter: MoviePosterAdapter
    /**
     * `keys` and `labels` are parallel lists: row i of the category list shows `labels[i]`, and a
     * click on it passes `keys[i]` to `select()`.
     */
    private val keys = ArrayList<String>()
    private val labels = ArrayList<String>()
    private var category = CAT_ALL
    private var nextOffset = 0
    private var hasMore = true
    private var loading = false
    /**
     * Incremented by every `select()`; each page read carries the value it started with, and its
     * result is discarded once the two differ.
     */
    private var generation = 0
    /**
     * Set to the time of the last `select()`, and 0 only before the first one, so `onResume` can
     * compare it with the stored update time.
     */
    private var loadedAt = 0L
    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread, so page reads run one at a time in the order they were requested.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_catalog)
        AppAccentManager.applyToActivity(this)
        HeaderNav.setup(this, HeaderNav.FILMES)
        repo = IPTVRepo(this)
        listCategories = findViewById(R.id.listVodCategories)
        grid = findViewById(R.id.gridVod)
        txtCategory = findViewById(R.id.txtVodCategory)
        txtEmpty = findViewById(R.id.txtVodEmpty)
        findViewById<View>(R.id.btnVodSearch).setOnClickListener {
            startActivity(Intent(this, GoogleTvSearchActivity::class.java))
        }

        adapter = MoviePosterAdapter(this, ArrayList())
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ -> open(adapter.getItem(position)) }
        grid.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                adapter.setFocusedPosition(position)
                // Re-binds only the views now on screen; grid child i shows adapter position
                // `firstVisiblePosition + i`.
                for (i in 0 until grid.childCount) adapter.bindFocusState(grid.getChildAt(i), grid.firstVisiblePosition + i)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = adapter.setFocusedPosition(-1)
        }
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                if (total <= 0 || visible <= 0) return
                // Example: 24 items, first visible 12, 8 visible gives 12 + 8 = 20 >= 24 - 4, so
                // the next page is asked for; `loadNextPage()` ignores the call while a read runs
                // or after the last page.
                adapter.preloadVisibleWindow(first, first + visible - 1)
                // The next page is read once the last row comes into view.
                if (first + visible >= total - 4) loadNextPage()
            }
        })

        keys += listOf(CAT_ALL, CAT_CONTINUE)
        // If the category read throws, the list holds only the two synthetic entries.
        keys += runCatching { repo.listIndexedMovieCategoriesFast() }.getOrDefault(emptyList())
        labels += keys.map(::label)
        listCategories.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        listCategories.setOnItemClickListener { _, _, position, _ -> select(keys[position]) }
        select(intent.getStringExtra("return_category")?.takeIf { it in keys } ?: CAT_ALL)
    }

    override fun onResume() {
        super.onResume()
        // A list update finished while this screen was away: its pages are read again.
        val updatedAt = getSharedPreferences("iptv", Context.MODE_PRIVATE).getLong("last_cache_update", 0L)
        if (loadedAt != 0L && updatedAt > loadedAt) {
            // The cached pages of the old list are dropped first, so the reload reads the
            // repository instead of memory.
            CatalogMemoryCache.clear(MoviesPrefixMatcher)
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
        // Bumping the generation here makes any page still in flight for the previous category
        // land as a no-op.
        generation++
        nextOffset = 0
        hasMore = true
        loading = false
        loadedAt = System.currentTimeMillis()
        listCategories.setItemChecked(keys.indexOf(key), true)
        txtCategory.text = label(key)
        txtEmpty.visibility = View.GONE
        adapter.setContinueWatchingMode(key == CAT_CONTINUE)
        // The grid is emptied before page 0 arrives, so the old category's posters never sit under
        // the new title.
        adapter.setItems(emptyList())
        loadNextPage()
    }

    private fun loadNextPage() {
        if (loading || !hasMore) return
        loading = true
        val gen = generation
        val offset = nextOffset
        val key = category
        val cacheKey = "movies|$key|$offset"
        io.execute {
            val page = CatalogMemoryCache.get<MovieItem>(this, cacheKey) ?: runCatching {
                when (key) {
                    // The resume list is a single read of up to 200 movies whatever the offset;
                    // `hasMore` is set false afterwards, so it is read once.
                    CAT_CONTINUE -> repo.listContinueWatchingMovies(200)
                    CAT_ALL -> repo.listAllMoviesIndexedPaged(offset, PAGE_SIZE)
                    else -> repo.listMoviesByCategoryIndexedPaged(key, offset, PAGE_SIZE)
                }
            }.getOrNull()?.also { CatalogMemoryCache.put(this, cacheKey, it) }
            ui.post {
                // A page read for a category the user has left is dropped.
                if (gen != generation || isFinishing || isDestroyed) return@post
                // `loading` is cleared even when the read failed, so the next scroll retries the
                // same offset.
                loading = false
                if (page == null) return@post
                if (offset == 0) adapter.setItems(page) else adapter.addItems(page)
                // Poster preload keys use the absolute position, e.g. offset 24 gives `movies_24`
                // to `movies_31` for the first 8 items.
                page.take(8).forEachIndexed { i, item -> PosterDiskCache.preload(this, MoviePosterLogoSelector(item), "movies_${offset + i}") }
                nextOffset = offset + page.size
                // A short page marks the end: 24 items at offset 0 allow another read, 10 items
                // stop paging.
                hasMore = key != CAT_CONTINUE && page.size >= PAGE_SIZE
                txtEmpty.text = if (key == CAT_CONTINUE) "Nenhum filme em andamento" else "Nada encontrado nesta categoria"
                // The empty text appears only when the first page came back with nothing.
                txtEmpty.visibility = if (adapter.count == 0 && offset == 0) View.VISIBLE else View.GONE
            }
        }
    }

    private fun open(movie: MovieItem) {
        // In resume mode the movie's logo is passed as both the logo and the cover extra.
        val intent = if (category == CAT_CONTINUE) {
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", movie.url)
                .putExtra("title", movie.nome)
                .putExtra("logo", movie.logo)
                .putExtra("cover", movie.logo)
        } else {
            MovieDetailsActivity.intentFor(this, movie)
        }
        startActivity(intent)
    }
}
