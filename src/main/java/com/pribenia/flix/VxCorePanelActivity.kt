/*
 * Runs the signed-in home screen as one activity whose content area swaps between four panels
 * (home, catalogue hub, catalogue grid and channels) through showPanel; search and settings open
 * their own activities, and the games hub opens as a dialog. Loads follow one path: work runs on
 * the three-thread ioExecutor, then posts back to the main-thread Handler `ui`. There, checks on
 * isFinishing/isDestroyed, a generation counter or the current section drop results that have gone
 * stale. The grid pages through the repository with one PremiumCatalogPagingState per section.
 * prepareCatalog must set the section, categories and adapter before reloadCatalog reads the first
 * page. Start extras, read in onCreate and onNewIntent, choose the section, the category to
 * restore and the grid position to focus again.
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.net.URLEncoder
import java.util.EnumMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The home panel after login. The header (Premium4HeaderBinder) switches between the sections this
 * screen hosts: home (hero banner and shelves), channels, the catalogue sections (movies, series,
 * kids, anime, novelas: a hub of cards, then a paged grid with its categories), sports and the games
 * hub. It also runs the session checks and the expiry notice the panel drives.
 */
class VxCorePanelActivity : LocalizedActivity() {

    /**
     * SEARCH and SETTINGS only start other activities and GAMES only opens a dialog, so none of
     * the three changes the visible panel; SPORTS reuses the catalogue hub panel with its sports
     * part shown.
     */
    enum class Section { HOME, CHANNELS, MOVIES, SERIES, KIDS, ANIME, NOVELAS, GAMES, SPORTS, SEARCH, SETTINGS }

    /** Paging state of one catalogue grid; a newer load (generation) makes older pages drop. */
    class PremiumCatalogPagingState {
        /**
         * Incremented by reset; loadPage captures it, so a page whose read started before a reset
         * carries an older number and its applier can tell it is stale.
         */
        var generation = 0
        /**
         * Set by loadPage before a read and cleared by the applier; while true, further scroll or
         * selection triggers return at once instead of queuing duplicate reads of the same offset.
         */
        var loading = false
        /**
         * Counts source rows consumed, not items shown. After two full movie pages of 24 it is 48,
         * even if duplicates were filtered out of what the grid received.
         */
        var nextOffset = 0
        /**
         * Cleared when a page is unpaged or shorter than PAGE_SIZE; loadPage then reads nothing
         * more until reset.
         */
        var hasMore = true
        /**
         * Keys already shown in this generation; add() returns false for a repeat, so a title that
         * shows up on two pages appears in the grid once.
         */
        val seenKeys: MutableSet<String> = HashSet()

        /**
         * Clears every field for a fresh first page. generation is bumped rather than zeroed, so a
         * read in flight from before the reset cannot match the new value.
         */
        fun reset() {
            generation++
            loading = false
            nextOffset = 0
            hasMore = true
            seenKeys.clear()
        }
    }

    /** One page read from the store: [sourceCount] rows were read, [paged] says whether more may follow. */
    class PremiumCatalogPage<T>(val items: List<T>, val sourceCount: Int, val paged: Boolean)

    /** A card of the catalogue hub. */
    class CatalogHubCardView(val root: View, val image: SafeImageView, val title: TextView, val subtitle: TextView)

    /**
     * Sentinel keys stored in catalogCategoryKeys next to the repository's category names;
     * categoryLabel turns them into display labels, and the page readers branch on them instead of
     * asking the repository for a category of that name.
     */
    val CAT_ALL = "__all__"
    val CAT_CONTINUE = "__continue__"
    /**
     * Appended to the keys only when adult content is enabled for movies or series, and never
     * restored from return_category (see prepareCatalog).
     */
    private val CAT_ADULT = "__adult__"

    /**
     * handler is the same object as ui, so the removeCallbacksAndMessages(null) in onDestroy
     * clears posts made through either name.
     */
    @JvmField val ui = Handler(Looper.getMainLooper())
    @JvmField val handler: Handler = ui
    /**
     * Three threads let home loads, hub loads and grid page reads overlap. onDestroy calls
     * shutdownNow, so work must not be submitted after the activity is destroyed.
     */
    @JvmField val ioExecutor: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Built on the first TMDB request (premium4TmdbGet), so screens that never enrich the hero
     * never create the client.
     */
    @JvmField val httpClient: Lazy<OkHttpClient> = lazy { AppHttpClientFactory.newBuilder(this).build() }

    /**
     * These lateinit views are assigned in onCreate; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentPanel: View
    lateinit var emuladoresCard: View
    lateinit var emuladoresMenuEntry: View
    lateinit var listCatalogCategories: ListView
    lateinit var catalogCategoriesAdapter: ArrayAdapter<String>
    lateinit var listChannelCategories: ListView

    /**
     * The section the user is on. Showing the grid panel sets it to catalogSection, and the sports
     * load compares against it to drop results once the user has moved on.
     */
    var currentSection = Section.HOME
    /**
     * Kept by showPanel as "the hub panel is the visible one"; a hub load that finishes after the
     * user left the hub sees false and does not rebuild the cards.
     */
    var catalogHubVisible = false
    val catalogHubRotationIndexes = HashMap<String, Int>()
    /**
     * Read by bindTrendingShelf, which places these two items ahead of the recommended list.
     */
    var homeTrendingMovie: TmdbShelfItem? = null
    var homeTrendingSeries: TmdbShelfItem? = null
    /**
     * Readers capture it when a request starts; the series applier compares that captured value
     * with this field to drop a page read for the other mode.
     */
    var adultCatalogMode = false
    /**
     * The grid adapters are created on first use in prepareCatalog and reused on later visits;
     * onDestroy shuts each one down.
     */
    var movieAdapter: MoviePosterAdapter? = null
    var seriesAdapter: SeriesPosterAdapter? = null
    /**
     * Set when the grid is opened directly; onCatalogPageApplied consumes it on the first page
     * that has items, focusing the grid once.
     */
    var pendingCatalogGridFocusAfterLoad = false
    /**
     * showChannelList drops a channel list whose category no longer equals this value, and
     * loadChannelCategories tries to select it again after reloading the list.
     */
    var selectedChannelCategory = ""

