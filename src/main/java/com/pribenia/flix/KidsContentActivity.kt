/*
 * Builds the kids home screen. A background task builds the kids home with KidsHomeCacheBuilder
 * and groups the retro games by platform, then posts both results to the main thread. There,
 * bindHome fills the category list and the sorted buckets, and bindGames adds a row of platform
 * buttons. Choosing a category shows its bucket in the grid through showBucket and showItems.
 * Typing runs repository searches on the same executor, and searchGeneration drops results from
 * earlier queries. Clicks on a movie or series open its details; onDestroy stops the executor and
 * the adapter.
 */
package com.pribenia.flix

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.view.View
import org.json.JSONObject

/**
 * The kids home: the kids catalogue grouped by KidsHomeCacheBuilder (franchise buckets, titles in
 * order), the retro games shelf by platform, and a kids-only search with its own counts.
 */
class KidsContentActivity : LocalizedActivity() {
    /** A retro platform row with its game count (RetroPlatformGameCountComparator / NameTieBreaker). */
    data class RetroPlatform(val name: String, val gameCount: Int)

    /** One tile of a bucket, ordered by KidsEntryTitleComparator. */
    class KidsEntry(val item: KidsContentAdapter.Item) {
        /**
         * Returns the nome of whichever of the three item kinds is wrapped.
         */
        fun title(): String = when (item) {
            is KidsContentAdapter.Item.Movie -> item.item.nome
            is KidsContentAdapter.Item.Series -> item.item.nome
            is KidsContentAdapter.Item.Live -> item.item.nome
        }
    }

