/*
 * Shows a paged poster grid of series for one provider or category, merging several sources into
 * one alphabetical stream and filtering it by the typed search. Control flows from onCreate to
 * selectCategory and then to restoreOrStart. That step either restores a saved snapshot or calls
 * startFreshLoad, which builds a BrowseState of source cursors. Pages are read on ioExecutor
 * through consumeNextPage, which uses ensureSeriesBuffers and pickNextItem. The results are posted
 * back through handler to applyLoadedPage. Every posted page is checked against requestToken, so a
 * newer load discards older results. Scrolling, D-pad down and grid selection all reach
 * loadMoreIfNeeded through maybeLoadMore, and search text is applied after a 220 ms pause.
 */
package com.pribenia.flix

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import java.text.Normalizer
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

/**
 * UI fields and flags are touched only on the main thread. Executor tasks touch the BrowseState
 * they were given, the repository and the two concurrent count maps.
 */
class VxBrowseNodeActivity : LocalizedActivity() {

    companion object {
        /**
         * Number of items delivered per page. Each fetch also reads one more page ahead, so a
         * fresh load reads up to 24 filtered items.
         */
        private const val PAGE_SIZE = 12
        /**
         * Rows requested from a source loader per call. A batch shorter than this marks that
         * source exhausted.
         */
        private const val SOURCE_BATCH_SIZE = 24
        /**
         * Loading more starts when the last visible index is within this many items of the end.
         * With 24 items loaded, index 20 or higher triggers it.
         */
        private const val PRELOAD_THRESHOLD = 4
        private const val MAX_CATEGORY_CACHE = 2
    }

    /**
     * Paging state for one category plus one normalized query, mutated on the executor thread
     * while a page is read. seen holds the normalized names already emitted, so a series found in
     * two sources appears once. prefetched is a ready page returned before any new reading.
     * endReached becomes true once every source is exhausted and drained.
     */
    internal data class BrowseState(
        val category: String,
        val queryNorm: String,
        val sources: List<SeriesSourceCursor>,
        val seen: HashSet<String> = hashSetOf(),
        var prefetched: List<SeriesItem>? = null,
        var endReached: Boolean = false
    ) {
        /**
         * Lowercases the category with the default locale but does not pass it through
         * normalizeText, so it can differ from the key built by makeSnapshotKey for the same
         * category.
         */
        fun cacheKey(): String = "${category.lowercase(Locale.getDefault())}#$queryNorm"
    }

    /**
     * Pairs a paging state with a copy of the items already shown, so a restore resumes reading at
     * the same source offsets.
     */
    internal data class CategorySnapshot(
        val category: String,
        val queryNorm: String,
        val state: BrowseState,
        val loadedItems: ArrayList<SeriesItem>
    )

    /**
     * One source read in batches: offset grows by each batch's size, and buffer holds the current
     * batch sorted by normalized name so pickNextItem can merge the heads of all buffers.
     */
    internal data class SeriesSourceCursor(
        val key: String,
        val loader: (Int, Int) -> List<SeriesItem>,
        var offset: Int = 0,
        var exhausted: Boolean = false,
        val buffer: ArrayDeque<SeriesItem> = ArrayDeque()
    )

