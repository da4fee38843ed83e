/*
 * Drives the movie and series screens against the stub panel's Xtream catalogue. Before each test
 * the stub is started and AppDriver.loggedInWithCatalogue prepares a logged-in app. Screens are
 * then reached either from the home launch or directly by intent through open. Expected lists come
 * from the stub's own tables through table, so assertions follow the data, while grid contents are
 * read back from the adapter through titles. Waits use driver.until for a condition or settle for
 * a quiet period. Player and details launches are checked through the next started activity's
 * intent and its extras.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Movies, series, their details, search, streaming services and continue watching against the local Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class VodTest {
    /**
     * Set in start before each test and stopped in stop, so each test reads a fresh catalogue.
     */
    private lateinit var server: StubServer
    private val driver = AppDriver()
    /**
     * Taken from the driver at construction, so it is the same application the driver runs the
     * screens in.
     */
    private val app = driver.app

    @Before
    fun start() {
        server = startPanelStub()
        driver.loggedInWithCatalogue(server)
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Every extra is put as a String, so ids such as movie_id reach the screen as text. The
     * launcher test instead puts movie_id as an Int.
     */
    private fun open(cls: Class<out Activity>, vararg extras: Pair<String, String>): Activity {
        val intent = Intent(app, cls)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        // Waits for 600 ms with nothing pending before reading current, since screens load their
        // data after onCreate.
        driver.start(intent).settle(quietMs = 600)
        // Returns whatever activity is current after settling, which need not be cls if the opened
        // screen moved on to another.
        return driver.current!!
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.grid() = findViewById<GridView>(R.id.gridVod)
    /**
     * Turns each adapter item into its name. MovieItem and SeriesItem give nome; any other item
     * falls back to toString().
     */
    private fun titles(grid: GridView) = (0 until grid.adapter.count).map {
        when (val item = grid.adapter.getItem(it)) {
            is MovieItem -> item.nome
            is SeriesItem -> item.nome
            else -> item.toString()
        }
    }
    /**
     * Returns the names of the stub rows that pass the filter; the !! throws if a matching row has
     * no name.
     */
    private fun table(name: String, filter: (Map<String, String>) -> Boolean) = server.table(name).filter(filter).map { it["name"]!! }

    /**
     * Picks the first category row whose item equals label, and throws NoSuchElementException if
     * there is none.
     */
    private fun chooseCategory(screen: Activity, label: String) {
        val list = screen.findViewById<ListView>(R.id.listVodCategories)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        list.performItemClick(null, position, position.toLong())
        // The click loads the grid asynchronously, so the wait holds until it has at least one
        // item.
        driver.until { screen.grid().adapter.count > 0 }
    }

    /** Clicks a poster of the grid and follows to the screen it opens. */
    private fun openPoster(screen: Activity, name: String): Activity {
        // The poster's position is its index among the grid's current titles, which is what
        // performItemClick needs.
        val index = titles(screen.grid()).indexOf(name)
        screen.grid().performItemClick(null, index, index.toLong())
        driver.settle(quietMs = 600)
        return driver.current!!
    }

    @Test
    fun fromTheStartMoviesAndSeriesListByCategory() {
        // A longer 60 s limit, since this run goes through the whole start before reaching home.
        driver.launch().until(60_000) { it.current is VxCorePanelActivity }
        driver.current!!.findViewById<View>(R.id.navFilmes).performClick()
        driver.until { it.current is MoviesActivity && it.current!!.grid().adapter.count > 0 }
        val movies = driver.current!!
        assertEquals("Todos", movies.text(R.id.txtVodCategory))
        assertEquals(24, movies.grid().adapter.count)
        chooseCategory(movies, "Filmes - Comédia")
        // The grid order is compared with the sorted table names, so the category is expected to
        // be listed alphabetically.
        assertEquals(table("movies") { it["category_id"] == "11" }.sorted(), titles(movies.grid()))

        movies.findViewById<View>(R.id.navSeries).performClick()
        driver.until { it.current is SeriesActivity && it.current!!.grid().adapter.count > 0 }
        val series = driver.current!!
        chooseCategory(series, "Séries - Drama")
        assertEquals(table("series") { it["category_id"] == "20" }.sorted(), titles(series.grid()))

        // The row's "Início" goes back home.
        series.findViewById<View>(R.id.navInicio).performClick()
        driver.until { it.current is VxCorePanelActivity }
        assertTrue(driver.current is VxCorePanelActivity)
    }

    @Test
    fun movieDetailsShowTheServersDataAndPlay() {
        val movies = open(MoviesActivity::class.java)
        chooseCategory(movies, "Filmes - Ação")
        val details = openPoster(movies, "Alvo Duplo")
        assertTrue(details is MovieDetailsActivity)
        // The overview is filled after the details load, so the test waits for it before comparing
        // with the stub row.
        driver.until { details.text(R.id.txtDetailsOverview).isNotBlank() }
        val row = server.table("movies").first { it["name"] == "Alvo Duplo" }
        assertEquals(row["plot"], details.text(R.id.txtDetailsOverview))
        // The meta line joins the row's year and the category name with " • ".
        assertEquals("${row["year"]} • Filmes - Ação", details.text(R.id.txtDetailsMeta))
        assertEquals("⭐ ${row["rating"]}", details.text(R.id.txtDetailsRating))

        details.findViewById<View>(R.id.btnDetailsFavorite).performClick()
        // The favorite is checked by title, which is what FavoritesManager.isFavorite takes.
        assertTrue(FavoritesManager.isFavorite(app, "Alvo Duplo"))
        details.findViewById<View>(R.id.btnDetailsDownload).performClick()
        // One request reaches DownloadManager, and the content_downloads preferences record the
        // item under its file name 1002.mp4.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
        assertTrue(app.getSharedPreferences("content_downloads", Context.MODE_PRIVATE).getString("items", "")!!.contains("1002.mp4"))
        details.findViewById<View>(R.id.btnDetailsPlay).performClick()
        val player = shadowOf(details).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        // The play URL is the base, then movie, the user and password from loggedInWithCatalogue,
        // then the stream id with its extension.
        assertEquals("${server.baseUrl()}/movie/teste/teste123/1002.mp4", player.getStringExtra("url"))
        assertEquals("Alvo Duplo", player.getStringExtra("title"))
    }

    @Test
    fun seriesDetailsListSeasonsAndEpisodesAndPlayOne() {
        val series = open(SeriesActivity::class.java)
        chooseCategory(series, "Séries - Drama")
        val details = openPoster(series, "Hospital Central")
        assertTrue(details is SeriesDetailsActivity)
        val seasons = details.findViewById<LinearLayout>(R.id.layoutSeasons)
        // The season buttons are added after loading, so the wait is for exactly three before
        // reading their labels.
        driver.until { seasons.childCount == 3 }
        assertEquals(listOf("Temporada 1", "Temporada 2", "Temporada 3"), (0 until 3).map { (seasons.getChildAt(it) as Button).text.toString() })
        val cards = details.findViewById<RecyclerView>(R.id.rvEpisodes)
        // The card row already holds 4 episodes before any season is clicked.
        assertEquals(4, cards.adapter!!.itemCount)
        // Clicking the second season button fills listEpisodes with that season's episodes 1 to 4,
        // all with season 2.
        seasons.getChildAt(1).performClick()
        val list = details.findViewById<ListView>(R.id.listEpisodes)
        assertEquals((1..4).toList(), (0 until list.adapter.count).map { (list.adapter.getItem(it) as EpisodeItem).episode })
        assertTrue((0 until list.adapter.count).all { (list.adapter.getItem(it) as EpisodeItem).season == 2 })

        // Row 1 is the second episode of season 2. Its title is built as name, " - T", the season
        // in two digits, "E" and the episode in two digits: "Hospital Central - T02E02".
        list.performItemClick(null, 1, 1)
        val player = shadowOf(details).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("${server.baseUrl()}/series/teste/teste123/2001202.mp4", player.getStringExtra("url"))
        assertEquals("Hospital Central - T02E02", player.getStringExtra("title"))
    }

    @Test
    fun searchFindsByNameAndShowsTheEmptyStates() {
        val home = open(VxCorePanelActivity::class.java)
        home.findViewById<View>(R.id.btnPremium4Search).performClick()
        driver.settle(quietMs = 600)
        val search = driver.current!!
        assertTrue(search is GoogleTvSearchActivity)
        // Before any typing the status line shows the prompt, not a count.
        assertEquals("Digite para buscar canais, filmes e séries", search.text(R.id.txtSearchStatus))
        val results = search.findViewById<ListView>(R.id.listSearchResults)
        fun query(text: String): List<String> {
            search.findViewById<EditText>(R.id.edtSearchQuery).setText(text)
            // The wait outlasts the "Buscando" status, and settle then allows the adapter to take
            // the results before they are read.
            driver.until { !search.text(R.id.txtSearchStatus).startsWith("Buscando") }
            driver.settle(quietMs = 500)
            return (0 until results.adapter.count).map { results.adapter.getItem(it).toString() }
        }
        // Results read "Kind · name", with the movie listed before the channel, and the status
        // line gives the count.
        assertEquals(listOf("Filme · Operação Tempestade", "Canal · Cine Ação"), query("ação"))
        assertEquals("2 resultados encontrados", search.text(R.id.txtSearchStatus))
        assertEquals(emptyList<String>(), query("zzz inexistente"))
        assertEquals("Nenhum resultado encontrado", search.text(R.id.txtSearchStatus))

        query("fazenda")
        // The first result for "fazenda" is a series, so the click opens SeriesDetailsActivity
        // with the name in the "serie" extra.
        results.performItemClick(null, 0, 0)
        val details = shadowOf(search).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, details.component?.className)
        assertEquals("A Fazenda dos Ventos", details.getStringExtra("serie"))
    }

    @Test
    fun searchLeavesAdultTitlesAndChannelsOut() {
        val search = open(GoogleTvSearchActivity::class.java)
        search.findViewById<EditText>(R.id.edtSearchQuery).setText("adult")
        // The status reaching the no-result text is the signal that the search has finished.
        driver.until { search.text(R.id.txtSearchStatus) == "Nenhum resultado encontrado" }
        assertEquals(0, search.findViewById<ListView>(R.id.listSearchResults).adapter.count)
        // The catalogue has them: two movies, one series and two channels.
        assertEquals(2, IPTVRepo(app).searchLive("adulto").size)
    }

    @Test
    fun aStreamingServiceListsItsSeries() {
        val series = open(SeriesActivity::class.java)
        val row = series.findViewById<LinearLayout>(R.id.layoutStreaming)
        driver.until { row.childCount > 0 }
        // The streaming buttons are added asynchronously, hence the wait above; first() throws if
        // no button reads "Novelas".
        val novelas = (0 until row.childCount).map { row.getChildAt(it) as Button }.first { it.text == "Novelas" }
        novelas.performClick()
        driver.settle(quietMs = 600)
        val browse = driver.current!!
        assertTrue(browse is VxBrowseNodeActivity)
        val grid = browse.findViewById<GridView>(R.id.gridSeries)
        driver.until { grid.adapter.count > 0 }
        // The browse grid is compared with the sorted category 23 rows, like the category grids.
        assertEquals(table("series") { it["category_id"] == "23" }.sorted(), titles(grid))
        grid.performItemClick(null, 0, 0)
        val details = shadowOf(browse).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, details.component?.className)
        // A click on the first poster passes its title as the "serie" extra.
        assertEquals(titles(grid)[0], details.getStringExtra("serie"))
    }

    @Test
    fun aWatchedEpisodeShowsInContinueWatchingAndResumes() {
        // What the player stores for an episode it played.
        val url = "${server.baseUrl()}/series/teste/teste123/2001203.mp4"
        // Position 60_000 ms out of 2_700_000 ms, that is one minute into a 45-minute episode.
        IPTVRepo(app).saveContinueWatchingSeries(
            SeriesItem("Hospital Central", "", "Séries - Drama", "2001", continueUrl = url, continuePosition = 60_000, continueDuration = 2_700_000)
        )
        val home = open(VxCorePanelActivity::class.java)
        val shelf = home.findViewById<RecyclerView>(R.id.rvHomeContinue)
        driver.until { shelf.findViewHolderForAdapterPosition(0) != null }
        // The click goes to rootContinue inside the card's view holder, after the wait above
        // ensures position 0 is bound.
        shelf.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rootContinue).performClick()
        driver.settle(quietMs = 600)
        val details = driver.current!!
        assertTrue(details is SeriesDetailsActivity)
        val play = details.findViewById<Button>(R.id.btnDetailsPlay)
        // The label changes only once the details have matched the stored URL to an episode, so
        // the test waits for "▶ Continuar T02E03". Play then resumes with that same URL.
        driver.until { play.text.toString() == "▶ Continuar T02E03" }
        play.performClick()
        val player = shadowOf(details).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(url, player.getStringExtra("url"))
    }

    @Test
    fun launcherDetailsCompleteFromTheCatalogueAndUnknownTitlesKeepTheirExtras() {
        // A launcher intent carries its action plus movie_id as an Int and the title; the details
        // are then completed from the catalogue.
        val launcher = Intent(app, LauncherDeepLinkActivity::class.java)
            .setAction(LauncherDeepLinkActivity.ACTION_OPEN_MOVIE_DETAILS).putExtra("movie_id", 1002).putExtra("title", "Alvo Duplo")
        driver.start(launcher).settle(quietMs = 600)
        val details = driver.current!!
        assertTrue(details is MovieDetailsActivity)
        details.findViewById<View>(R.id.btnDetailsPlay).performClick()
        assertEquals("${server.baseUrl()}/movie/teste/teste123/1002.mp4", shadowOf(details).nextStartedActivity.getStringExtra("url"))

        // The server knows neither: the extras stay, the rating is the stand-in one, nothing to play or download.
        val movie = open(MovieDetailsActivity::class.java, "title" to "Filme Perdido", "movie_id" to "9999", "overview" to "Sinopse do lançador")
        assertEquals("Sinopse do lançador", movie.text(R.id.txtDetailsOverview))
        // The rating shown is TmdbRatingFallback.number for the title, prefixed with the star.
        assertEquals("⭐ " + TmdbRatingFallback.number("Filme Perdido"), movie.text(R.id.txtDetailsRating))
        assertEquals(View.GONE, movie.findViewById<View>(R.id.btnDetailsDownload).visibility)
        val series = open(SeriesDetailsActivity::class.java, "serie" to "Série Perdida", "series_id" to "9999")
        // With no seasons known, both the season row and the play button are hidden.
        assertEquals(View.GONE, series.findViewById<View>(R.id.layoutSeasons).visibility)
        assertEquals(View.GONE, series.findViewById<View>(R.id.btnDetailsPlay).visibility)
    }

    @Test
    fun aMovieInContinueWatchingResumesAtOnceAndItsDetailsSayContinue() {
        val url = "${server.baseUrl()}/movie/teste/teste123/1011.mp4"
        // Position 60_000 ms out of 6_000_000 ms, that is one minute into a 100-minute movie.
        IPTVRepo(app).saveContinueWatchingMovie(MovieItem("Casamento Trocado", "", url, "Filmes - Comédia", "1011", continuePosition = 60_000, continueDuration = 6_000_000))
        val movies = open(MoviesActivity::class.java)
        // The "Continuar assistindo" category lists only the stored movie. Clicking it starts the
        // player at once instead of opening details.
        chooseCategory(movies, "Continuar assistindo")
        assertEquals(listOf("Casamento Trocado"), titles(movies.grid()))
        movies.grid().performItemClick(null, 0, 0)
        val player = shadowOf(movies).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(url, player.getStringExtra("url"))

        val details = open(MovieDetailsActivity::class.java, "title" to "Casamento Trocado", "movie_id" to "1011")
        // For a movie the label is "▶ Continuar" with no episode code.
        assertEquals("▶ Continuar", details.findViewById<Button>(R.id.btnDetailsPlay).text.toString())
    }

    @Test
    fun theGridReadsTheNextPageWhenItsEndComesIntoView() {
        val movies = open(MoviesActivity::class.java)
        driver.until { movies.grid().adapter.count > 0 }
        assertEquals(24, movies.grid().adapter.count)
        // Index 23 is the last item of the first 24-item page. Selecting it brings the end into
        // view, which makes the grid request the next page.
        movies.grid().setSelection(23)
        driver.until { movies.grid().adapter.count > 24 }
        // Both sides are sorted, so the order in which pages arrive does not matter. Movies with
        // genre "Adulto" are expected to be left out.
        assertEquals(table("movies") { it["genre"] != "Adulto" }.sorted(), titles(movies.grid()).sorted())
    }

    @Test
    fun episodesShowWhatWasWatchedAndWhatToContinue() {
        val base = "${server.baseUrl()}/series/teste/teste123/"
        // Seeds the series_cache keys for two episode URLs: a done flag for the first episode, and
        // position and duration for the second. commit() writes synchronously, so they are stored
        // before the screen opens.
        app.getSharedPreferences("series_cache", Context.MODE_PRIVATE).edit()
            .putBoolean("series_done_${base}2002101.mkv", true)
            .putLong("series_pos_${base}2002102.mkv", 600_000).putLong("series_dur_${base}2002102.mkv", 3_000_000).commit()
        val details = open(SeriesDetailsActivity::class.java, "serie" to "A Fazenda dos Ventos", "series_id" to "2002")
        val list = details.findViewById<ListView>(R.id.listEpisodes)
        driver.until { list.adapter.count == 5 }
        // getView with a null convertView builds a fresh row, so the txtVisto mark can be read
        // without scrolling the list.
        fun mark(position: Int) = list.adapter.getView(position, null, list).findViewById<TextView>(R.id.txtVisto)
        assertEquals("✔ ASSISTIDO", mark(0).text.toString())
        assertEquals("⏸ CONTINUAR", mark(1).text.toString())
        // An episode with neither flag nor position shows no mark at all.
        assertEquals(View.GONE, mark(2).visibility)
        val cards = (details.findViewById<RecyclerView>(R.id.rvEpisodes).adapter as SeriesEpisodeCardAdapter).currentList
        assertEquals(listOf(true, false, false), cards.take(3).map { it.watched })
        // 600_000 ms out of 3_000_000 ms gives 600_000 × 100 / 3_000_000 = 20 percent.
        assertEquals(20, cards[1].progressPercent)
    }
}