    /**
     * Background results are posted here because views may only be touched on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Shared by the home load and every search, and stopped with shutdownNow in onDestroy.
     */
    private val io = KidsIoExecutorFactory()
    private lateinit var repo: IPTVRepo
    private lateinit var adapter: KidsContentAdapter
    private lateinit var grid: GridView
    private lateinit var listCategories: ListView
    private var categories: List<String> = emptyList()
    /**
     * Keyed by the same names as categories, so a list position maps to a name and then to its
     * bucket.
     */
    private var buckets: Map<String, List<KidsEntry>> = emptyMap()
    /**
     * Each edit takes the next value; a search result is shown only if the number it captured is
     * still current. For example, "a" takes 1 and "ab" takes 2; if the search for "a" finishes
     * last, 1 != 2 and that result is dropped.
     */
    private var searchGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kids_content)
        repo = IPTVRepo(this)
        adapter = KidsContentAdapter(this, ArrayList())
        grid = findViewById(R.id.gridKids)
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ -> open(adapter.getItem(position)) }
        listCategories = findViewById(R.id.listKidsCategories)
        listCategories.setOnItemClickListener { _, _, position, _ -> showBucket(position) }
        findViewById<EditText>(R.id.edtKidsSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit searches with the whole current text; a null Editable becomes "".
            override fun afterTextChanged(s: Editable?) = search(s?.toString().orEmpty())
        })
        io.execute {
            // A failure here gives null: the category list stays empty, but the games row is still
            // bound.
            val home = runCatching { KidsHomeCacheBuilder.build(repo) }.getOrNull()
            // A failed lookup gives no platforms. Games with a blank platform are dropped and the
            // rest become one count per platform, so three games on one platform give gameCount 3.
            // These are sorted by count, with the name as tie-breaker.
            val platforms = runCatching { repo.getRetroGamesHomeCache(Long.MAX_VALUE) }.getOrDefault(emptyList())
                .filter { it.platform.isNotBlank() }
                .groupBy { it.platform }
                .map { (name, games) -> RetroPlatform(name, games.size) }
                .sortedWith(RetroPlatformNameTieBreaker(RetroPlatformGameCountComparator()))
            ui.post {
                // The activity may have closed while the work ran, and binding then would touch
                // views that are gone.
                if (isFinishing || isDestroyed) return@post
                if (home != null) bindHome(JSONObject(home.json))
                bindGames(platforms)
            }
        }
    }

    override fun onDestroy() {
        io.shutdownNow()
        adapter.shutdown()
        super.onDestroy()
    }

    /** The same normalization as the kids buckets: no accents, no symbols, lower case. */
    fun normalizar(text: String): String = KidsHomeCacheBuilder.normalize(text)

    private fun bindHome(root: JSONObject) {
        // Expects "categorias", "counts" and "data"; each category name must also be a key in
        // data, because getJSONArray throws if it is missing.
        val names = root.getJSONArray("categorias")
        val counts = root.getJSONObject("counts")
        val data = root.getJSONObject("data")
        categories = (0 until names.length()).map { names.getString(it) }
        buckets = categories.associateWith { name ->
            val arr = data.getJSONArray(name)
            (0 until arr.length()).map { KidsEntry(itemOf(arr.getJSONObject(it))) }.sortedWith(KidsEntryTitleComparator(this))
        }
        listCategories.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_activated_1,
            categories.map { "${KidsFranchiseCapitalize(it)} (${counts.optInt(it)})" }
        )
        // Opens on the first bucket so the grid is not empty after binding.
        if (categories.isNotEmpty()) showBucket(0)
    }

    private fun itemOf(json: JSONObject): KidsContentAdapter.Item =
        if (json.optString("type") == "series") {
            KidsContentAdapter.Item.Series(SeriesItem(json.optString("nome"), json.optString("logo"), json.optString("category"), json.optString("series_id")))
        } else {
            KidsContentAdapter.Item.Movie(
                MovieItem(json.optString("nome"), json.optString("logo"), json.optString("url"), json.optString("category"), json.optString("movie_id"))
            )
        }

    private fun showBucket(position: Int) {
        // An out-of-range position, such as -1, returns without changing anything.
        val name = categories.getOrNull(position) ?: return
        // Checking the row lets a later blank search read checkedItemPosition and return to this
        // bucket.
        listCategories.setItemChecked(position, true)
        showItems(buckets[name].orEmpty().map { it.item })
    }

    private fun showItems(items: List<KidsContentAdapter.Item>) {
        adapter.setItems(items)
        val empty = findViewById<TextView>(R.id.txtKidsEmpty)
        empty.text = "Nada encontrado"
        // The "nothing found" text shows only when the list is empty.
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Kids titles only; an empty query goes back to the chosen bucket. */
    private fun search(query: String) {
        val generation = ++searchGeneration
        val count = findViewById<TextView>(R.id.txtKidsSearchCount)
        if (query.isBlank()) {
            count.visibility = View.GONE
            // checkedItemPosition is -1 when no row is checked, so it is raised to 0, which is the
            // first bucket.
            showBucket(listCategories.checkedItemPosition.coerceAtLeast(0))
            return
        }
        // The four repository calls run one after another on io. The lists are limited to 200
        // items each, while the counts come from separate calls.
        io.execute {
            val movies = repo.searchKidsMovies(query, 200)
            val series = repo.searchKidsSeries(query, 200)
            val movieCount = repo.countSearchKidsMovies(query)
            val seriesCount = repo.countSearchKidsSeries(query)
            ui.post {
                if (isFinishing || isDestroyed || generation != searchGeneration) return@post
                count.text = "Filmes: $movieCount · Séries: $seriesCount"
                count.visibility = View.VISIBLE
                // Movies come first, then series, in the order the repository returned them.
                showItems(movies.map { KidsContentAdapter.Item.Movie(it) } + series.map { KidsContentAdapter.Item.Series(it) })
            }
        }
    }

    private fun bindGames(platforms: List<RetroPlatform>) {
        val row = findViewById<LinearLayout>(R.id.rowKidsGames)
        row.removeAllViews()
        platforms.forEach { platform ->
            row.addView(Button(this).apply {
                text = "${platform.name} (${platform.gameCount})"
                setOnClickListener {
                    startActivity(
                        Intent(this@KidsContentActivity, TFA17::class.java)
                            .putExtra("platform", RetroApiSmartCache.normalizePlatformSlug(platform.name))
                            .putExtra("title", platform.name)
                    )
                }
            })
        }
    }

    /** A movie or a series opens its details, as the home grid does. */
    private fun open(item: KidsContentAdapter.Item) {
        // Live items have no details screen here, so a click on one does nothing.
        when (item) {
            is KidsContentAdapter.Item.Movie -> startActivity(MovieDetailsActivity.intentFor(this, item.item).putExtra("return_section", "kids"))
            is KidsContentAdapter.Item.Series -> startActivity(SeriesDetailsActivity.intentFor(this, item.item).putExtra("return_section", "kids"))
            is KidsContentAdapter.Item.Live -> Unit
        }
    }
}