    /**
     * Shared by reference: the focus listener set in configureSportsGameCard writes the focused
     * game into it, and the open-channel button's action reads it.
     */
    internal val activeSportsItem = Ref.ObjectRef<SportGameItem?>()
    /**
     * True while a sports load has cards waiting to take focus; focusFirstSportsGameCardRequestNow
     * clears it once a card accepts focus.
     */
    private val pendingSportsFocusDown = Ref.BooleanRef()
    private val repo by lazy { IPTVRepo(this) }
    /**
     * One paging state per section, created on demand by pagingState and kept across section
     * switches; reloadCatalog resets the one for catalogSection.
     */
    private val pagingStates = EnumMap<Section, PremiumCatalogPagingState>(Section::class.java)
    /**
     * Parallel lists indexed by the category list's row: a key and its label share an index. The
     * label list backs catalogCategoriesAdapter, so it is changed in place and then notified.
     */
    private val catalogCategoryKeys = ArrayList<String>()
    private val catalogCategoryLabels = ArrayList<String>()
    /**
     * Read by loadPage when a request starts, not when it finishes, so a category change mid-read
     * cannot mix categories within one page.
     */
    private var selectedCatalogCategory = CAT_ALL
    /**
     * The last catalogue section prepared. It can differ from currentSection while home or sports
     * is shown, and back from the grid returns to this section's hub.
     */
    private var catalogSection = Section.MOVIES
    private var kidsAdapter: KidsContentAdapter? = null
    /**
     * Grid position to restore from return_position; -1 means none. It is cleared after the first
     * page that has items.
     */
    private var returnPosition = -1
    /**
     * Bumped by each showCatalogHub; a hub load whose captured number no longer matches was
     * superseded and is dropped.
     */
    private var hubGeneration = 0
    /**
     * Rotation runnables posted for the current hub cards, kept so the next bind can remove them
     * before building new cards.
     */
    private val hubRunnables = ArrayList<Runnable>()
    /**
     * The joined signature of the last featured list shown; refreshHeroAndTrending can be called
     * by both the config sync and the warm preload, and an unchanged list does not redraw the
     * hero.
     */
    private var featuredSignature: CharSequence = ""
    /**
     * Identifies the item now in the hero; a TMDB enrichment result is applied only while this
     * still equals the key captured when enrichment started.
     */
    private var heroKey: CharSequence = ""
    /**
     * Mirrors the channel category list's adapter, so a click position maps back to its category
     * name.
     */
    private var channelCategories: List<String> = emptyList()
    private lateinit var vpnUi: HomeVpnUiDelegate
    private lateinit var homePanel: View
    private lateinit var catalogHub: View
    private lateinit var channelsPanel: View
    private lateinit var gridCatalog: GridView
    private lateinit var sportsAdapter: SportsCardsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vx_core_panel)
        // The header gets its section only from start_section, and names outside the six listed
        // fall back to EXPLORE; applyStartExtras at the end selects the actual panel, with more
        // names and selected_tab too.
        Premium4HeaderBinder.bind(this, sectionFromExtras())
        val nome = AuthSessionManager.getSavedCredentials(this).nome
        // A blank saved name shows the plain greeting, without the trailing comma.
        findViewById<TextView>(R.id.txtHomeWelcome).text = if (nome.isBlank()) "Bem-vindo" else "Bem-vindo, $nome"

        homePanel = findViewById(R.id.homePanel)
        catalogHub = findViewById(R.id.catalogHub)
        contentPanel = findViewById(R.id.contentPanel)
        channelsPanel = findViewById(R.id.channelsPanel)
        gridCatalog = findViewById(R.id.gridCatalog)
        listCatalogCategories = findViewById(R.id.listCatalogCategories)
        listChannelCategories = findViewById(R.id.listChannelCategories)
        emuladoresCard = findViewById(R.id.emuladoresCard)
        emuladoresMenuEntry = findViewById(R.id.premium4BtnGames)

        // The header's games button and the home card both open the same games hub dialog.
        emuladoresMenuEntry.setOnClickListener { showGamesHub() }
        emuladoresCard.setOnClickListener { showGamesHub() }
        findViewById<View>(R.id.cardHomeMovies).setOnClickListener(P4HomeMovieClickListener(this))
        findViewById<View>(R.id.cardHomeSeries).setOnClickListener(P4HomeSeriesClickListener(this))
        findViewById<View>(R.id.cardHomeSports).setOnClickListener { selectSection(Section.SPORTS) }
        HeaderNav.setup(this, HeaderNav.INICIO)
        vpnUi = HomeVpnUiDelegate(this)
        vpnUi.bindButton(findViewById<ImageButton>(R.id.btnHomeDns))
        PanelCardsHelper.setActivity(this)
        PanelCardsHelper.refreshCardsVisibility(this)
        PanelCardsHelper.fetchConfigAsync(this)

        // The three setups must run before applyStartExtras: prepareCatalog calls
        // catalogCategoriesAdapter, which is only assigned in setupCatalogGrid, and the sports hub
        // needs sportsAdapter.
        setupCatalogGrid()
        setupChannels()
        setupSports()
        // Starts the catalogue download when it is due (a first login has none yet).
        HomeAutoUpdateManager.checkAndStartIfNeeded(this)
        // Home shelves load even when the start extras select another section, so the home panel
        // is ready when the user goes back to it.
        loadHome()
        applyStartExtras(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps intent pointing at the newest extras. Only the section is applied again
        // here; the header binding from onCreate is not redone.
        setIntent(intent)
        applyStartExtras(intent)
    }

    override fun onResume() {
        super.onResume()
        // The session is checked again on every resume, not only at creation.
        MacPanelSync.verifyCurrentSessionAsync(this)
        // The notice needs the window shown, which happens after onResume.
        window.decorView.post { ExpirationNoticeManager.checkAndShow(this) }
        TvAppUpdateManager.check(this)
        vpnUi.onResume()
        PanelCardsHelper.scheduleSync(this)
    }

    override fun onPause() {
        // The VPN delegate is paused before the activity's own pause runs.
        vpnUi.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        vpnUi.release()
        // Removes every queued main-thread post, including hub rotation runnables, before the io
        // threads are interrupted. Callbacks that still arrive check isFinishing/isDestroyed and
        // return without touching views.
        ui.removeCallbacksAndMessages(null)
        ioExecutor.shutdownNow()
        movieAdapter?.shutdown()
        seriesAdapter?.shutdown()
        kidsAdapter?.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The VPN delegate gets the result first; only a result it does not handle reaches the
        // default implementation.
        if (!vpnUi.handleActivityResult(requestCode, resultCode)) super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps outward: grid to its section's hub, hub or channels to home, home to the
        // default action. The sports hub shares the hub panel, so back from sports also goes home.
        when {
            contentPanel.visibility == View.VISIBLE -> showCatalogHub(catalogSection)
            catalogHub.visibility == View.VISIBLE || channelsPanel.visibility == View.VISIBLE -> selectSection(Section.HOME)
            else -> super.onBackPressed()
        }
    }

    /**
     * Only start_section is read here; sports, games, search, settings and unknown names all map
     * to EXPLORE.
     */
    private fun sectionFromExtras(): Premium4HeaderBinder.Section =
        when (intent.getStringExtra("start_section")) {
            "channels" -> Premium4HeaderBinder.Section.CHANNELS
            "movies" -> Premium4HeaderBinder.Section.MOVIES
            "series" -> Premium4HeaderBinder.Section.SERIES
            "kids" -> Premium4HeaderBinder.Section.KIDS
            "anime" -> Premium4HeaderBinder.Section.ANIME
            "novelas" -> Premium4HeaderBinder.Section.NOVELAS
            else -> Premium4HeaderBinder.Section.EXPLORE
        }

    // ---- sections ----

    /** The section named by the start extras (the header, SafeBackNavigator, the boot gate). */
    private fun applyStartExtras(intent: Intent) {
        // force_home_tab wins over any section name in the extras.
        val forceHome = intent.getBooleanExtra("force_home_tab", false)
        // start_section takes precedence; selected_tab is read only when start_section is absent.
        val name = intent.getStringExtra("start_section") ?: intent.getStringExtra("selected_tab")
        val section = if (forceHome) Section.HOME else parseSection(name)
        // Kept until the first grid page with items is applied, which focuses that position if it
        // is in range.
        returnPosition = intent.getIntExtra("return_position", -1)
        val category = intent.getStringExtra("return_category").orEmpty()
        // An empty category means none requested, and prepareCatalog then falls back to CAT_ALL.
        selectSection(section, intent.getBooleanExtra("open_catalog_grid", false), category)
    }

    /**
     * Trimmed and lowercased first, so "  Filmes " gives MOVIES; null or an unknown name gives
     * HOME.
     */
    private fun parseSection(name: String?): Section = when (name?.trim()?.lowercase()) {
        "channels", "canais", "live" -> Section.CHANNELS
        "movies", "filmes" -> Section.MOVIES
        "series", "séries" -> Section.SERIES
        "kids" -> Section.KIDS
        "anime", "animes" -> Section.ANIME
        "novelas", "novela" -> Section.NOVELAS
        "sports", "esportes", "futebol" -> Section.SPORTS
        "games", "jogos" -> Section.GAMES
        "search", "busca" -> Section.SEARCH
        "settings", "config" -> Section.SETTINGS
        else -> Section.HOME
    }

    /**
     * Public entry for the header and home cards: it always opens the hub rather than the grid,
     * with no category to restore.
     */
    fun selectSection(section: Section) = selectSection(section, false, "")

    private fun selectSection(section: Section, openGrid: Boolean, category: String) {
        when (section) {
            Section.HOME -> {
                currentSection = Section.HOME
                showPanel(homePanel)
            }
            Section.CHANNELS -> {
                currentSection = Section.CHANNELS
                showPanel(channelsPanel)
                loadChannelCategories()
            }
            // Order matters: prepareCatalog sets catalogSection, categories and adapter, the panel
            // is shown, and only then does reloadCatalog reset paging and read the first page into
            // that adapter. With openGrid, the pending-focus flag is set first so the first page
            // can focus the grid.
            Section.MOVIES, Section.SERIES, Section.KIDS, Section.ANIME, Section.NOVELAS -> {
                currentSection = section
                prepareCatalog(section, category)
                if (openGrid) {
                    pendingCatalogGridFocusAfterLoad = true
                    showPremium4CatalogGridOnly()
                } else {
                    showCatalogHub(section)
                }
                reloadCatalog()
            }
            // Sports sets currentSection itself inside showSportsHub; games leaves both
            // currentSection and the visible panel unchanged because it only opens a dialog.
            Section.SPORTS -> showSportsHub()
            Section.GAMES -> showGamesHub()
            Section.SEARCH -> startActivity(Intent(this, GoogleTvSearchActivity::class.java))
            Section.SETTINGS -> startActivity(Intent(this, GoogleTvSettingsActivity::class.java))
        }
    }

    /** Shows one of the panels of the content area and hides the others. */
    fun showPanel(panel: View) {
        // Exactly one of the four panels stays visible. Passing a view that is none of them hides
        // all four.
        for (view in listOf(homePanel, catalogHub, contentPanel, channelsPanel)) {
            view.visibility = if (view === panel) View.VISIBLE else View.GONE
        }
        catalogHubVisible = panel === catalogHub
        // Showing the grid makes the current section follow the catalogue section, so a grid
        // reached from the hub of another section reports the right one.
        if (panel === contentPanel) currentSection = catalogSection
    }

    // ---- home ----

    private fun loadHome() {
        // Every repository read below is wrapped in runCatching, so one failing shelf is left
        // empty instead of aborting the whole home load.
        ioExecutor.execute {
            // Restoring the disk cache into memory runs before the memory-cache reads below.
            runCatching { HomeDiskCache.restoreToMemory(this) }
            // Up to 20 movies followed by up to 20 series, so at most 40 items.
            val cont = runCatching { repo.listContinueWatchingMovies(20) + repo.listContinueWatchingSeries(20) }.getOrDefault(emptyList())
            // The memory cache wins; otherwise 60 candidates are sorted by rating with a null
            // rating counted as 0, and the top 10 are kept. Ratings 8.1, null, 7.4 come out as
            // 8.1, 7.4, null. Only a non-empty result is cached, so an empty catalogue is tried
            // again next time.
            val topMovies = HomeMemoryCache.getTop10MoviesOrNull() ?: runCatching {
                repo.listHomeMovieCandidates(60).sortedByDescending { it.tmdb_rating ?: 0f }.take(10)
            }.getOrDefault(emptyList()).also {
                if (it.isNotEmpty()) {
                    HomeMemoryCache.putTop10Movies(it)
                    HomeDiskCache.saveTopMovies(this, it)
                }
            }
            val topSeries = HomeMemoryCache.getTop10SeriesOrNull() ?: runCatching {
                repo.listHomeSeriesCandidates(60).sortedByDescending { it.tmdb_rating ?: 0f }.take(10)
            }.getOrDefault(emptyList()).also {
                if (it.isNotEmpty()) {
                    HomeMemoryCache.putTop10Series(it)
                    HomeDiskCache.saveTopSeries(this, it)
                }
            }
            // The 12 newest movies from the repository, or the disk copy when that read is empty
            // or fails; whichever list results is written back to both caches when non-empty.
            val recent = runCatching { repo.listAllMoviesIndexedPagedRecent(0, 12) }.getOrDefault(emptyList())
                .ifEmpty { HomeDiskCache.loadRecentAddedMovies(this) }
            if (recent.isNotEmpty()) {
                HomeMemoryCache.putRecentAddedMovies(recent)
                HomeDiskCache.saveRecentAddedMovies(this, recent)
            }
            val retro = HomeMemoryCache.getRetroHomeGamesOrNull() ?: runCatching { repo.getRetroGamesHomeCache() }.getOrDefault(emptyList())
            // Views are only touched here, on the main thread, and not at all once the activity is
            // finishing or destroyed.
            ui.post {
                if (isFinishing || isDestroyed) return@post
                bindShelf(R.id.rvHomeContinue, ContinueWatchingAdapter(this, cont))
                // The continue-watching label is hidden with an empty list, so the shelf header
                // does not stand over nothing.
                findViewById<View>(R.id.txtShelfContinue).visibility = if (cont.isEmpty()) View.GONE else View.VISIBLE
                bindShelf(R.id.rvHomeTop10Movies, Top10Adapter(this, topMovies))
                bindShelf(R.id.rvHomeTop10Series, Top10SeriesAdapter(this, topSeries))
                bindShelf(R.id.rvHomeRecent, RecentAddedAdapter(this, recent))
                bindRetroGames(retro)
            }
        }
        // The panel's top 10 list replaces the local one when it answers.
        TMDBTrending.loadTrendingMovies { list ->
            val movies = list.filter { it.title.isNotBlank() }.map { MovieItem(it.title, it.logo, it.url, "") }
            // Only a non-empty list with blank titles removed is posted; the safe cast leaves the
            // shelf alone when its adapter is not a Top10Adapter.
            if (movies.isNotEmpty()) ui.post {
                if (isFinishing || isDestroyed) return@post
                ((findViewById<RecyclerView>(R.id.rvHomeTop10Movies).adapter) as? Top10Adapter)?.updateItems(movies)
            }
        }
        VxCoreStartupPreloader.start(this, repo, TvPerformanceProfiles.detect(this))
        StartupImageCache.preload(this)
        // The hero's TMDB details need the panel's TMDB key (general_config).
        AppGeneralConfig.syncAsync(this) { if (!isFinishing && !isDestroyed) refreshHeroAndTrending() }
        // The config sync and this warm-up may both call refreshHeroAndTrending; the featured
        // signature check keeps the second call from redrawing an unchanged hero.
        Premium4StartupPreloader.startHomeWarm(this, repo) { _ ->
            ui.post { if (!isFinishing && !isDestroyed) refreshHeroAndTrending() }
        }
        // Submitted to the executor because the call blocks, keeping the main thread free while it
        // waits.
        ioExecutor.execute { runCatching { TmdbStartupImagePreloader.ensureReadyBlocking(this, repo, 4_000L) } }
    }

    private fun bindShelf(id: Int, adapter: RecyclerView.Adapter<*>) {
        // Each call sets a new horizontal layout manager and replaces the previous adapter, so a
        // shelf can be bound again with fresh data.
        findViewById<RecyclerView>(id).apply {
            layoutManager = LinearLayoutManager(this@VxCorePanelActivity, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
        }
    }

    private fun bindRetroGames(games: List<RetroHomeGameItem>) {
        val row = findViewById<LinearLayout>(R.id.rowHomeRetroGames)
        // Earlier buttons are removed first, so repeated loads do not stack rows; at most 12 games
        // get a button.
        row.removeAllViews()
        games.take(12).forEach { game ->
            row.addView(Button(this).apply {
                text = game.title
                isAllCaps = false
                setOnClickListener { Premium4RetroGameLauncher(game, this@VxCorePanelActivity).invoke() }
            })
        }
        findViewById<View>(R.id.txtShelfRetro).visibility = if (games.isEmpty()) View.GONE else View.VISIBLE
    }

    /** The hero banner and the trending shelf, from the warmed home cache or else the local catalogue. */
    private fun refreshHeroAndTrending() {
        // Each trending load posts its setter and then rebinds the whole trending shelf, so the
        // shelf is bound once per load and the later bind holds both items.
        loadHomeTrending("trending_movie", HomeTrendingMovieSetter(this))
        loadHomeTrending("trending_series", HomeTrendingSeriesSetter(this))
        ioExecutor.execute {
            // The warmed cache first; with nothing there, 5 local movie candidates are turned into
            // shelf items.
            val featured = Premium4HomeCache.getFeatured(true).ifEmpty {
                runCatching {
                    repo.listHomeMovieCandidates(5).map { localShelfItem(it) }
                }.getOrDefault(emptyList())
            }
            ui.post {
                if (isFinishing || isDestroyed) return@post
                val signature = featured.joinToString("|", transform = InitFeaturedBannerSignatureLambda(this))
                // An identical signature means the same featured list, so the hero is neither
                // reset nor enriched again.
                if (signature == featuredSignature) return@post
                featuredSignature = signature
                // The first featured item is shown with enrichment; an empty list leaves the hero
                // as it was.
                featured.firstOrNull()?.let { showHero(it, enrich = true) }
            }
        }
    }

    private fun loadHomeTrending(key: String, setter: (TmdbShelfItem?) -> Unit) {
        ioExecutor.execute {
            // The warmed cache entry first, else the first item of the repository's shelf for that
            // key; a failure gives null, which the setter receives as it is.
            val item = Premium4HomeCache.get(key, true)
                ?: runCatching { repo.getTmdbHomeShelf(key).firstOrNull() }.getOrNull()
            ui.post {
                if (isFinishing || isDestroyed) return@post
                setter(item)
                bindTrendingShelf()
            }
        }
    }

    private fun bindTrendingShelf() {
        // Duplicates by media type and title keep the first one, so a trending movie also in the
        // recommended list shows once, in its trending place.
        val items = (listOfNotNull(homeTrendingMovie, homeTrendingSeries) + Premium4HomeCache.getRecommended(true))
            .distinctBy { "${it.mediaType}|${it.title}" }
        // The first callback opens the title's details; the second only replaces the hero, without
        // a TMDB lookup.
        bindShelf(R.id.rvHomeTrending, TmdbShelfAdapter(this, items, { item ->
            CatalogHubItemDetailsAction(this, item, Section.HOME).invoke()
        }, { item -> showHero(item, enrich = false) }))
    }

    /**
     * Both poster and backdrop use the catalogue logo, and no tmdbId is passed, so the item keeps
     * the class default for it.
     */
    private fun localShelfItem(movie: MovieItem) = TmdbShelfItem(
        title = movie.nome,
        subtitle = movie.category,
        posterUrl = movie.logo,
        backdropUrl = movie.logo,
        category = movie.category,
        voteAverage = movie.tmdb_rating ?: 0f,
        catalogId = movie.movieId,
        playbackUrl = movie.url,
        catalogLogo = movie.logo
    )

    /**
     * Joins media type, TMDB id, trimmed lowercased title and image URL; an enriched copy with a
     * new id or backdrop therefore yields a different key than the item it came from.
     */
    fun premium4HeroKey(item: TmdbShelfItem, image: String): CharSequence =
        "${item.mediaType}|${item.tmdbId}|${item.title.trim().lowercase()}|$image"

    private fun showHero(item: TmdbShelfItem, enrich: Boolean) {
        // Falls back to the poster when there is no backdrop.
        val image = item.backdropUrl.ifBlank { item.posterUrl }
        heroKey = premium4HeroKey(item, image)
        findViewById<TextView>(R.id.txtHeroTitle).text = item.title
        // Blank parts are dropped before joining; the rating uses Locale.US for a dot decimal and
        // is omitted at 0. Year 2021, "Drama" and 7.84 give "2021 • Drama • ★ 7.8".
        findViewById<TextView>(R.id.txtHeroMeta).text = listOf(
            item.year,
            item.category,
            if (item.voteAverage > 0f) String.format(java.util.Locale.US, "★ %.1f", item.voteAverage) else ""
        ).filter { it.isNotBlank() }.joinToString(" • ")
        findViewById<TextView>(R.id.txtHeroOverview).text = item.overview
        val backdrop = findViewById<SafeImageView>(R.id.imgHeroBackdrop)
        loadHeroImage(backdrop, image, ShelfImageFailAction(backdrop), ShelfImageHideAction(backdrop))
        val logo = findViewById<SafeImageView>(R.id.imgHeroLogo)
        loadHeroImage(logo, item.logoUrl, ShelfCardFailAction(logo), ShelfCardHideAction(logo))
        // One action object serves both the banner and its button.
        val open = OpenCatalogHubItemDetails(this, item, Section.HOME)
        findViewById<View>(R.id.heroBanner).setOnClickListener { open() }
        findViewById<View>(R.id.btnHeroOpen).setOnClickListener { open() }
        // Only the first showing enriches. The enriched item is shown with enrich = false, which
        // stops a lookup loop.
        if (enrich) enrichHeroFromTmdb(item)
    }

    private fun loadHeroImage(view: SafeImageView, url: String, onFail: () -> Unit, onReady: () -> Unit) {
        // An empty URL after sanitizing calls onFail without starting Glide.
        val safe = RemoteImageFailureGuard.sanitize(url)
        if (safe.isBlank()) {
            onFail()
            return
        }
        try {
            // Any exception from Glide (for example, starting a load for a destroyed activity) is
            // caught and handled as a failed image.
            Glide.with(this).load(safe).listener(RemoteImageFailureGuard.drawableListener(safe, onFail, onReady)).into(view)
        } catch (_: Exception) {
            onFail()
        }
    }

    /**
     * Completes the hero from TMDB (through the panel's TMDB proxy, TmdbPanelUrl): search by title
     * when the id is unknown, then the details (overview, year, genres, rating, backdrop, logo).
     */
    private fun enrichHeroFromTmdb(item: TmdbShelfItem) {
        // Captured before the background work, so a hero replaced meanwhile makes the result below
        // be dropped.
        val key = heroKey
        ioExecutor.execute {
            // A failed lookup or a null result changes nothing.
            val enriched = runCatching { fetchHeroDetails(item) }.getOrNull() ?: return@execute
            // The new backdrop is stored under the original item's title, so later lookups by that
            // title find it.
            runCatching { if (enriched.backdropUrl.isNotBlank()) PosterCache(this).save("hero:${item.title}", enriched.backdropUrl) }
            ui.post { if (!isFinishing && !isDestroyed && heroKey == key) showHero(enriched, enrich = false) }
        }
    }

    /**
     * Returns null when no TMDB id can be found or a response is blank or rejected; otherwise it
     * returns a copy that keeps the item's own values wherever TMDB has none.
     */
    private fun fetchHeroDetails(item: TmdbShelfItem): TmdbShelfItem? {
        val apiKey = AppGeneralConfig.tmdbApiKey(this)
        val language = AppLanguageManager.tmdbLanguage()
        // Any media type other than "tv" is looked up as a movie.
        val type = if (item.mediaType == "tv") "tv" else "movie"
        var id = item.tmdbId
        // Without a positive id the title is searched, and the first result's id is taken; a blank
        // body or an empty results array leaves 0 and ends the lookup.
        if (id <= 0) {
            val query = URLEncoder.encode(item.title.trim(), "UTF-8")
            val search = premium4TmdbGet(
                "https://api.themoviedb.org/3/search/$type?api_key=$apiKey&language=$language&query=$query",
                HeroTmdbSearchBodyCheck(this)
            )
            if (search.isBlank()) return null
            id = JSONObject(search).optJSONArray("results")?.optJSONObject(0)?.optInt("id", 0) ?: 0
        }
        if (id <= 0) return null
        // The URL ends at "language=" so the same prefix serves both the app's language and the
        // English fallback below.
        val detailsUrl = "https://api.themoviedb.org/3/$type/$id?api_key=$apiKey&append_to_response=images&language="
        val raw = premium4TmdbGet(detailsUrl + language, HeroTmdbDetailsBodyCheck(this))
        if (raw.isBlank()) return null
        val details = JSONObject(raw)
        // Without an overview in the app's language, the English one is used.
        val overview = details.optString("overview").ifBlank {
            premium4TmdbGet(detailsUrl + "en-US", HeroOverviewBodyCheck(this))
                .takeIf { it.isNotBlank() }?.let { JSONObject(it).optString("overview") }.orEmpty()
        }
        val genres = details.optJSONArray("genres")
        // The names of the first two genres, so Action, Adventure, Sci-Fi gives "Action,
        // Adventure".
        val category = (0 until (genres?.length() ?: 0)).mapNotNull { genres?.optJSONObject(it)?.optString("name") }
            .filter { it.isNotBlank() }.take(2).joinToString(", ")
        val backdrop = details.optString("backdrop_path")
        // The first entry of images.logos, which exists because the request appended images.
        val logo = details.optJSONObject("images")?.optJSONArray("logos")?.optJSONObject(0)?.optString("file_path").orEmpty()
        // The year is the first four characters of the date, so "2021-10-22" gives "2021";
        // vote_average falls back to the item's rating, and the image paths get the w1280 and w500
        // size prefixes.
        return item.copy(
            tmdbId = id,
            mediaType = type,
            overview = overview.ifBlank { item.overview },
            year = details.optString(if (type == "tv") "first_air_date" else "release_date").take(4).ifBlank { item.year },
            category = category.ifBlank { item.category },
            voteAverage = details.optDouble("vote_average", item.voteAverage.toDouble()).toFloat(),
            backdropUrl = if (backdrop.isNotBlank()) "https://image.tmdb.org/t/p/w1280$backdrop" else item.backdropUrl,
            logoUrl = if (logo.isNotBlank()) "https://image.tmdb.org/t/p/w500$logo" else item.logoUrl
        )
    }

    /** A TMDB request through the panel's TMDB proxy; "" when it fails or [accept] refuses the body. */
    private fun premium4TmdbGet(url: String, accept: (String) -> Boolean): String = runCatching {
        // The TMDB URL is rewritten by TmdbPanelUrl before the request, and any exception along
        // the way yields "".
        val request = Request.Builder().url(TmdbPanelUrl.toPanelUrl(url)).header("Accept", "application/json").build()
        // use closes the response even when reading the body throws.
        httpClient.value.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A non-2xx status or a body the check refuses gives "", which the callers treat as no
            // data.
            if (response.isSuccessful && accept(body)) body else ""
        }
    }.getOrDefault("")

    // ---- catalogue hub ----

    private fun hubSectionKey(section: Section): String = when (section) {
        // Every other section, HOME included, uses the movies key.
        Section.SERIES -> "SERIES"
        Section.KIDS -> "KIDS"
        Section.ANIME -> "ANIME"
        Section.NOVELAS -> "NOVELAS"
        else -> "MOVIES"
    }

    private fun sectionTitle(section: Section): String = when (section) {
        Section.MOVIES -> "Filmes"
        Section.SERIES -> "Séries"
        Section.KIDS -> "Kids"
        Section.ANIME -> "Animes"
        Section.NOVELAS -> "Novelas"
        Section.SPORTS -> "Futebol"
        else -> "Início"
    }

    private fun showCatalogHub(section: Section) {
        currentSection = section
        showPanel(catalogHub)
        findViewById<TextView>(R.id.txtCatalogHubTitle).text = sectionTitle(section)
        // These three lines undo what the sports hub hides, since both share the hub panel.
        findViewById<View>(R.id.sportsHub).visibility = View.GONE
        findViewById<View>(R.id.catalogHubScroll).visibility = View.VISIBLE
        findViewById<View>(R.id.btnCatalogHubAll).visibility = View.VISIBLE
        val key = hubSectionKey(section)
        // A newer call bumps the counter, so only the latest hub load may bind its cards.
        val generation = ++hubGeneration
        ioExecutor.execute {
            val fresh = Premium4CatalogHubCache.hasFresh(this, key)
            // The section is preloaded only when the cache is not fresh; whether it was fresh also
            // decides which card actions are used.
            if (!fresh) runCatching { Premium4CatalogHubCache.preloadSectionSync(this, repo, key) }
            val items = Premium4CatalogHubCache.get(this, key)
            val rotations = buildHubRotations(section, items)
            ui.post {
                // Dropped when a newer hub load started or the user left the hub before this one
                // finished.
                if (isFinishing || isDestroyed || generation != hubGeneration || !catalogHubVisible) return@post
                bindCatalogHubCards(section, items, rotations, fromLoad = !fresh)
            }
        }
    }

    /** Card 0-2 rotate among the hub's other cards; card 3 among the section's continue-watching titles. */
    private fun buildHubRotations(section: Section, items: List<TmdbShelfItem?>): HashMap<Int, List<TmdbShelfItem>> {
        val out = HashMap<Int, List<TmdbShelfItem>>()
        // Cards 0, 1 and 2 rotate among items {0,4,8}, {1,5,9} and {2,6,10}, skipping any missing
        // ones.
        for (index in 0..2) out[index] = listOfNotNull(items.getOrNull(index), items.getOrNull(index + 4), items.getOrNull(index + 8))
        val continued = runCatching {
            // Movies use movie progress; every other section, kids included, uses series progress.
            // Up to 10 titles either way.
            if (section == Section.MOVIES) repo.listContinueWatchingMovies(10).map { TmdbShelfItem(it.nome, posterUrl = it.logo, backdropUrl = it.logo) }
            else repo.listContinueWatchingSeries(10).map { TmdbShelfItem(it.nome, posterUrl = it.logo, backdropUrl = it.logo, mediaType = "tv") }
        }.getOrDefault(emptyList())
        // Card 3 rotates among item 3 and the continue-watching titles, and a title appearing in
        // both is kept once.
        out[3] = (listOfNotNull(items.getOrNull(3)) + continued).distinctBy { it.title }
        return out
    }

    private fun bindCatalogHubCards(
        section: Section,
        items: List<TmdbShelfItem?>,
        rotations: HashMap<Int, List<TmdbShelfItem>>,
        fromLoad: Boolean
    ) {
        // Rotation runnables of the previous cards are removed first, so the old holders stop
        // being rotated.
        hubRunnables.forEach(ui::removeCallbacks)
        hubRunnables.clear()
        val container = findViewById<LinearLayout>(R.id.catalogHubCards)
        container.removeAllViews()
        val key = hubSectionKey(section)
        // At most 13 cards; a null item is skipped, except at index 3, which always gets the
        // continue-watching card.
        items.take(13).forEachIndexed { index, item ->
            if (item == null && index != 3) return@forEachIndexed
            val root = LayoutInflater.from(this).inflate(R.layout.item_catalog_hub_card, container, false)
            val holder = CatalogHubCardView(
                root,
                root.findViewById(R.id.imgHubCard),
                root.findViewById(R.id.txtHubCardTitle),
                root.findViewById(R.id.txtHubCardSubtitle)
            )
            // Cards 0-2 are titled as trending, card 3 as continue watching, and later cards by
            // their category.
            holder.title.text = when {
                index == 3 -> "Continuar assistindo"
                index < 3 -> "Em alta"
                else -> item?.category.orEmpty()
            }
            holder.subtitle.text = item?.title ?: "Continuar assistindo"
            val url = Premium4CatalogHubCache.imageUrl(item)
            // The disk cache key includes the section and the index, so the same image URL on two
            // cards caches separately; a blank URL shows the failure state.
            if (url.isNotBlank()) {
                PosterDiskCache.load(this, holder.image, url, Premium4CatalogHubCache.imageCacheKey(key, index, item))
            } else {
                ShelfCardFailAction(holder.image).invoke()
            }
            // Card 3 with or without an item, and every other card, each pick one of two actions
            // depending on whether the hub was just loaded or served from a fresh cache.
            val action: () -> Unit = when {
                index == 3 && item != null -> if (fromLoad) LoadCatalogContinueAction(this) else CatalogHubContinueAction(this)
                index == 3 -> if (fromLoad) LoadCatalogContinueFallbackAction(this) else CatalogHubContinueFallback(this)
                fromLoad -> LoadCatalogItemAction(this, item!!, section)
                else -> CatalogHubItemAction(this, item!!, section)
            }
            setCatalogHubCardAction(holder, action)
            container.addView(root)
            // Only cards 0-3 rotate; each runnable is posted once here, HUB_ROTATION_MS from now.
            if (index <= 3) {
                val runnable = CatalogHubRotationRunnable(this, section, rotations, index, "${section.name}_$index", holder)
                hubRunnables += runnable
                ui.postDelayed(runnable, HUB_ROTATION_MS)
            }
        }
        // Kids leaves for its own activity; the other sections open their grid with all
        // categories.
        val all: () -> Unit = when {
            // The kids hub's "all" is the kids home, with its buckets, games shelf and search.
            section == Section.KIDS -> { { startActivity(Intent(this, KidsContentActivity::class.java)) } }
            fromLoad -> CatalogHubAllAction(this)
            else -> HideCatalogHubAndOpenAll(this)
        }
        findViewById<View>(R.id.btnCatalogHubAll).setOnClickListener { all() }
    }

    fun setCatalogHubCardAction(holder: CatalogHubCardView, action: () -> Unit) {
        holder.root.setOnClickListener { action() }
    }

    /** Leaves the hub for the grid of [category] (CAT_ALL, CAT_CONTINUE). */
    fun hideCatalogHubAndOpen(category: String) {
        selectedCatalogCategory = category
        // Opening from the hub always leaves adult mode.
        adultCatalogMode = false
        // A category not in the list checks row 0.
        val position = catalogCategoryKeys.indexOf(category).coerceAtLeast(0)
        // A failure to check the row is ignored, so the grid still opens.
        try {
            listCatalogCategories.setItemChecked(position, true)
        } catch (_: Exception) {
        }
        updatePremium4CatalogCategoryButtonLabel()
        pendingCatalogGridFocusAfterLoad = true
        showPremium4CatalogGridOnly()
        reloadCatalog()
    }

    /** Opens the details of a hub or shelf title that the local catalogue holds. */
    fun openCatalogHubItemDetails(item: TmdbShelfItem, section: Section) {
        // A TV media type or a series, anime or novelas target is looked up as a series; anything
        // else is looked up as a movie, first by catalogue id and then by name.
        val series = item.mediaType == "tv" || item.targetSection in setOf("series", "anime", "novelas")
        ioExecutor.execute {
            val movie = if (series) null else runCatching {
                repo.getMovieById(item.catalogId) ?: repo.getMovieByNameLike(item.title)
            }.getOrNull()
            val serie = if (!series) null else runCatching {
                // The first search hit of one result, else a name-like match.
                repo.searchSeries(item.title, 0, 1).firstOrNull() ?: repo.getSeriesByNameLike(item.title)
            }.getOrNull()
            ui.post {
                if (isFinishing || isDestroyed) return@post
                // A movie opens its details rather than the player; a title found in neither list
                // only shows a toast.
                when {
                    movie != null -> openMovie(movie, section, play = false)
                    serie != null -> openSeries(serie, section)
                    else -> Toast.makeText(this, "Título indisponível no catálogo", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ---- catalogue grid ----

    private fun setupCatalogGrid() {
        // The list shows catalogCategoryLabels directly, so the label list must change in place
        // before notifyDataSetChanged.
        catalogCategoriesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, catalogCategoryLabels)
        listCatalogCategories.adapter = catalogCategoriesAdapter
        listCatalogCategories.setOnItemClickListener { _, _, position, _ -> onCatalogCategoryChosen(position, true) }
        // The category button only moves focus into the category list; choosing happens there.
        findViewById<View>(R.id.btnCatalogCategory).setOnClickListener { listCatalogCategories.requestFocus() }
        gridCatalog.setOnItemClickListener { _, _, position, _ -> openGridItem(position) }
        gridCatalog.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                // Loads more when the last visible cell is within 6 of the end: total 48, first
                // 36, visible 6 gives 42 >= 42. loadPage's loading and hasMore guards absorb
                // repeated calls.
                if (total > 0 && first + visible >= total - 6) loadNextPage()
            }
        })
        gridCatalog.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // D-pad selection within the last 6 items triggers the same load, since remote
                // navigation may move the selection without firing onScroll.
                if (position >= (gridCatalog.adapter?.count ?: 0) - 6) loadNextPage()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun pagingState(section: Section): PremiumCatalogPagingState =
        pagingStates.getOrPut(section) { PremiumCatalogPagingState() }

    /** Categories and adapter of a catalogue section; [category] (return_category) is selected when present. */
    private fun prepareCatalog(section: Section, category: String) {
        catalogSection = section
        adultCatalogMode = false
        val keys = arrayListOf(CAT_ALL, CAT_CONTINUE)
        // Only movies and series get repository categories; the other sections offer just all and
        // continue watching.
        val names = runCatching {
            when (section) {
                Section.MOVIES -> repo.listIndexedMovieCategoriesFast()
                Section.SERIES -> repo.listIndexedSeriesCategoriesFast()
                else -> emptyList()
            }
        }.getOrDefault(emptyList())
        keys += names
        // The adult key goes last, and only for movies and series when adult content is enabled.
        if ((section == Section.MOVIES || section == Section.SERIES) && AdultContentManager.isEnabled(this)) keys += CAT_ADULT
        catalogCategoryKeys.clear()
        catalogCategoryKeys += keys
        catalogCategoryLabels.clear()
        catalogCategoryLabels += keys.map(::categoryLabel)
        catalogCategoriesAdapter.notifyDataSetChanged()
        // The requested category is restored only if it is listed and is not the adult one, which
        // would need the PIN; "Drama" in the list is kept, while the adult key or a missing name
        // gives CAT_ALL.
        selectedCatalogCategory = if (category.isNotBlank() && category in keys && category != CAT_ADULT) category else CAT_ALL
        listCatalogCategories.setItemChecked(keys.indexOf(selectedCatalogCategory), true)
        updatePremium4CatalogCategoryButtonLabel()
        // Series, anime and novelas share seriesAdapter, so switching among them reuses one
        // adapter that reloadCatalog empties.
        gridCatalog.adapter = when (section) {
            Section.MOVIES -> movieAdapter ?: MoviePosterAdapter(this, ArrayList()).also { movieAdapter = it }
            Section.KIDS -> kidsAdapter ?: KidsContentAdapter(this, ArrayList()).also { kidsAdapter = it }
            else -> seriesAdapter ?: SeriesPosterAdapter(this).also { seriesAdapter = it }
        }
    }

    private fun categoryLabel(key: String): String = when (key) {
        CAT_ALL -> "Todos"
        CAT_CONTINUE -> "Continuar assistindo"
        CAT_ADULT -> "Adultos +18"
        else -> key
    }

    /** A category chosen in the list; the adult one asks the PIN first. */
    private fun onCatalogCategoryChosen(position: Int, moveFocus: Boolean) {
        // A position outside the keys is ignored.
        val key = catalogCategoryKeys.getOrNull(position) ?: return
        val apply = { selectedCatalogCategory = key; adultCatalogMode = key == CAT_ADULT }
        val selection = ApplySelectionAfterAdultValidation(this, apply, position, moveFocus)
        // While the adult area is locked, the list's check goes back to the current category, and
        // the selection runs only after a correct PIN.
        if (key == CAT_ADULT && !AdultContentManager.isUnlocked(this)) {
            listCatalogCategories.setItemChecked(catalogCategoryKeys.indexOf(selectedCatalogCategory), true)
            showPremium4AdultPinDialog(if (catalogSection == Section.SERIES) "series" else "movies", key, selection)
        } else {
            selection()
        }
    }

    fun updatePremium4CatalogCategoryButtonLabel() {
        // Shows the label of the current selection, so the sentinel keys appear as their display
        // names.
        findViewById<TextView>(R.id.btnCatalogCategory).text = "Categoria: " + categoryLabel(selectedCatalogCategory)
    }

    fun showPremium4CatalogGridOnly() {
        showPanel(contentPanel)
    }

    /** Starts the grid of the current section and category again from its first page. */
    fun reloadCatalog() {
        // Resets the current section's paging, empties only that section's adapter, hides the
        // empty notice, and reads the first page.
        val state = pagingState(catalogSection)
        state.reset()
        movieAdapter?.takeIf { catalogSection == Section.MOVIES }?.setItems(emptyList())
        seriesAdapter?.takeIf { catalogSection in SERIES_GRIDS }?.setItems(emptyList())
        kidsAdapter?.takeIf { catalogSection == Section.KIDS }?.setItems(emptyList())
        findViewById<View>(R.id.txtCatalogEmpty).visibility = View.GONE
        loadNextPage()
    }

    /**
     * Sections without a grid do nothing here.
     */
    private fun loadNextPage() {
        when (catalogSection) {
            Section.MOVIES -> loadNextMoviePage()
            Section.SERIES -> loadNextSeriesPage()
            Section.ANIME -> loadNextAnimePage()
            Section.NOVELAS -> loadNextNovelasPage()
            Section.KIDS -> loadNextKidsPage()
            else -> Unit
        }
    }

    /** Reads one page off the main thread and hands it to [apply] on it; a busy or finished state reads nothing. */
    private fun <T> loadPage(
        section: Section,
        read: (category: String, offset: Int) -> PremiumCatalogPage<T>,
        apply: (state: PremiumCatalogPagingState, generation: Int, page: PremiumCatalogPage<T>, offset: Int) -> Unit
    ) {
        // A read in progress or an exhausted state returns at once.
        val state = pagingState(section)
        if (state.loading || !state.hasMore) return
        state.loading = true
        // Generation, offset and category are captured before the background read, so the applier
        // sees the values the request was made with.
        val generation = state.generation
        val offset = state.nextOffset
        val category = selectedCatalogCategory
        ioExecutor.execute {
            // A failing read becomes an empty, unpaged page, so the applier ends paging instead of
            // retrying forever.
            val page = runCatching { read(category, offset) }.getOrElse { PremiumCatalogPage(emptyList(), 0, false) }
            ui.post { apply(state, generation, page, offset) }
        }
    }

    /**
     * sourceCount equals the item count here, so a page shorter than PAGE_SIZE marks the end.
     */
    private fun <T> page(items: List<T>, paged: Boolean = true) = PremiumCatalogPage(items, items.size, paged)

    fun loadNextMoviePage() {
        // Captured now, so a mode change during the read does not alter which reader ran.
        val adult = adultCatalogMode
        loadPage(Section.MOVIES, { category, offset ->
            when {
                adult -> page(repo.listAdultMoviesPaged(offset, PAGE_SIZE))
                // Continue watching is one unpaged page of up to 200 and ignores the offset.
                category == CAT_CONTINUE -> page(repo.listContinueWatchingMovies(200), paged = false)
                category == CAT_ALL -> page(repo.listAllMoviesIndexedPaged(offset, PAGE_SIZE))
                else -> page(repo.listMoviesByCategoryIndexedPaged(category, offset, PAGE_SIZE))
            }
        }) { state, generation, page, offset ->
            MoviePageApplier(this, state, generation, adult, page, offset, PAGE_SIZE).invoke()
        }
    }

    fun loadNextSeriesPage() {
        val adult = adultCatalogMode
        loadPage(Section.SERIES, { category, offset ->
            when {
                adult -> page(repo.listAdultSeriesPaged(offset, PAGE_SIZE))
                category == CAT_CONTINUE -> page(repo.listContinueWatchingSeries(200), paged = false)
                category == CAT_ALL -> page(repo.listAllSeriesIndexedPaged(offset, PAGE_SIZE))
                else -> page(repo.listSeriesByCategoryIndexedPaged(category, offset, PAGE_SIZE))
            }
        }) { state, generation, page, offset ->
            // A page read for the other mode (the PIN was asked meanwhile) is dropped.
            if (adult == adultCatalogMode) SeriesPageApplier(this, state, generation, page, offset, PAGE_SIZE).invoke()
            else state.loading = false
        }
    }

    fun loadNextAnimePage() {
        loadPage(Section.ANIME, { category, offset ->
            if (category == CAT_CONTINUE) {
                // Anime continue watching is series progress filtered to anime categories, read as
                // one page.
                page(repo.listContinueWatchingSeries(200).filter { CategoryOrderManager.isAnimeCategory(it.category) }, paged = false)
            } else {
                // Any category other than continue watching reads the full anime list; the chosen
                // category is not applied.
                page(repo.listAnimeSeriesIndexedPaged(offset, PAGE_SIZE))
            }
        }) { state, generation, page, offset ->
            AnimePageApplier(this, state, generation, page, offset, PAGE_SIZE).invoke()
        }
    }

    fun loadNextNovelasPage() {
        loadPage(Section.NOVELAS, { category, offset ->
            if (category == CAT_CONTINUE) {
                page(repo.listContinueWatchingSeries(200).filter { CategoryOrderManager.isNovelaCategory(it.category) }, paged = false)
            } else {
                page(repo.listPremium4NovelasIndexedPaged(offset, PAGE_SIZE))
            }
        }) { state, generation, page, offset ->
            NovelasPageApplier(this, state, generation, page, offset, PAGE_SIZE).invoke()
        }
    }

    private fun loadNextKidsPage() {
        loadPage(Section.KIDS, { category, offset ->
            if (category == CAT_CONTINUE) {
                val items = repo.listContinueWatchingMovies(200).filter { CategoryOrderManager.isKidsCategory(it.category) }
                    .map { KidsContentAdapter.Item.Movie(it) } +
                    repo.listContinueWatchingSeries(200).filter { CategoryOrderManager.isKidsCategory(it.category) }
                        .map { KidsContentAdapter.Item.Series(it) }
                page(items, paged = false)
            } else {
                // Movies and series are read at the same offset, and the page counts the larger of
                // the two. Offset 24 with 24 movies and 10 series gives 34 items and sourceCount
                // 24, so the next offset is 48 and more is expected.
                val movies = repo.listKidsMoviesIndexedPaged(offset, PAGE_SIZE)
                val series = repo.listKidsSeriesIndexedPaged(offset, PAGE_SIZE)
                PremiumCatalogPage(
                    movies.map { KidsContentAdapter.Item.Movie(it) } + series.map { KidsContentAdapter.Item.Series(it) },
                    maxOf(movies.size, series.size),
                    true
                )
            }
        }) { state, generation, page, offset ->
            if (isFinishing || isDestroyed || state.generation != generation) return@loadPage
            // The state is unlocked before filtering, so the recursive call below can start
            // another read.
            state.loading = false
            // Only keys not yet seen this generation pass.
            val items = page.items.filter { state.seenKeys.add(it.key()) }
            // Offset 0 replaces the adapter's items; later pages append.
            if (offset <= 0) kidsAdapter?.setItems(items) else kidsAdapter?.addItems(items)
            // Posters of the first 12 new items are preloaded under keys numbered from this page's
            // offset.
            items.take(12).forEachIndexed { index, item ->
                PosterDiskCache.preload(this, KidsPosterLogoSelector(item), "premium4_kids_${offset + index}")
            }
            // The offset advances by rows read, not by items kept after de-duplication.
            state.nextOffset = offset + page.sourceCount
            state.hasMore = page.paged && page.sourceCount >= PAGE_SIZE
            // When every item was a duplicate but more rows remain, the next page is read at once,
            // so the grid does not stall with nothing new to scroll to.
            if (items.isEmpty() && state.hasMore) loadNextKidsPage() else onCatalogPageApplied(Section.KIDS, offset <= 0)
        }
    }

    /**
     * The movie id, else the URL, else the trimmed lowercase name.
     */
    fun movieCatalogKey(item: MovieItem): String = item.movieId.ifBlank { item.url }.ifBlank { item.nome.trim().lowercase() }

    fun seriesCatalogKey(item: SeriesItem): String = item.seriesId.ifBlank { item.nome.trim().lowercase() }

    /** After a page: the empty notice, and on the first page the focus the grid was opened for. */
    fun onCatalogPageApplied(section: Section, isFirstPage: Boolean) {
        // Pages for a section the grid no longer shows leave the notice and focus alone.
        if (section != catalogSection) return
        val count = gridCatalog.adapter?.count ?: 0
        val empty = findViewById<TextView>(R.id.txtCatalogEmpty)
        empty.text = "Nada encontrado nesta categoria"
        // The empty notice shows only when the grid has nothing and no more pages will come.
        empty.visibility = if (count == 0 && !pagingState(section).hasMore) View.VISIBLE else View.GONE
        if (isFirstPage && pendingCatalogGridFocusAfterLoad && count > 0) {
            pendingCatalogGridFocusAfterLoad = false
            gridCatalog.requestFocus()
            // An out-of-range return position falls back to 0: with 24 items, position 30 selects
            // the first cell. The position is used once and then cleared.
            gridCatalog.setSelection(returnPosition.takeIf { it in 0 until count } ?: 0)
            returnPosition = -1
        }
    }

    private fun openGridItem(position: Int) {
        // Items are dispatched by type; a plain movie from the continue-watching category goes
        // straight to the player.
        when (val item = gridCatalog.adapter?.getItem(position)) {
            is MovieItem -> openMovie(item, catalogSection, play = selectedCatalogCategory == CAT_CONTINUE)
            is SeriesItem -> openSeries(item, catalogSection)
            is KidsContentAdapter.Item.Movie -> openMovie(item.item, catalogSection, play = false)
            is KidsContentAdapter.Item.Series -> openSeries(item.item, catalogSection)
            else -> Unit
        }
    }

    /** A movie opens its details, or the player straight away when resuming it (continue watching). */
    private fun openMovie(movie: MovieItem, section: Section, play: Boolean) {
        val intent = if (play) {
            // The logo doubles as the cover for the player.
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", movie.url)
                .putExtra("title", movie.nome)
                .putExtra("logo", movie.logo)
                .putExtra("cover", movie.logo)
        } else {
            MovieDetailsActivity.intentFor(this, movie)
        }
        // Both intents carry the section's lowercase name and the current category as return
        // extras.
        startActivity(intent.putExtra("return_section", section.name.lowercase()).putExtra("return_category", selectedCatalogCategory))
    }

    private fun openSeries(series: SeriesItem, section: Section) {
        startActivity(
            SeriesDetailsActivity.intentFor(this, series)
                .putExtra("return_section", section.name.lowercase())
                .putExtra("return_category", selectedCatalogCategory)
        )
    }

    // ---- adult PIN ----

    /** Asks the adult PIN; [onAllowed] runs only once the right PIN was typed. */
    private fun showPremium4AdultPinDialog(tipo: String, category: String, onAllowed: () -> Unit) {
        // The dialog is built in code; only the Confirm path can run onAllowed, and Cancel just
        // dismisses.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = ModalUi.dp(this@VxCorePanelActivity, 20)
            setPadding(pad, pad, pad, pad)
            background = ModalUi.panelBackground(this@VxCorePanelActivity)
        }
        content.addView(TextView(this).apply {
            text = if (tipo == "series") "Séries adultas: digite o PIN" else "Filmes adultos: digite o PIN"
            setTextColor(Color.WHITE)
            textSize = 18f
        })
        val input = EditText(this).apply {
            id = R.id.edtAdultPin
            // Digits only, shown masked.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setTextColor(Color.WHITE)
        }
        content.addView(input)
        val error = TextView(this).apply {
            id = R.id.txtAdultPinError
            setTextColor(0xFFFF5252.toInt())
            visibility = View.GONE
        }
        content.addView(error)
        // The button ids are set so the views can be found by id.
        ModalUi.addButton(content, this, "Confirmar", AdultPinDialogAction(input, this, error, tipo, category, dialog, onAllowed))
            .id = R.id.btnAdultPinConfirm
        ModalUi.addButton(content, this, "Cancelar") { dialog.dismiss() }
        dialog.setContentView(content)
        dialog.show()
        input.requestFocus()
    }

    // ---- channels ----

    private fun setupChannels() {
        // The click position maps through channelCategories, which mirrors the list's adapter.
        listChannelCategories.setOnItemClickListener { _, _, position, _ ->
            channelCategories.getOrNull(position)?.let { SelectChannelCategoryAction(this, it, position).invoke() }
        }
        findViewById<View>(R.id.btnChannelPlayerSettings).setOnClickListener {
            ShowActionsDialog(this, getSharedPreferences("player", Context.MODE_PRIVATE)).invoke()
        }
    }

    private fun loadChannelCategories() {
        ioExecutor.execute {
            // Adult categories are filtered out unless the adult area is unlocked when the list
            // loads.
            val unlocked = AdultContentManager.isUnlocked(this)
            val categories = runCatching { repo.listLiveCategoriesFast() }.getOrDefault(emptyList())
                .filter { unlocked || !AdultContentManager.isAdultCategory(it) }
            ui.post {
                if (isFinishing || isDestroyed) return@post
                channelCategories = categories
                listChannelCategories.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, categories)
                // The previous category is selected again when it is still listed, else the first
                // one; an empty list selects nothing.
                val position = categories.indexOf(selectedChannelCategory).takeIf { it >= 0 } ?: 0
                categories.getOrNull(position)?.let { SelectChannelCategoryAction(this, it, position).invoke() }
            }
        }
    }

    fun showChannelList(category: String) {
        ioExecutor.execute {
            // Only the first 500 channels of the category are read.
            val channels = runCatching { repo.listLiveFastPaged(category, 0, 500) }.getOrDefault(emptyList())
            ui.post {
                // A result for a category that is no longer selected is dropped.
                if (isFinishing || isDestroyed || category != selectedChannelCategory) return@post
                val list = findViewById<ListView>(R.id.listChannels)
                list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, channels.map { it.nome })
                // The click captures this exact list, so the position matches the channel shown.
                list.setOnItemClickListener { _, _, position, _ -> openChannel(channels, position, category) }
            }
        }
    }

    private fun openChannel(channels: List<LiveItem>, index: Int, category: String) {
        // A position outside the list is ignored.
        val channel = channels.getOrNull(index) ?: return
        // The whole category's names, URLs and logos go along with the index, letting the player
        // move through the category.
        startActivity(
            Intent(this, PlayerActivityTv::class.java)
                .putExtra("url", channel.url)
                .putExtra("canal_nome", channel.nome)
                .putExtra("canal_logo", channel.logo)
                .putExtra("canal_epg", channel.epg)
                .putExtra("canal_stream_id", channel.resolvedStreamId())
                .putExtra("play_list_enabled", true)
                .putExtra("play_list_category", category)
                .putStringArrayListExtra("play_list_names", ArrayList(channels.map { it.nome }))
                .putStringArrayListExtra("play_list_urls", ArrayList(channels.map { it.url }))
                .putStringArrayListExtra("play_list_logos", ArrayList(channels.map { it.logo }))
                .putExtra("play_list_index", index)
        )
    }

    // ---- sports ----

    private fun setupSports() {
        val recycler = findViewById<RecyclerView>(R.id.rvSportsGames)
        val button = findViewById<TextView>(R.id.btnSportsOpenChannel)
        // Cards open through SportsGameOpenAction, while the button below plays whichever game is
        // active.
        sportsAdapter = SportsCardsAdapter(SportsGameOpenAction(this))
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recycler.adapter = sportsAdapter
        recycler.addOnChildAttachStateChangeListener(SportsCardAttachListener(recycler, button))
        button.setOnClickListener { OpenSportsChannelAction(activeSportsItem, this).invoke() }
    }

    /** Today's games from the home cards cache (FootballCardsCacheSync), live ones first. */
    private fun showSportsHub() {
        // Sports reuses the hub panel, hiding the catalogue scroll and the all button and showing
        // the sports part.
        currentSection = Section.SPORTS
        showPanel(catalogHub)
        findViewById<TextView>(R.id.txtCatalogHubTitle).text = sectionTitle(Section.SPORTS)
        findViewById<View>(R.id.catalogHubScroll).visibility = View.GONE
        findViewById<View>(R.id.btnCatalogHubAll).visibility = View.GONE
        val hub = findViewById<LinearLayout>(R.id.sportsHub)
        hub.visibility = View.VISIBLE
        val button = findViewById<TextView>(R.id.btnSportsOpenChannel)
        ioExecutor.execute {
            // A failing refresh gives "", which parses to no games.
            val json = runCatching { FootballCardsCacheSync.refreshHomeCardsIfDue(this, repo) }.getOrNull().orEmpty()
            val games = parseSportsGames(json)
                .sortedWith(SportsGameThenByComparator(compareBy { if (it.status.contains("vivo", true)) 0 else 1 }, this))
            ui.post {
                // Dropped if the user left sports before the load finished.
                if (isFinishing || isDestroyed || currentSection != Section.SPORTS) return@post
                // The first game is active until a card takes focus.
                activeSportsItem.element = games.firstOrNull()
                sportsAdapter.setItems(games)
                // The button takes focus first; the posted runnable then tries to move focus to
                // the first card once the recycler has laid one out.
                button.requestFocus()
                pendingSportsFocusDown.element = games.isNotEmpty()
                val recycler = findViewById<RecyclerView>(R.id.rvSportsGames)
                // A fresh IntRef is made for each load, so every run starts from zero.
                recycler.post(SportsFocusRetryRunnable(pendingSportsFocusDown, this, Ref.IntRef(), button, recycler, hub))
            }
        }
    }

    private fun parseSportsGames(json: String): List<SportGameItem> = runCatching {
        // The cache holds {"jogos": [...]} (FootballCardsCacheSync); a bare array is read too.
        val raw = json.trim().ifBlank { "[]" }
        // An array is read as it is, an object through its "jogos" array, and anything else as no
        // games; malformed JSON gives an empty list through runCatching.
        val array = if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw).optJSONArray("jogos") ?: JSONArray()
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { o ->
            fun text(vararg keys: String) = keys.map { o.optString(it).trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
            val channels = o.optJSONArray("canais")
            // A "canais" array supplies names and images, with "img" preferred over "imgUrl";
            // otherwise the "canal" text is split on commas, so "A, B" gives two channels without
            // images.
            val canais = if (channels != null) {
                (0 until channels.length()).mapNotNull { channels.optJSONObject(it) }
                    .map { SportChannel(it.optString("nome"), it.optString("img").ifBlank { it.optString("imgUrl") }) }
            } else {
                text("canal").split(",").map { it.trim() }.filter { it.isNotBlank() }.map { SportChannel(it, "") }
            }
            SportGameItem(
                competicao = text("liga", "competicao"),
                horario = text("hora", "horario"),
                dataJogo = text("data", "data_jogo"),
                status = text("status"),
                time1 = text("time_casa", "time1"),
                time2 = text("time_fora", "time2"),
                imgTime1Url = text("escudo_casa", "img_time1_url"),
                imgTime2Url = text("escudo_fora", "img_time2_url"),
                imgCompeticaoUrl = text("img_competicao_url", "logo_liga"),
                canais = canais,
                placarTime1 = text("placar_casa", "placar_time1"),
                placarTime2 = text("placar_fora", "placar_time2"),
                rotaOrigem = text("rota_origem")
            )
        // The cache also keeps tomorrow's games ("amanha"); the section shows the live and today's ones.
        }.filter { (it.time1.isNotBlank() || it.time2.isNotBlank()) && it.rotaOrigem != "amanha" }
    }.getOrDefault(emptyList())

    /** Minutes of the day of the game's start ("HH:mm"); games without a time go last. */
    fun horarioOrdenacaoPremium4(game: SportGameItem): Int {
        // The first H:mm or HH:mm found anywhere in the text: "21:45" gives 1305 and "Hoje 9:05"
        // gives 545. No match gives Int.MAX_VALUE so that game sorts last.
        val match = Regex("""(\d{1,2}):(\d{2})""").find(game.horario) ?: return Int.MAX_VALUE
        return match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt()
    }

    /** Plays the game's first channel that the catalogue holds, else says so. */
    fun abrirPlayerDoJogoPremium4(game: SportGameItem) {
        ioExecutor.execute {
            // Channels are tried in order, using an attached live item first, then an exact name
            // match, then a name-like match; a found channel with a blank URL counts as none.
            val channel = game.canais.firstNotNullOfOrNull { canal ->
                canal.liveItem ?: runCatching {
                    repo.getLiveChannelByName(canal.nome) ?: repo.findLiveChannelByNameLike(canal.nome)
                }.getOrNull()
            }?.takeIf { it.url.isNotBlank() }
            ui.post {
                if (isFinishing || isDestroyed) return@post
                if (channel == null) {
                    Toast.makeText(this, "Canal do jogo não encontrado", Toast.LENGTH_SHORT).show()
                    return@post
                }
                // A single channel without a play list, marked as opened from games.
                startActivity(
                    Intent(this, PlayerActivityTv::class.java)
                        .putExtra("play_list_enabled", false)
                        .putExtra("url", channel.url)
                        .putExtra("canal_nome", channel.nome)
                        .putExtra("canal_logo", channel.logo)
                        .putExtra("opened_from_games", true)
                )
            }
        }
    }

    fun abrirTelaEsportesPremium4() {
        startActivity(Intent(this, ClassificacaoActivity::class.java))
    }

    /**
     * Holds the current games list; setItems replaces the whole list and redraws.
     */
    private class SportsCardsAdapter(private val onOpen: (SportGameItem) -> Unit) : RecyclerView.Adapter<SportsCardsAdapter.VH>() {
        private val games = ArrayList<SportGameItem>()

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val league: TextView = view.findViewById(R.id.txtSportsCardLeague)
            val teams: TextView = view.findViewById(R.id.txtSportsCardTeams)
            val time: TextView = view.findViewById(R.id.txtSportsCardTime)
        }

        fun setItems(items: List<SportGameItem>) {
            games.clear()
            games.addAll(items)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_premium4_sports_card, parent, false))

        override fun getItemCount() = games.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val game = games[position]
            // The game is stored as the view's tag because configureSportsGameCard reads it from
            // there.
            holder.itemView.tag = game
            holder.league.text = game.competicao
            // A blank home score shows just " x " between the teams; otherwise both scores appear,
            // as in "Team A 2 x 1 Team B".
            val score = if (game.placarTime1.isNotBlank()) " ${game.placarTime1} x ${game.placarTime2} " else " x "
            holder.teams.text = game.time1 + score + game.time2
            holder.time.text = listOf(game.horario, game.status).filter { it.isNotBlank() }.joinToString(" • ")
            holder.itemView.setOnClickListener { onOpen(game) }
        }
    }

    // ---- games hub ----

    /** The games hub of the header and the home card: catalogue, online rooms, community, ROM upload. */
    private fun showGamesHub() {
        // The dialog is built in code, and each button's action receives it.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = ModalUi.dp(this@VxCorePanelActivity, 20)
            setPadding(pad, pad, pad, pad)
            background = ModalUi.panelBackground(this@VxCorePanelActivity)
        }
        content.addView(TextView(this).apply {
            text = "Jogos Retro"
            setTextColor(Color.WHITE)
            textSize = 19f
        })
        ModalUi.addButton(content, this, "Catálogo de jogos", GamesHubCatalogAction(dialog, this)).id = R.id.btnGamesHubCatalog
        ModalUi.addButton(content, this, "Salas online", GamesHubOnlineAction(dialog, this)).id = R.id.btnGamesHubOnline
        ModalUi.addButton(content, this, "Comunidade", GamesHubCommunityAction(dialog, this)).id = R.id.btnGamesHubCommunity
        ModalUi.addButton(content, this, "Enviar ROM", GamesHubUploadAction(dialog, this)).id = R.id.btnGamesHubUpload
        dialog.setContentView(content)
        dialog.show()
    }

    companion object {
        /**
         * Both the request size and the full-page threshold: a page with fewer source rows ends
         * paging.
         */
        private const val PAGE_SIZE = 24
        /** Hub cards rotate once a day (CatalogHubRotationRunnable posts itself again with the same delay). */
        private const val HUB_ROTATION_MS = 86_400_000L
        /**
         * The sections whose grid uses seriesAdapter.
         */
        private val SERIES_GRIDS = setOf(Section.SERIES, Section.ANIME, Section.NOVELAS)

        /** Checks the typed PIN: the right one unlocks the adult area and runs [onAllowed]; a wrong one keeps it locked. */
        @JvmStatic
        fun `showPremium4AdultPinDialog$validate`(
            input: EditText,
            activity: VxCorePanelActivity,
            errorText: TextView,
            tipo: String,
            category: String,
            dialog: Dialog,
            onAllowed: () -> Unit
        ) {
            // The PIN is trimmed, and an empty one is never passed to unlock.
            val pin = input.text.toString().trim()
            if (pin.isNotEmpty() && AdultContentManager.unlock(activity, pin)) {
                dialog.dismiss()
                onAllowed()
            } else {
                errorText.text = "PIN incorreto"
                errorText.visibility = View.VISIBLE
                // A wrong PIN clears the field and leaves the dialog open for another try.
                input.setText("")
            }
        }

        /** A sports card: its focus makes it the game the open-channel button plays. */
        @JvmStatic
        fun configureSportsGameCard(recycler: RecyclerView, btnOpenChannel: TextView, view: View) {
            // Views without a game tag are left unconfigured.
            val game = view.tag as? SportGameItem ?: return
            view.isFocusable = true
            // Pressing down from any card goes to the open-channel button.
            view.nextFocusDownId = btnOpenChannel.id
            view.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) return@setOnFocusChangeListener
                (recycler.context as? VxCorePanelActivity)?.activeSportsItem?.element = game
                // The button names the game's first channel, or falls back to a generic label when
                // it has none.
                btnOpenChannel.text = "Assistir " + (game.canais.firstOrNull()?.nome ?: "jogo")
            }
        }

        /** Moves the focus to the first sports card when the hub shows one; true once done. */
        @JvmStatic
        fun focusFirstSportsGameCardRequestNow(
            recycler: RecyclerView,
            hub: LinearLayout,
            pendingSportsFocusDown: Ref.BooleanRef,
            btnOpenChannel: TextView
        ): Boolean {
            // Returns false while the hub is hidden, before any card is laid out, or when the card
            // refuses focus, so the caller can try again later.
            if (hub.visibility != View.VISIBLE) return false
            val first = recycler.getChildAt(0) ?: return false
            if (!first.requestFocus()) return false
            // On success the pending flag clears, and up from the button leads back to the focused
            // card.
            pendingSportsFocusDown.element = false
            btnOpenChannel.nextFocusUpId = first.id
            return true
        }
    }
}
