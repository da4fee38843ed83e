/*
 * Drives the home panel activity under Robolectric against a local panel server that is started
 * before each test and stopped after it. It checks the shelves, section grids, catalogue hub,
 * adult PIN gate, header navigation, expiry display, games hub and catalogue paging. Each test
 * first stores a login through the shared AppDriver, and usually the catalogue too, then opens
 * VxCorePanelActivity with intent extras and waits on conditions with until or settle before it
 * asserts. Small helpers read view text, adapter counts and grid titles by id, so assertions can
 * compare what the screen shows with rows read from the server's tables.
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** The home panel (VxCorePanelActivity) against the local panel, Xtream server, TMDB and sports stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Built again in start() for every test, so no test sees another's server; it must be up
     * before any test reads baseUrl() or table().
     */
    private lateinit var server: StubServer
    /**
     * One driver per test instance; the app context comes from it, and so does the activity under
     * test, through current.
     */
    private val driver = AppDriver()
    private val app = driver.app

    @Before
    fun start() {
        server = startPanelStub()
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Starts the home activity with the given extras and waits for it to settle before returning
     * it. Boolean values go in as boolean extras and everything else as its string form, so
     * ("start_section" to "movies", "open_catalog_grid" to true) puts one String extra and one
     * Boolean extra.
     */
    private fun open(vararg extras: Pair<String, Any>): VxCorePanelActivity {
        val intent = Intent(app, VxCorePanelActivity::class.java)
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        driver.start(intent).settle()
        return home()
    }

    /**
     * Casts the driver's current activity, so it fails at once when another activity is in front
     * instead of asserting on the wrong screen.
     */
    private fun home() = driver.current as VxCorePanelActivity

    private fun VxCorePanelActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Counts the items of a RecyclerView's adapter and treats a view with no adapter yet as an
     * empty shelf (0), so wait conditions can poll it before data arrives.
     */
    private fun VxCorePanelActivity.shelf(id: Int) = findViewById<RecyclerView>(id).adapter?.itemCount ?: 0
    private fun VxCorePanelActivity.grid() = findViewById<GridView>(R.id.gridCatalog)
    private fun VxCorePanelActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Maps each grid cell to its display name whatever adapter the section uses: plain movie and
     * series items, or the kids adapter's wrapped ones; any other item falls back to toString().
     */
    private fun gridTitles(screen: VxCorePanelActivity): List<String> {
        val adapter = screen.grid().adapter
        return (0 until adapter.count).map {
            when (val item = adapter.getItem(it)) {
                is MovieItem -> item.nome
                is SeriesItem -> item.nome
                is KidsContentAdapter.Item.Movie -> item.item.nome
                is KidsContentAdapter.Item.Series -> item.item.nome
                else -> item.toString()
            }
        }
    }

    /**
     * Flattens a view tree depth-first, root before children, so dialog widgets without ids can
     * still be found by their text.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Rows of the server's movies table, leaving out those whose genre is Adulto unless the caller
     * passes its own filter; this is what the non-adult grid is expected to hold.
     */
    private fun movies(filter: (Map<String, String>) -> Boolean = { it["genre"] != "Adulto" }) = server.table("movies").filter(filter)

    /**
     * Clicks the category whose adapter item equals label exactly (first() throws if none does),
     * then waits for 600 ms of quiet so the grid is read only after it reloads.
     */
    private fun chooseCategory(screen: VxCorePanelActivity, label: String) {
        val list = screen.listCatalogCategories
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        list.performItemClick(null, position, position.toLong())
        driver.settle(quietMs = 600)
    }

    @Test
    fun fromTheStartHomeShowsShelvesFromTheCatalogueTheTop10AndTmdb() {
        driver.loggedInWithCatalogue(server)
        val resumed = movies().first { it["name"] == "Alvo Duplo" }
        // Two continue-watching movies are saved before launch, which is why the continue shelf
        // later counts 2; the first resumes at 600000 of 5880000 ms.
        IPTVRepo(app).saveContinueWatchingMovie(
            MovieItem("Alvo Duplo", "", "${server.baseUrl()}/movie/teste/teste123/1002.mp4", "Filmes - Ação", "1002", continuePosition = 600_000, continueDuration = 5_880_000)
        )
        // A plain title holding an adult word inside another word ("hot" in Hotel) is no adult title.
        IPTVRepo(app).saveContinueWatchingMovie(MovieItem("Hotel Atlântico", "", "u", "Filmes - Drama", "1099", continuePosition = 5, continueDuration = 10))
        // Launches from the app's entry point and waits up to 60 s until the home is in front with
        // the hero overview filled and the trending shelf loaded, because both arrive
        // asynchronously.
        driver.launch().until(60_000) {
            val screen = it.current as? VxCorePanelActivity
            screen != null && screen.text(R.id.txtHeroOverview).isNotBlank() && screen.shelf(R.id.rvHomeTrending) > 0
        }
        val screen = home()
        // Newest titles first; the hero is the newest movie, completed by TMDB (its plot and genre).
        val newest = movies().maxBy { it["stream_id"]!!.toInt() }
        assertEquals(newest["name"], screen.text(R.id.txtHeroTitle))
        assertEquals(newest["plot"], screen.text(R.id.txtHeroOverview))
        assertTrue(screen.text(R.id.txtHeroMeta).contains(newest["year"]!!))
        // The expected shelf sizes follow from the server's data: both saved movies, ten top
        // movies, seven top series and twelve recent titles.
        assertEquals(2, screen.shelf(R.id.rvHomeContinue))
        assertEquals(10, screen.shelf(R.id.rvHomeTop10Movies))
        assertEquals(7, screen.shelf(R.id.rvHomeTop10Series))
        assertEquals(12, screen.shelf(R.id.rvHomeRecent))
        // The top 10 starts with the best rated title.
        val best = movies().maxBy { it["rating"]!!.toDouble() }["name"]
        // Waits for the best rated title's text before checking all texts, because the top-10
        // shelf can bind after the other shelves.
        driver.until { it.texts().contains(best) }
        assertTrue(driver.texts().containsAll(listOf(resumed["name"], best, "Hotel Atlântico")))
    }

    @Test
    fun sportsAndPanelCardsOnTheHome() {
        driver.loggedInWithCatalogue(server)
        val screen = open()
        // Waits until the stored sports API URL points at the local server and the emuladores card
        // is visible, both taken from the panel's configuration.
        driver.until { AppGeneralConfig.sportsApiUrl(app).startsWith(server.baseUrl()) && screen.visible(R.id.emuladoresCard) }
        // The panel's emuladores_config shows the retro card and the header's games entry.
        assertTrue(screen.visible(R.id.emuladoresCard))

        // With the remote, as on the TV: BACK closes the update offer; from the header's logo DOWN
        // reaches the tabs, the hero, then the cards row under it (Filmes); two RIGHTs Futebol.
        driver.send("BACK").send("DOWN").send("DOWN")
        // Focus is read from the window's decor view, so this checks real DPAD movement rather
        // than a direct click.
        assertEquals(R.id.heroBanner, screen.window.decorView.findFocus()?.id)
        driver.send("DOWN").send("RIGHT").send("RIGHT")
        assertEquals(R.id.cardHomeSports, screen.window.decorView.findFocus()?.id)
        driver.send("ENTER")
        // ENTER on the sports card switches the home to the SPORTS section and loads its games
        // list.
        driver.until { screen.shelf(R.id.rvSportsGames) > 0 }
        assertEquals(VxCorePanelActivity.Section.SPORTS, screen.currentSection)
        // Reads the SportGameItem each row holds as its tag; a row without a bound view gives
        // null, so only the first one is dereferenced with !!.
        val games = (0 until screen.shelf(R.id.rvSportsGames)).map {
            screen.findViewById<RecyclerView>(R.id.rvSportsGames).findViewHolderForAdapterPosition(it)?.itemView?.tag as? SportGameItem
        }
        // The live and today's games of the cards cache: its two of tomorrow stay out.
        assertEquals(10, screen.shelf(R.id.rvSportsGames))
        val first = games.first()!!
        // Live games first, then by start time.
        assertTrue(first.status.contains("vivo", ignoreCase = true))
        // The leading run of live games must already be in the order given by
        // horarioOrdenacaoPremium4, the screen's own start-time sort key.
        val live = games.filterNotNull().takeWhile { it.status.contains("vivo", true) }
        assertEquals(live.sortedBy { screen.horarioOrdenacaoPremium4(it) }, live)

        // Opening the channel starts the TV player with the first game's first channel name and a
        // live URL built from the stored login.
        screen.findViewById<View>(R.id.btnSportsOpenChannel).performClick()
        driver.until { it.current is PlayerActivityTv }
        val player = driver.current!!.intent
        assertEquals(first.canais.first().nome, player.getStringExtra("canal_nome"))
        assertTrue(player.getStringExtra("url")!!.startsWith("${server.baseUrl()}/live/teste/teste123/"))
    }

    @Test
    fun eachSectionShowsItsGridPagesOnAndOpensDetailsOrThePlayer() {
        driver.loggedInWithCatalogue(server)
        // start_section picks the section and open_catalog_grid skips the hub, so the grid opens
        // at once with its first page of 24 cells.
        val screen = open("start_section" to "movies", "open_catalog_grid" to true)
        driver.until { screen.grid().adapter.count > 0 }
        assertTrue(screen.visible(R.id.contentPanel))
        assertEquals(24, screen.grid().adapter.count)
        // Choosing the last cells reads the next page (the rest of the 28 titles).
        screen.grid().onItemSelectedListener!!.onItemSelected(screen.grid(), null, 23, 23)
        driver.until { screen.grid().adapter.count == 28 }
        assertEquals(movies().map { it["name"]!! }.sorted(), gridTitles(screen).sorted())

        chooseCategory(screen, "Filmes - Comédia")
        assertEquals("Categoria: Filmes - Comédia", screen.text(R.id.btnCatalogCategory))
        // The rows with category_id 11 are the expected content of that category, compared without
        // regard to order.
        assertEquals(movies { it["category_id"] == "11" }.map { it["name"]!! }.sorted(), gridTitles(screen).sorted())
        // Clicking a movie cell starts MovieDetailsActivity instead of playing it, and the url
        // extra must end with that title's ext from the table.
        screen.grid().performItemClick(null, 0, 0)
        val details = shadowOf(screen).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, details.component?.className)
        assertEquals(gridTitles(screen)[0], details.getStringExtra("title"))
        assertTrue(details.getStringExtra("url")!!.endsWith(".${movies().first { it["name"] == gridTitles(screen)[0] }["ext"]}"))

        // Each of these sections must list exactly the named titles; the anime and novelas titles
        // are also among the seven of the series grid.
        for ((section, names) in listOf(
            "series" to listOf("Hospital Central", "A Fazenda dos Ventos", "Turma do Parquinho", "Bichos Desenhos", "Heróis da Academia Anime", "Amor de Verão Novela", "Segredos de Família Novela"),
            "anime" to listOf("Heróis da Academia Anime"),
            "novelas" to listOf("Amor de Verão Novela", "Segredos de Família Novela")
        )) {
            val other = open("start_section" to section, "open_catalog_grid" to true)
            driver.until { other.grid().adapter.count > 0 }
            assertEquals(names.sorted(), gridTitles(other).sorted())
        }
        // The kids grid mixes movies and series, so only containment is checked; clicking a series
        // opens its details with series_id 2004.
        val kids = open("start_section" to "kids", "open_catalog_grid" to true)
        driver.until { kids.grid().adapter.count > 0 }
        assertTrue(gridTitles(kids).containsAll(listOf("Turma do Parquinho", "Bichos Desenhos")))
        kids.grid().performItemClick(null, gridTitles(kids).indexOf("Bichos Desenhos"), 0)
        val series = shadowOf(kids).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, series.component?.className)
        assertEquals("2004", series.getStringExtra("series_id"))
    }

    @Test
    fun catalogueHubOpensRotatesAndLeadsToItsGrid() {
        driver.loggedInWithCatalogue(server)
        IPTVRepo(app).saveContinueWatchingMovie(MovieItem("Fuga do Porto", "", "u", "Filmes - Ação", "1003", continuePosition = 5, continueDuration = 10))
        // Without open_catalog_grid the movies section opens the catalogue hub first; waiting for
        // at least 13 cards lets the hub finish building.
        val screen = open("start_section" to "movies")
        val cards = screen.findViewById<android.widget.LinearLayout>(R.id.catalogHubCards)
        driver.until { cards.childCount >= 13 }
        assertTrue(screen.catalogHubVisible)
        fun subtitle(index: Int) = cards.getChildAt(index).findViewById<TextView>(R.id.txtHubCardSubtitle).text.toString()
        val before = subtitle(0)
        val rotationNext = subtitle(4) // card 0 rotates among cards 0, 4 and 8
        // Card 3 is the continue-watching card, and its subtitle is the title saved just before.
        assertEquals("Fuga do Porto", subtitle(3))

        // A day later card 0 shows the next title of its rotation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1))
        assertEquals(rotationNext, subtitle(0))
        // After one day of looper time the stored rotation index for the first MOVIES card is 1.
        assertEquals(1, screen.catalogHubRotationIndexes["MOVIES_0"])
        assertFalse(before == subtitle(0))

        // Clicking the continue card opens the grid on the Continuar assistindo category holding
        // only the saved title.
        cards.getChildAt(3).performClick()
        driver.until { screen.grid().adapter.count > 0 }
        assertEquals("Categoria: Continuar assistindo", screen.text(R.id.btnCatalogCategory))
        assertEquals(listOf("Fuga do Porto"), gridTitles(screen))
        // Resuming a title plays it straight away.
        screen.grid().performItemClick(null, 0, 0)
        assertEquals(PlayerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)

        screen.onBackPressed()
        assertTrue(screen.catalogHubVisible)
        screen.findViewById<View>(R.id.btnCatalogHubAll).performClick()
        driver.until { screen.grid().adapter.count == 24 }
        assertEquals("Categoria: Todos", screen.text(R.id.btnCatalogCategory))
    }

    @Test
    fun adultCatalogueAsksThePinAndAWrongOneKeepsItHidden() {
        driver.loggedInWithCatalogue(server)
        val screen = open("start_section" to "movies", "open_catalog_grid" to true)
        driver.until { screen.grid().adapter.count > 0 }
        // The default grid keeps adult titles out before any PIN is given.
        assertFalse(gridTitles(screen).any { it.contains("Adulto") })

        // Choosing the adult category does not switch the grid; it shows the PIN dialog first.
        chooseCategory(screen, "Adultos +18")
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.edtAdultPin).setText("1234")
        dialog.findViewById<View>(R.id.btnAdultPinConfirm).performClick()
        driver.settle(quietMs = 600)
        // A wrong PIN keeps the dialog open with its error text and leaves both the screen's adult
        // mode and the stored unlock off.
        assertTrue(dialog.isShowing)
        assertEquals("PIN incorreto", dialog.findViewById<TextView>(R.id.txtAdultPinError).text.toString())
        assertFalse(screen.adultCatalogMode)
        assertFalse(AdultContentManager.isUnlocked(app))
        assertFalse(gridTitles(screen).any { it.contains("Adulto") })

        // The right PIN is read from AdultContentManager, so the test follows whatever PIN the app
        // holds; the grid then lists only the two adult titles.
        dialog.findViewById<EditText>(R.id.edtAdultPin).setText(AdultContentManager.pin(app))
        dialog.findViewById<View>(R.id.btnAdultPinConfirm).performClick()
        driver.until { gridTitles(screen).any { it.contains("Adulto") } }
        assertFalse(dialog.isShowing)
        assertTrue(screen.adultCatalogMode)
        assertEquals(listOf("Filme Adulto XXX 1", "Filme Adulto XXX 2"), gridTitles(screen))
    }

    @Test
    fun headerReachesEverySectionAndScreen() {
        driver.loggedInWithCatalogue(server)
        val screen = open()
        assertTrue(screen.visible(R.id.homePanel))
        assertNotNull(screen.findViewById<android.widget.ImageView>(R.id.premium4HeaderLogo).drawable)

        // Each header button is expected to open its section, and the explore button leads back to
        // HOME.
        val sections = mapOf(
            R.id.premium4BtnChannels to VxCorePanelActivity.Section.CHANNELS,
            R.id.premium4BtnMovies to VxCorePanelActivity.Section.MOVIES,
            R.id.premium4BtnSeries to VxCorePanelActivity.Section.SERIES,
            R.id.premium4BtnKids to VxCorePanelActivity.Section.KIDS,
            R.id.premium4BtnAnime to VxCorePanelActivity.Section.ANIME,
            R.id.premium4BtnNovelas to VxCorePanelActivity.Section.NOVELAS,
            R.id.premium4BtnExplore to VxCorePanelActivity.Section.HOME
        )
        for ((button, section) in sections) {
            val from = home()
            from.findViewById<View>(button).performClick()
            // Waits on instance identity, because each button in this map brings up a new home
            // activity.
            driver.until { home() !== from }
            assertEquals(section, home().currentSection)
        }
        home().findViewById<View>(R.id.premium4BtnChannels).performClick()
        // The channels list fills asynchronously, and the category selected at first must be the
        // first item of the category list.
        driver.until { home().findViewById<ListView>(R.id.listChannels).adapter?.count ?: 0 > 0 }
        val channels = home().findViewById<ListView>(R.id.listChannels)
        val firstCategory = home().selectedChannelCategory
        assertEquals(firstCategory, home().listChannelCategories.adapter.getItem(0))
        channels.performItemClick(null, 0, 0)
        val player = shadowOf(home()).nextStartedActivity
        assertEquals(PlayerActivityTv::class.java.name, player.component?.className)
        assertEquals(channels.adapter.getItem(0), player.getStringExtra("canal_nome"))
        // "Só player": the channel quality badge toggle is stored where the channel list reads it.
        home().findViewById<View>(R.id.btnChannelPlayerSettings).performClick()
        val toggle = views(ShadowDialog.getLatestDialog().window!!.decorView)
            .filterIsInstance<TextView>().first { it.text.startsWith("Mostrar qualidade") }
        toggle.performClick()
        assertEquals("Mostrar qualidade do canal: Desligado", toggle.text.toString())
        assertFalse(app.getSharedPreferences("player", Context.MODE_PRIVATE).getBoolean("show_channel_quality", true))
        ShadowDialog.getLatestDialog().dismiss()

        // These buttons leave the home for other activities, so each is checked through the next
        // started intent without waiting.
        for ((button, target) in listOf(
            R.id.premium4BtnSports to ClassificacaoActivity::class.java,
            R.id.btnPremium4Search to GoogleTvSearchActivity::class.java,
            R.id.premium4BtnSettings to GoogleTvSettingsActivity::class.java,
            R.id.navCanais to LiveActivity::class.java
        )) {
            val from = home()
            from.findViewById<View>(button).performClick()
            assertEquals(target.name, shadowOf(from).nextStartedActivity.component?.className)
        }

        // Back from an inner screen (SafeBackNavigator) reopens the grid of its section and category.
        SafeBackNavigator.openHome(home(), "series", "Séries - Drama", 1, clearCurrent = false)
        driver.settle()
        driver.until { home().grid().adapter?.count ?: 0 > 0 }
        assertTrue(home().visible(R.id.contentPanel))
        assertEquals("Categoria: Séries - Drama", home().text(R.id.btnCatalogCategory))
        // The grid must show the category's two titles in exactly this order.
        assertEquals(listOf("A Fazenda dos Ventos", "Hospital Central"), gridTitles(home()))
    }

    @Test
    fun theHeaderShowsTheExpiryDateDayFirst() {
        // Only a session is stored here, no catalogue; each pass overwrites it with a new
        // expiration text.
        loggedIn(server)
        // As the panel sends it (and the home's check stores it), and a short day-first date.
        for ((stored, shown) in listOf("2027-01-16 02:06:35" to "16/01/2027", "5-3-27" to "05/03/2027")) {
            AuthSessionManager.saveSession(app, server.baseUrl(), "teste", "teste123", expirationText = stored)
            // A short date such as 5-3-27 is read day first with a two-digit year, giving
            // 05/03/2027.
            assertEquals(shown, open().text(R.id.premium4HeaderExpiry))
        }
    }

    @Test
    fun gamesHubOpensTheRetroAndNetplayScreens() {
        loggedIn(server)
        val screen = open()
        // Each hub button is paired with its target activity and the expected community_only and
        // show_upload_rom extras; the catalogue button goes to TFA17 with both false.
        val expected = listOf(
            R.id.btnGamesHubCatalog to Triple(TFA17::class.java, false, false),
            R.id.btnGamesHubOnline to Triple(NetplayRoomsActivity::class.java, false, false),
            R.id.btnGamesHubCommunity to Triple(NetplayRoomsActivity::class.java, true, false),
            R.id.btnGamesHubUpload to Triple(NetplayRoomsActivity::class.java, true, true)
        )
        for ((button, target) in expected) {
            // The hub dialog is opened again on every pass, because each choice closes it.
            screen.findViewById<View>(R.id.premium4BtnGames).performClick()
            val hub = ShadowDialog.getLatestDialog()
            hub.findViewById<View>(button).performClick()
            assertFalse(hub.isShowing)
            val intent = shadowOf(screen).nextStartedActivity
            assertEquals(target.first.name, intent.component?.className)
            assertEquals(target.second, intent.getBooleanExtra("community_only", false))
            assertEquals(target.third, intent.getBooleanExtra("show_upload_rom", false))
        }
    }

    @Test
    fun pagesDropWhenStaleSkipSeenTitlesAndReadOnAfterAPageOfRepeats() {
        driver.loggedInWithCatalogue(server)
        val screen = open("start_section" to "movies", "open_catalog_grid" to true)
        driver.until { screen.grid().adapter.count == 24 }
        // A standalone paging state at generation 5, so only pages tagged with generation 5 count
        // as part of the current load.
        val state = VxCorePanelActivity.PremiumCatalogPagingState().apply { generation = 5 }
        val shown = (0 until 24).map { screen.grid().adapter.getItem(it) as MovieItem }

        // A page of an older load (generation) or of the other adult mode is dropped.
        MoviePageApplier(screen, state, 4, false, VxCorePanelActivity.PremiumCatalogPage(shown.take(3), 3, true), 24, 24).invoke()
        MoviePageApplier(screen, state, 5, true, VxCorePanelActivity.PremiumCatalogPage(shown.take(3), 3, true), 24, 24).invoke()
        // Neither dropped page, the one of generation 4 nor the one with adult mode true, moved
        // the offset from 0.
        assertEquals(0, state.nextOffset)

        // Titles already shown are skipped and the offset moves by what was read; a page of repeats
        // reads the next page of the grid (the last 4 titles).
        state.seenKeys += shown.map(screen::movieCatalogKey)
        state.loading = true
        // Once all 24 titles of the page are already seen, loading is cleared, nextOffset ends at
        // 48 and hasMore stays true; the next read then adds the last 4 titles, giving 28 cells.
        MoviePageApplier(screen, state, 5, false, VxCorePanelActivity.PremiumCatalogPage(shown, 24, true), 24, 24).invoke()
        assertFalse(state.loading)
        assertEquals(48, state.nextOffset)
        assertTrue(state.hasMore)
        driver.until { screen.grid().adapter.count == 28 }
        assertEquals(28, screen.grid().adapter.count)
    }
}