    /**
     * Reads the activity's categories and count maps directly, so notifyDataSetChanged is enough
     * to redraw counts and highlight state.
     */
    private inner class StreamingCategoryAdapter : BaseAdapter() {

        override fun getCount(): Int = categories.size

        override fun getItem(position: Int): String = categories.getOrNull(position).orEmpty()

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val row = convertView ?: LayoutInflater.from(this@VxBrowseNodeActivity)
                .inflate(R.layout.item_streaming_category, parent, false)
            val txtCategoryName = row.findViewById<TextView>(R.id.txtCategoryName)
            val txtCategoryCount = row.findViewById<TextView>(R.id.txtCategoryCount)
            val category = getItem(position)
            // Shows "..." until preloadCategoryCounts marks the category ready, then shows the
            // stored count, or 0 if none was stored.
            val countReady = categoryCountReady[category] == true
            txtCategoryName.text = category
            txtCategoryCount.text = if (countReady) (categoryCountMap[category] ?: 0).toString() else "..."

            val selected = position == selectedCategoryIndex
            // The border follows the D-pad only while the list itself holds focus and its selected
            // row is this one.
            val focused = categoryList.hasFocus() && categoryList.selectedItemPosition == position
            row.background = createCategoryDrawable(selected, focused)
            // Rows stay non-focusable and non-clickable, so the ListView keeps focus and receives
            // clicks through its item listeners.
            row.isFocusable = false
            row.isFocusableInTouchMode = false
            row.isClickable = false
            return row
        }
    }

    internal lateinit var repo: IPTVRepo
    private lateinit var edtSearch: EditText
    private lateinit var categoryList: ListView
    private lateinit var grid: GridView
    private lateinit var adapter: SeriesPosterAdapter
    private lateinit var categoryAdapter: StreamingCategoryAdapter
    private lateinit var txtCurrentCategory: TextView
    private lateinit var imgProviderHeader: ImageView
    private lateinit var categories: List<String>

    private val items = arrayListOf<SeriesItem>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Work is run here and the executor is shut down in onDestroy. Tasks that post back guard
     * themselves with isFinishing and isDestroyed, or with requestToken.
     */
    private val ioExecutor: ExecutorService by lazy(VxBrowseNodeIoExecutor)
    /**
     * Incremented by each fresh load. A page posted back is applied only if the value it captured
     * still matches, so results for an earlier category or query are dropped.
     */
    private val requestToken = AtomicInteger(0)

    private var providerRaw = ""
    private var providerAliases: ArrayList<String> = arrayListOf()
    private var isDoramaMode = false
    private var isAnimeMode = false
    private var selectedCategoryIndex = 0
    /**
     * lastSearch filters out repeated text events. pendingQuery is the normalized query used for
     * the next load and its snapshot key.
     */
    private var lastSearch = ""
    private var pendingQuery = ""
    private var activeState: BrowseState? = null
    private var initialFocusDone = false
    /**
     * While either flag is set, loadMoreIfNeeded and the D-pad down handler start no new fetch.
     */
    private var isInitialLoading = false
    private var isLoadingMore = false
    /**
     * Written from executor tasks and read by the category adapter on the main thread, hence the
     * concurrent maps.
     */
    private val categoryCountMap = ConcurrentHashMap<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()

    // Loaded pages per category/query; only the two most recently used entries are kept
    private val categorySnapshots = VxBrowseNodeCategorySnapshotCache()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Immersive mode is applied before layout and again whenever the window regains focus.
        manterTelaCheiaCelular()

        setContentView(R.layout.activity_streaming_browse)
        AppAccentManager.applyToActivity(this)

        repo = IPTVRepo(this)
        providerRaw = intent.getStringExtra("provider").orEmpty()
        // A provider extra is required; without one the activity closes before any view is set up.
        if (providerRaw.isBlank()) {
            finish()
            return
        }

        isDoramaMode = intent.getBooleanExtra("is_dorama_mode", false)
        isAnimeMode = intent.getBooleanExtra("is_anime_mode", false)
        providerAliases = intent.getStringArrayListExtra("provider_aliases") ?: arrayListOf()

        edtSearch = findViewById(R.id.edtSearch)
        val imgLogo = findViewById<ImageView>(R.id.imgLogo)
        imgProviderHeader = findViewById(R.id.imgProviderHeader)
        val btnHome = findViewById<ImageView>(R.id.btnHome)
        val btnTv = findViewById<ImageButton>(R.id.btnTV)
        val btnMovies = findViewById<ImageButton>(R.id.btnFilme)
        val btnSeries = findViewById<ImageButton>(R.id.btnSerie)
        txtCurrentCategory = findViewById(R.id.txtCurrentCategory)
        try { txtCurrentCategory.visibility = View.GONE } catch (e: Exception) {}
        categoryList = findViewById(R.id.listCategories)
        grid = findViewById(R.id.gridSeries)

        // Hides the category list's container; the list still gets its adapter and listeners
        // below.
        try { (categoryList.parent as? View)?.visibility = View.GONE } catch (e: Exception) {}

        // Makes phone-sized layout adjustments and returns early on tablets.
        aplicarLayoutCelularStreaming(btnHome)

        ApiBranding.loadApiLogo(imgLogo)
        updateHeaderBrand(providerRaw)

        edtSearch.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppAccentManager.dp(this@VxBrowseNodeActivity, 14).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(AppAccentManager.dp(this@VxBrowseNodeActivity, 1), Color.parseColor("#66FFFFFF"))
        }
        edtSearch.setTextColor(Color.WHITE)
        edtSearch.setHintTextColor(Color.parseColor("#99FFFFFF"))

        adapter = SeriesPosterAdapter(this, false)
        adapter.setItems(items)
        grid.adapter = adapter
        try {
            grid.setClipToPadding(false)
            (grid.parent as? ViewGroup)?.setClipChildren(false)
            (grid.parent as? ViewGroup)?.setClipToPadding(false)
        } catch (e: Exception) {}
        // Provisional column count before measurement: 4 below 760 dp of screen width, otherwise
        // 5. The posted block below recomputes it.
        val initialCols = when (resources.displayMetrics.widthPixels < AppAccentManager.dp(this, 760)) {
            true -> 4
            else -> 5
        }
        grid.numColumns = initialCols

        // Size poster cells once the grid has been measured: two rows fill the visible height
        grid.post {
            try {
                // Worked example at density 1 on a non-tablet with 5 columns: for availableW 800
                // and a gap of 5, the column width is (800-20)/5 = 156, above the 96 minimum. For
                // availableH 600 the poster height is (600-5)/2 = 297, clamped to 250. The poster
                // width is then 250-24 = 226, inside the 116 to 226 range.
                val w = resources.displayMetrics.widthPixels
                val isTablet = w >= AppAccentManager.dp(this, 900) && resources.configuration.smallestScreenWidthDp >= 700
                val desiredCols = when {
                    isTablet -> 5
                    w < AppAccentManager.dp(this, 760) -> 4
                    else -> 5
                }
                grid.numColumns = desiredCols

                val gap = AppAccentManager.dp(this, if (isTablet) 7 else 5)
                grid.horizontalSpacing = gap
                grid.verticalSpacing = gap

                val availableW = grid.width - grid.paddingLeft - grid.paddingRight
                val availableH = grid.height - grid.paddingTop - grid.paddingBottom
                val columnWidth = ((availableW - gap * (desiredCols - 1)) / desiredCols)
                    .coerceAtLeast(AppAccentManager.dp(this, if (isTablet) 130 else 96))

                val rows = 2
                val posterHeight = ((availableH - gap * (rows - 1)) / rows).let { raw ->
                    raw.coerceIn(
                        AppAccentManager.dp(this, if (isTablet) 178 else 142),
                        AppAccentManager.dp(this, if (isTablet) 310 else 250)
                    )
                }
                val posterWidth = (posterHeight - AppAccentManager.dp(this, if (isTablet) 28 else 24)).coerceIn(
                    AppAccentManager.dp(this, if (isTablet) 150 else 116),
                    AppAccentManager.dp(this, if (isTablet) 282 else 226)
                )

                adapter.setFixedGridMetrics(columnWidth, posterHeight, posterWidth)
            } catch (e: Exception) {}
        }
        grid.isFocusable = true
        grid.isFocusableInTouchMode = true
        categoryList.isFocusable = true
        categoryList.isFocusableInTouchMode = true
        categoryList.isClickable = true
        grid.isClickable = true

        // Pressing a view moves focus to it. Returning false lets normal click and scroll handling
        // continue.
        grid.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) v.requestFocus()
            false
        }
        categoryList.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) v.requestFocus()
            false
        }
        edtSearch.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) v.requestFocus()
            false
        }

        // GridView children cover only visible cells, so the selected adapter position is
        // converted to a child index by subtracting firstVisiblePosition before its border is
        // drawn.
        grid.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) clearGridFocusVisual() else {
                val selected = grid.selectedItemPosition
                if (selected >= 0) {
                    val visiblePos = selected - grid.firstVisiblePosition
                    if (visiblePos >= 0 && visiblePos < grid.childCount) {
                        aplicarBordaPosterNoFoco(grid.getChildAt(visiblePos), true)
                    }
                }
            }
        }

        categoryList.setOnFocusChangeListener { _, _ -> refreshCategoryVisualState() }
        edtSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                clearGridFocusVisual()
                refreshCategoryVisualState()
            }
        }

        applyIconFocus(btnHome)
        applyIconFocus(btnTv)
        applyIconFocus(btnMovies)
        applyIconFocus(btnSeries)

        btnHome.setOnClickListener { finish() }
        // Consumes every touch event, requesting focus on press and performing the click itself on
        // release.
        btnHome.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.requestFocus()
            MotionEvent.ACTION_UP -> v.performClick()
            }
            true
        }
        btnTv.setOnClickListener {
            startActivity(Intent(this, VxLauncherBridgeActivity::class.java))
            finish()
        }
        btnMovies.setOnClickListener {
            startActivity(Intent(this, MoviesActivity::class.java))
            finish()
        }
        btnSeries.setOnClickListener {
            startActivity(Intent(this, SeriesActivity::class.java))
            finish()
        }

        val initialCategory = providerRaw.ifBlank {
            when {
                isAnimeMode -> "Anime"
                isDoramaMode -> "Doramas"
                else -> "Catálogo"
            }
        }
        // The list holds the current provider as its only category.
        categories = listOf(initialCategory)
        selectedCategoryIndex = 0
        categoryAdapter = StreamingCategoryAdapter()
        categoryList.adapter = categoryAdapter
        categoryList.choiceMode = ListView.CHOICE_MODE_SINGLE
        categoryList.setItemChecked(selectedCategoryIndex, true)
        categoryList.setSelection(selectedCategoryIndex)
        categoryList.setOnItemClickListener { _, _, position, _ -> selectCategory(position, moveFocusToGrid = true) }
        // Right, center and enter confirm the highlighted category and move focus to the grid.
        categoryList.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val selected = categoryList.selectedItemPosition.coerceAtLeast(0)
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    selectCategory(selected, moveFocusToGrid = true)
                    true
                }
                else -> false
            }
        }
        // Moving the highlight with the D-pad loads that category without taking focus from the
        // list.
        categoryList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position != selectedCategoryIndex) {
                    selectCategory(position, moveFocusToGrid = false)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        grid.setOnItemClickListener { _, _, position, _ -> abrirDetalhes(position) }
        grid.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // In the first row (indices 0 to cols-1) up moves focus to the search box.
                // Otherwise it moves one row up: with 5 columns, index 7 goes to 2.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val selected = grid.selectedItemPosition.takeIf { it >= 0 } ?: 0
                    val cols = grid.numColumns
                    if (selected in 0 until cols) {
                        clearGridFocusVisual()
                        edtSearch.requestFocus()
                        true
                    } else {
                        grid.setSelection((selected - cols).coerceAtLeast(0))
                        true
                    }
                }
                // When the target row is not loaded yet, this returns false if there is nothing to
                // fetch, so the system handles the key. Otherwise it starts loading more and
                // consumes the key. Example: 24 items and 5 columns, selected 21 gives 26, which
                // is out of range, so loading starts.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val total = grid.adapter?.count ?: 0
                    val selected = grid.selectedItemPosition.takeIf { it >= 0 } ?: 0
                    val cols = grid.numColumns
                    val next = selected + cols
                    if (next in 0 until total) {
                        grid.setSelection(next)
                        maybeLoadMore(next)
                        true
                    } else if (total <= 0 || isInitialLoading || isLoadingMore || activeState?.let { it.endReached && it.prefetched == null } == true) {
                        false
                    } else {
                        loadMoreIfNeeded()
                        true
                    }
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    val selected = grid.selectedItemPosition
                    if (selected >= 0) {
                        abrirDetalhes(selected)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) = Unit
            // The last visible index is clamped to the item count minus one before the preload
            // threshold is checked.
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (totalItemCount <= 0 || visibleItemCount <= 0) return
                val lastVisible = (firstVisibleItem + visibleItemCount - 1).coerceAtMost(totalItemCount - 1)
                maybeLoadMore(lastVisible)
            }
        })

        // Down or enter moves to the grid when it has items, and to the home button otherwise.
        // Left always moves to the home button.
        edtSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_ENTER -> {
                    refreshCategoryVisualState()
                    if (grid.count > 0) grid.requestFocus() else btnHome.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    clearGridFocusVisual()
                    btnHome.requestFocus()
                    true
                }
                else -> false
            }
        }

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Text is normalized first, so edits that only change case, accents or punctuation are
            // ignored.
            override fun afterTextChanged(s: Editable?) {
                val query = normalizeText(s?.toString())
                if (query == lastSearch) return
                lastSearch = query
                pendingQuery = query
                // removeCallbacksAndMessages(null) clears everything queued on handler. Only the
                // last query typed within 220 ms is then applied.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({ applySearchQuery(query) }, 220L)
            }
        })

        applyGridFocusBorder()
        // Starts the first load for the single category.
        selectCategory(selectedCategoryIndex, moveFocusToGrid = false)

        // After 120 ms, focus goes to the grid if anything has loaded, otherwise to the search
        // box.
        handler.postDelayed({
            if (grid.count > 0) grid.requestFocus() else edtSearch.requestFocus()
        }, 120L)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued UI callbacks and interrupts running executor tasks, so late results are not
        // applied.
        handler.removeCallbacksAndMessages(null)
        ioExecutor.shutdownNow()
    }

    private fun preloadCategoryCounts() {
        // Iterates over a copy, so reassigning categories does not affect the running loop.
        // Categories already marked ready are skipped. A failing count is stored as 0, and the
        // list is redrawn after each category.
        val categoriesSnapshot = categories.toList()
        ioExecutor.execute {
            for (category in categoriesSnapshot) {
                if (categoryCountReady[category] == true) continue
                val count = try { countStreamingCategory(category) } catch (_: Exception) { 0 }
                categoryCountMap[category] = count
                categoryCountReady[category] = true
                handler.post {
                    if (!isFinishing && !isDestroyed) categoryAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * In anime mode with the category "anime", the result is the anime search count plus three
     * streaming counts. Otherwise the direct streaming count is returned when positive. Non-dorama
     * categories return it even when it is 0.
     */
    private fun countStreamingCategory(category: String): Int {
        val normalized = normalizeText(category)
        if (isAnimeMode && normalized == "anime") {
            return (
                repo.countSearchSeries("anime") +
                repo.countSeriesByStreaming("Anime") +
                repo.countSeriesByStreaming("Animes") +
                repo.countSeriesByStreaming("Crunchyroll")
            ).coerceAtLeast(0)
        }

        val direct = repo.countSeriesByStreaming(category)
        if (direct > 0) return direct
        if (!isDoramaMode && normalized !in setOf("dorama", "doramas", "kdrama", "k drama", "k-drama")) {
            return direct
        }

        // linkedSetOf drops exact duplicates but keeps the insertion order. Spellings that differ,
        // such as "KDrama" and "KDramas", are each counted separately.
        val candidates = linkedSetOf<String>().apply {
            add(category)
            add(providerRaw)
            addAll(providerAliases)
            addAll(
                listOf(
                    "Doramas",
                    "Dorama",
                    "K-Drama",
                    "KDrama",
                    "KDramas",
                    "Coreano",
                    "Coreanos",
                    "Asiático",
                    "Asiáticos",
                    "Asian Drama",
                    "C-Drama",
                    "J-Drama",
                    "Romance Coreano"
                )
            )
        }

        var count = 0
        for (candidate in candidates) {
            count += repo.countSeriesByStreaming(candidate)
        }
        // The dorama total is never lower than the dorama search count. Example: candidate counts
        // adding to 3 with a search count of 7 give 7.
        return count.coerceAtLeast(repo.countSearchSeries("dorama"))
    }

    private fun selectCategory(position: Int, moveFocusToGrid: Boolean) {
        // Out-of-range positions are ignored. Reselecting the loaded category with items present
        // only moves focus.
        if (position < 0 || position >= categories.size) return
        if (position == selectedCategoryIndex && activeState != null && pendingQuery == lastSearch && items.isNotEmpty()) {
            if (moveFocusToGrid) grid.requestFocus()
            return
        }

        // The snapshot is saved before providerRaw changes, so it is stored under the outgoing
        // category's key.
        saveCurrentSnapshot()
        selectedCategoryIndex = position
        // providerRaw now names the selected category; buildStateForCurrentCategory and
        // abrirDetalhes both read it.
        providerRaw = categories[position]
        txtCurrentCategory.text = providerRaw.uppercase(Locale.getDefault())
        updateHeaderBrand(providerRaw)
        categoryAdapter.notifyDataSetChanged()
        restoreOrStart(moveFocusToGrid)
    }

    private fun restoreOrStart(moveFocusToGrid: Boolean) {
        // A cached snapshot restores the state and items without touching the executor; otherwise
        // a fresh load begins.
        val key = makeSnapshotKey(providerRaw, pendingQuery)
        val snapshot = categorySnapshots[key]
        if (snapshot != null) {
            activeState = snapshot.state
            items.clear()
            items.addAll(snapshot.loadedItems)
            adapter.setItems(items)
            isInitialLoading = false
            isLoadingMore = false
            if (moveFocusToGrid && items.isNotEmpty()) {
                grid.setSelection(0)
                grid.requestFocus()
            }
            return
        }
        startFreshLoad(moveFocusToGrid)
    }

    private fun startFreshLoad(moveFocusToGrid: Boolean) {
        // The new token invalidates any page still in flight from an earlier load or query.
        val token = requestToken.incrementAndGet()
        val state = buildStateForCurrentCategory(pendingQuery)
        activeState = state
        isInitialLoading = true
        isLoadingMore = false
        items.clear()
        adapter.setItems(emptyList())

        ioExecutor.execute {
            // Two pages are read on the executor. The first is shown and the second is kept in
            // prefetched for the next load-more.
            val firstPage = consumeNextPage(state, PAGE_SIZE)
            val prefetch = if (!state.endReached) consumeNextPage(state, PAGE_SIZE) else emptyList()
            if (prefetch.isNotEmpty()) state.prefetched = prefetch
            handler.post {
                // A result whose token is outdated is discarded without clearing isInitialLoading,
                // because the newer load owns that flag.
                if (token != requestToken.get()) return@post
                isInitialLoading = false
                applyLoadedPage(firstPage, replace = true, moveFocusToGrid = moveFocusToGrid)
            }
        }
    }

    private fun applySearchQuery(queryNorm: String) {
        // saveCurrentSnapshot keys on activeState's own query, so the results of the previous
        // query are stored before the new load replaces them.
        pendingQuery = queryNorm
        saveCurrentSnapshot()
        startFreshLoad(moveFocusToGrid = false)
    }

    private fun loadMoreIfNeeded() {
        // Nothing starts while another fetch runs, or once the sources are drained and no
        // prefetched page remains.
        val state = activeState ?: return
        if (isInitialLoading || isLoadingMore || (state.endReached && state.prefetched == null)) return
        isLoadingMore = true
        // Reads the token without incrementing it, so a fresh load started meanwhile makes this
        // page stale.
        val token = requestToken.get()

        ioExecutor.execute {
            // consumeNextPage returns the prefetched page first, leaving prefetched null. The
            // block below then reads a new page ahead.
            val nextPage = consumeNextPage(state, PAGE_SIZE)
            if (state.prefetched == null && !state.endReached) {
                val prefetch = consumeNextPage(state, PAGE_SIZE)
                if (prefetch.isNotEmpty()) state.prefetched = prefetch
            }
            handler.post {
                if (token != requestToken.get()) return@post
                isLoadingMore = false
                applyLoadedPage(nextPage, replace = false, moveFocusToGrid = false)
            }
        }
    }

    private fun maybeLoadMore(lastVisibleItem: Int) {
        // Example: with 12 items, a last visible index of 8 or more triggers loading (12-4 = 8).
        if (items.isEmpty()) return
        if (lastVisibleItem >= (items.size - PRELOAD_THRESHOLD).coerceAtLeast(0)) {
            loadMoreIfNeeded()
        }
    }

    private fun applyLoadedPage(page: List<SeriesItem>, replace: Boolean, moveFocusToGrid: Boolean) {
        // The selection is captured before items change, so an append can restore it.
        val currentSelection = grid.selectedItemPosition.coerceAtLeast(0)
        if (replace) clearGridFocusVisual()
        if (replace) items.clear()
        if (page.isNotEmpty()) {
            items.addAll(page)
            if (replace) {
                adapter.setItems(items)
            } else {
                // On append the adapter receives only the new page, while items already holds the
                // full list.
                adapter.addItems(page)
            }
        } else if (replace) {
            adapter.setItems(emptyList())
        }
        // The snapshot is refreshed after every page, so returning to this category restores
        // everything loaded so far.
        saveCurrentSnapshot()
        when {
            // An explicit request moves focus to the first poster and sets initialFocusDone. Until
            // that happens, later fresh loads only select the first item without taking focus.
            replace && moveFocusToGrid && items.isNotEmpty() -> {
                grid.setSelection(0)
                grid.requestFocus()
                initialFocusDone = true
            }
            replace && !initialFocusDone && items.isNotEmpty() -> {
                grid.setSelection(0)
            }
            !replace && currentSelection in items.indices -> {
                grid.setSelection(currentSelection)
            }
        }
        syncExclusiveFocusState()
    }

    private fun saveCurrentSnapshot() {
        val state = activeState ?: return
        // items is copied because the next fresh load clears it. The state is shared by reference,
        // so paging a restored state continues from its saved offsets.
        categorySnapshots[makeSnapshotKey(state.category, state.queryNorm)] =
            CategorySnapshot(state.category, state.queryNorm, state, ArrayList(items))
    }

    /**
     * Example: "Prime Video" with an empty query gives "prime video#".
     */
    private fun makeSnapshotKey(category: String, queryNorm: String): String =
        "${normalizeText(category)}#$queryNorm"

    /**
     * Sources depend on the mode or the normalized category. Dorama and anime get streaming
     * sources for the category, the aliases and fixed names, plus keyword search sources. Other
     * categories get the category and aliases, with extra Globoplay spellings and searches when
     * the category is Globoplay.
     */
    private fun buildStateForCurrentCategory(queryNorm: String): BrowseState {
        val category = providerRaw
        val normalizedCategory = normalizeText(category)
        val sources = arrayListOf<SeriesSourceCursor>()
        if (isDoramaMode || normalizedCategory in setOf("dorama", "doramas", "kdrama", "k drama", "k-drama")) {
            linkedSetOf<String>().apply {
                add(category)
                addAll(providerAliases)
                addAll(listOf("Doramas", "Dorama", "K-Drama", "KDrama", "KDramas", "Coreano", "Coreanos", "Asiático", "Asiáticos", "Asian Drama", "C-Drama", "J-Drama", "Romance Coreano"))
            }.forEach { addStreamingSource(sources, it) }
            listOf("dorama", "doramas", "kdrama", "k-drama", "coreano", "asiatico", "asian drama").forEach {
                addSearchSource(sources, it)
            }
        } else if (isAnimeMode || normalizedCategory in setOf("anime", "animes")) {
            linkedSetOf<String>().apply {
                add(category)
                addAll(providerAliases)
                addAll(listOf("Anime", "Animes", "Crunchyroll", "Animação japonesa", "Japan", "Otaku"))
            }.forEach { addStreamingSource(sources, it) }
            listOf("anime", "animes", "crunchyroll").forEach { addSearchSource(sources, it) }
        } else {
            linkedSetOf<String>().apply {
                add(category)
                addAll(providerAliases)
                if (normalizedCategory == "globoplay" || normalizedCategory == "globo play") {
                    addAll(listOf("Globoplay", "Globo Play", "GLOBO PLAY", "GLOBOPLAY", "Séries Globoplay", "Series Globoplay"))
                    // These search sources are added inside apply, before forEach runs, so they
                    // precede the streaming sources in the list.
                    listOf("globoplay", "globo play").forEach { addSearchSource(sources, it) }
                }
            }.forEach { addStreamingSource(sources, it) }
        }
        return BrowseState(category, queryNorm, sources)
    }

    private fun addStreamingSource(list: ArrayList<SeriesSourceCursor>, streaming: String) {
        // Blank names are skipped. Names that normalize alike collapse into one source: "GLOBO
        // PLAY" and "Globo Play" both give the key "stream:globo play".
        if (streaming.isBlank()) return
        val key = "stream:${normalizeText(streaming)}"
        if (list.any { it.key == key }) return
        list.add(SeriesSourceCursor(key, VxBrowseNodeStreamingSource(this, streaming)))
    }

    private fun addSearchSource(list: ArrayList<SeriesSourceCursor>, query: String) {
        // Works like addStreamingSource, but with the "search:" key prefix, so a search and a
        // stream of the same word stay separate sources.
        if (query.isBlank()) return
        val key = "search:${normalizeText(query)}"
        if (list.any { it.key == key }) return
        list.add(SeriesSourceCursor(key, VxBrowseNodeSearchSource(this, query)))
    }

    private fun consumeNextPage(state: BrowseState, limit: Int): List<SeriesItem> {
        // A prefetched page is returned whole, regardless of limit.
        state.prefetched?.let {
            state.prefetched = null
            return it
        }
        val result = ArrayList<SeriesItem>(limit)
        // Each round refills empty buffers, takes the smallest head, then applies the filters.
        // Rejected items do not count toward limit, so one call may read many source batches.
        while (result.size < limit && !state.endReached) {
            ensureSeriesBuffers(state)
            val next = pickNextItem(state)
            if (next == null) {
                // A null head after refilling means no buffer had an item. endReached is set from
                // the cursors' own flags, and the loop stops.
                state.endReached = state.sources.all { it.exhausted && it.buffer.isEmpty() }
                break
            }
            val nameNorm = normalizeText(next.nome)
            if (nameNorm.isBlank()) continue
            if (isAnimeMode && !isAnimeSeriesItem(next)) continue
            // Dorama mode keeps only items that look like dorama and do not also look like anime.
            if (isDoramaMode && !(isDoramaSeriesItem(next) && !isAnimeSeriesItem(next))) continue
            // The name is recorded in seen before the query check, so a name rejected by the query
            // is not offered again within this state.
            if (!state.seen.add(nameNorm)) continue
            if (state.queryNorm.isNotBlank() && scoreSearch(next, state.queryNorm) <= 0) continue
            result.add(next)
        }
        // An empty page re-evaluates endReached, so callers stop asking once every source is
        // drained.
        if (result.isEmpty()) {
            state.endReached = state.sources.all { it.exhausted && it.buffer.isEmpty() }
        }
        return result
    }

    private fun ensureSeriesBuffers(state: BrowseState) {
        for (source in state.sources) {
            // Only empty, non-exhausted sources are read, so each call requests at most one batch
            // per source.
            if (source.exhausted || source.buffer.isNotEmpty()) continue
            val page = try {
                source.loader(source.offset, SOURCE_BATCH_SIZE)
            } catch (_: Exception) {
                emptyList()
            }
            if (page.isEmpty()) {
                source.exhausted = true
                continue
            }
            // Example: a first batch of 24 moves the offset from 0 to 24. A later batch of 10
            // moves it to 34 and marks the source exhausted after buffering.
            source.offset += page.size
            if (page.size < SOURCE_BATCH_SIZE) source.exhausted = true
            // Sorting is per batch, so the merged output is alphabetical among the items currently
            // buffered.
            page.sortedBy { normalizeText(it.nome) }.forEach { source.buffer.addLast(it) }
        }
        // A state with no sources ends immediately.
        if (state.sources.isEmpty()) state.endReached = true
    }

    // Merges the sorted source buffers by taking the alphabetically smallest head
    private fun pickNextItem(state: BrowseState): SeriesItem? {
        var chosen: SeriesSourceCursor? = null
        var chosenItem: SeriesItem? = null
        var chosenName: String? = null
        for (source in state.sources) {
            val candidate = source.buffer.peekFirst() ?: continue
            val candidateName = normalizeText(candidate.nome)
            // The strict comparison keeps the earlier source on equal names. When every buffer is
            // empty, nothing is polled and null is returned.
            if (chosenItem == null || candidateName < (chosenName ?: "")) {
                chosen = source
                chosenItem = candidate
                chosenName = candidateName
            }
        }
        chosen?.buffer?.pollFirst()
        return chosenItem
    }

    private fun clearGridFocusVisual() {
        // Only visible children exist, so only their borders are reset.
        for (i in 0 until grid.childCount) aplicarBordaPosterNoFoco(grid.getChildAt(i), false)
    }

    private fun refreshCategoryVisualState() {
        categoryAdapter.notifyDataSetChanged()
    }

    private fun syncExclusiveFocusState() {
        // Keeps the poster border off while the grid lacks focus, and redraws category highlights
        // while the list holds it.
        if (!grid.hasFocus()) clearGridFocusVisual()
        if (categoryList.hasFocus()) refreshCategoryVisualState()
    }

    /**
     * Example: query "dark" and name "dark matter" give 0 + 500 + 250 + 50 = 800. An item passes
     * the filter in consumeNextPage when any query word occurs in the name: "office man" against
     * "the office" scores 50.
     */
    private fun scoreSearch(item: SeriesItem, queryNorm: String): Int {
        val nome = normalizeText(item.nome)
        if (nome.isBlank()) return 0
        var score = if (nome == queryNorm) 1000 else 0
        if (nome.startsWith(queryNorm)) score += 500
        if (nome.contains(queryNorm)) score += 250
        queryNorm.split(" ").filter { it.isNotBlank() }.forEach {
            if (nome.contains(it)) score += 50
        }
        return score
    }

    private fun isAnimeSeriesItem(item: SeriesItem): Boolean {
        // Matches on substrings of both the normalized category and the normalized name.
        val category = normalizeText(item.category)
        val nome = normalizeText(item.nome)
        return category.contains("anime") || category.contains("animes") || category.contains("crunchyroll") || category.contains("japan") || nome.contains("anime") || nome.contains("animes")
    }

    private fun isDoramaSeriesItem(item: SeriesItem): Boolean {
        // Matches on substrings of the normalized category and name.
        val category = normalizeText(item.category)
        val nome = normalizeText(item.nome)
        return category.contains("dorama") || category.contains("doramas") || category.contains("k drama") || category.contains("kdrama") || category.contains("k-drama") || category.contains("coreano") || category.contains("asiatico") || category.contains("asian drama") || nome.contains("dorama") || nome.contains("kdrama") || nome.contains("k-drama")
    }

    private fun normalizeText(text: String?): String {
        // Null or blank input gives "".
        if (text.isNullOrBlank()) return ""
        // Example: " Asiático " becomes "asiatico", and "K-Drama" becomes "k drama". NFD splits
        // accented letters, the next step removes the marks, and other non a-z0-9 characters
        // become single spaces.
        val folded = Normalizer.normalize(text.trim().lowercase(Locale.getDefault()), Normalizer.Form.NFD)
        return folded.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("[^a-z0-9 ]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    private fun applyGridFocusBorder() {
        // The poster border is drawn only while the grid has focus. Each selection change also
        // checks whether to load more.
        grid.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val hasFocus = grid.hasFocus()
                for (i in 0 until grid.childCount) {
                    val child = grid.getChildAt(i)
                    val childPos = grid.firstVisiblePosition + i
                    aplicarBordaPosterNoFoco(child, hasFocus && childPos == position)
                }
                maybeLoadMore(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                clearGridFocusVisual()
            }
        }
    }

    private fun abrirDetalhes(pos: Int) {
        // Positions outside items are ignored. The series name and current category are passed as
        // extras.
        if (pos !in items.indices) return
        val item = items[pos]
        startActivity(
            Intent(this, SeriesDetailsActivity::class.java)
                .putExtra("serie", item.nome)
                .putExtra("category", providerRaw)
        )
    }

    private fun updateHeaderBrand(provider: String) {
        // The normalized provider picks a header drawable. Unknown names use ic_serie.
        val key = normalizeText(provider)
        val iconRes = when (key) {
            "netflix" -> R.drawable.ic_netflix
            "paramount", "paramount plus", "paramount+" -> R.drawable.ic_paramount
            "globoplay" -> R.drawable.ic_globoplay
            "hbo" -> R.drawable.ic_hbo
            "crunchyroll" -> R.drawable.ic_crunch
            "appletv", "apple tv" -> R.drawable.ic_appletv
            "primevideo", "prime video", "prime" -> R.drawable.ic_prime
            "dorama", "doramas", "kdrama", "k drama", "novelas" -> R.drawable.novelas
            "disney" -> R.drawable.ic_disney
            else -> R.drawable.ic_serie
        }
        imgProviderHeader.setImageResource(iconRes)
    }

    private fun createCategoryDrawable(selected: Boolean, focused: Boolean): GradientDrawable {
        val accent = AppAccentManager.getAccentColor(this)
        val strokeColor = if (selected || focused) accent else Color.parseColor("#40FFFFFF")
        // The selected fill is the accent color at alpha 64 of 255. Selected or focused rows also
        // get a 2 dp accent stroke instead of 1 dp.
        val fill = if (selected) Color.argb(64, Color.red(accent), Color.green(accent), Color.blue(accent)) else Color.parseColor("#10151D")
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppAccentManager.dp(this@VxBrowseNodeActivity, 14).toFloat()
            setColor(fill)
            setStroke(AppAccentManager.dp(this@VxBrowseNodeActivity, if (selected || focused) 2 else 1), strokeColor)
        }
    }

    private fun applyIconFocus(view: View) {
            // The shared focus border is drawn with a 1 dp normal stroke, a 2 dp focused stroke
            // and a 22 dp radius.
            AppAccentManager.applyFocusBorder(view, this, Color.parseColor("#22000000"), normalStrokeWidthDp = 1, radiusDp = 22, focusedStrokeWidthDp = 2)
    }

    private fun aplicarBordaPosterNoFoco(view: View, focus: Boolean) {
        val strokeColor = streamingFocusColor()

        try {
            if (view is ViewGroup) {
                view.clipChildren = false
                view.clipToPadding = false
            }
            // A 3 dp inset is applied on every call, so the 3 dp stroke sits inside the padding
            // and clipping is turned off.
            val inset = AppAccentManager.dp(this, 3)
            view.setPadding(inset, inset, inset, inset)
        } catch (e: Exception) {}

        val normalDrawable = GradientDrawable().apply {
            cornerRadius = 16f * resources.displayMetrics.density
            setColor(Color.TRANSPARENT)
            setStroke(0, Color.TRANSPARENT)
        }
        val focusedDrawable = GradientDrawable().apply {
            cornerRadius = 16f * resources.displayMetrics.density
            setColor(Color.TRANSPARENT)
            setStroke(AppAccentManager.dp(this@VxBrowseNodeActivity, 3), strokeColor)
        }

        view.background = if (focus) focusedDrawable else normalDrawable
        // Scale is forced back to 1, so no enlargement carries over from a previous focus state.
        view.scaleX = 1f
        view.scaleY = 1f
    }

    // Falls back to a fixed blue when the accent is too close to white to be visible
    private fun streamingFocusColor(): Int {
        val fallback = 0xFF2F7BFF.toInt()
        // If reading the accent throws, the fallback is used.
        val accent = try { AppAccentManager.getAccentColor(this) } catch (_: Exception) { fallback }
        val r = Color.red(accent)
        val g = Color.green(accent)
        val b = Color.blue(accent)
        // The fallback is used when every channel is above 235.
        return if (r > 235 && g > 235 && b > 235) fallback else accent
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is reapplied whenever the window regains focus.
        if (hasFocus) manterTelaCheiaCelular()
    }

    private fun aplicarLayoutCelularStreaming(btnHome: ImageView) {
        try {
            val dm = resources.displayMetrics
            // Tablets are detected as at least 900 dp wide with a smallest width of 700 dp or
            // more; they keep the layout from XML.
            val isTabletStreaming = dm.widthPixels >= AppAccentManager.dp(this, 900) && resources.configuration.smallestScreenWidthDp >= 700
            if (isTabletStreaming) return

            findViewById<View?>(R.id.rootColumn)?.setPadding(
                AppAccentManager.dp(this, 10),
                AppAccentManager.dp(this, 6),
                AppAccentManager.dp(this, 10),
                AppAccentManager.dp(this, 8)
            )
            findViewById<View?>(R.id.topHeader)?.let { header ->
                val lp = header.layoutParams as? ViewGroup.MarginLayoutParams
                if (lp != null) {
                    lp.height = AppAccentManager.dp(this, 54)
                    lp.bottomMargin = AppAccentManager.dp(this, 6)
                    header.layoutParams = lp
                }
                header.setPadding(
                    AppAccentManager.dp(this, 8),
                    AppAccentManager.dp(this, 4),
                    AppAccentManager.dp(this, 8),
                    AppAccentManager.dp(this, 4)
                )
            }

            (btnHome.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.width = AppAccentManager.dp(this, 34)
                it.height = AppAccentManager.dp(this, 34)
                btnHome.layoutParams = it
            }

            (imgProviderHeader.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.width = AppAccentManager.dp(this, 118)
                it.height = AppAccentManager.dp(this, 40)
                it.marginStart = AppAccentManager.dp(this, 8)
                it.marginEnd = AppAccentManager.dp(this, 8)
                imgProviderHeader.layoutParams = it
            }

            (edtSearch.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.width = AppAccentManager.dp(this, if (dm.widthPixels < AppAccentManager.dp(this, 760)) 150 else 210)
                it.height = AppAccentManager.dp(this, 38)
                edtSearch.layoutParams = it
            }
            edtSearch.textSize = 12f

            try { (categoryList.parent as? View)?.visibility = View.GONE } catch (e: Exception) {}
            txtCurrentCategory.textSize = 15f
            // Phones get 5 columns at 760 dp of width or more, otherwise 4, with 5 dp spacing.
            val phoneCols = if (dm.widthPixels >= AppAccentManager.dp(this, 760)) 5 else 4
            grid.numColumns = phoneCols
            grid.horizontalSpacing = AppAccentManager.dp(this, 5)
            grid.verticalSpacing = AppAccentManager.dp(this, 5)
        } catch (_: Exception) {}
    }

    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // API 30 and later hide the bars through the insets controller, where they reappear
            // briefly on swipe. Older versions use the deprecated visibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        } catch (_: Exception) {}
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes through NavigationHomeHelper.goHome rather than the default finish.
        NavigationHomeHelper.goHome(this)
    }
}
