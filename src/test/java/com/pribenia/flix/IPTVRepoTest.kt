/*
 * Checks IPTVRepo's local storage under Robolectric: movie, series and live tables with paging,
 * search and sections, plus the caches for logos, TMDB shelves, football cards, continue-watching
 * and EPG schedules. fill() replaces the movie and series tables with a small set that includes
 * adult categories and titles, so each query can be checked both for what it keeps out and for its
 * order.
 */
package com.pribenia.flix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IPTVRepoTest {
    /**
     * Process state is reset before the repo is built, because Kotlin runs this init block before
     * the property initializer below, and JUnit makes a new instance for each test.
     */
    init {
        resetProcessState()
    }

    private val repo = IPTVRepo(RuntimeEnvironment.getApplication())

    /**
     * Image and URL derive from id, which also becomes the movieId looked up later.
     */
    private fun movie(id: String, nome: String, cat: String) = MovieItem(nome, "http://img/$id.jpg", "http://srv/movie/u/p/$id.mp4", cat, id)
    private fun series(id: String, nome: String, cat: String) = SeriesItem(nome, "http://img/s$id.jpg", cat, id)

    private fun fill() {
        repo.replaceMovies(
            listOf(Category("1", "Ação"), Category("2", "Infantil"), Category("3", "Adultos XXX")),
            listOf(movie("10", "Toy Story", "Infantil"), movie("11", "Matrix", "Ação"), movie("12", "Noite Quente", "Adultos XXX"),
                movie("13", "Moana", "Infantil"), movie("14", "Matrix Reloaded", "Ação"))
        )
        repo.replaceSeries(
            listOf(Category("5", "Séries | Netflix"), Category("6", "Animes"), Category("7", "Novelas"), Category("8", "Kids")),
            listOf(series("1", "Stranger Things", "Séries | Netflix"), series("2", "Dark", "Séries | Netflix"), series("3", "Naruto", "Animes"),
                series("4", "Carrossel", "Novelas"), series("5", "Peppa Pig", "Kids"), series("6", "Hentai X", "Animes"))
        )
    }

    @Test
    fun moviePagesAndCategoriesLeaveAdultOutAndFollowNameOrServerOrder() {
        fill()
        // In name order the list runs Matrix, Matrix Reloaded, Moana, Toy Story, with the adult
        // movie left out; offset 2 with limit 10 returns the last two.
        assertEquals(listOf("Matrix", "Matrix Reloaded"), repo.listAllMoviesIndexedPaged(0, 2).map { it.nome })
        assertEquals(listOf("Moana", "Toy Story"), repo.listAllMoviesIndexedPaged(2, 10).map { it.nome })
        // The recent list runs in reverse insertion order, ids 14 then 13, skipping the adult id
        // 12.
        assertEquals(listOf("Matrix Reloaded", "Moana"), repo.listAllMoviesIndexedPagedRecent(0, 2).map { it.nome })
        assertEquals(listOf("Toy Story", "Moana"), repo.listKidsMoviesPaged(0, 10).map { it.nome })
        // The category list drops the adult category and keeps only the two others.
        assertEquals(listOf("Ação", "Infantil"), repo.listCatalogMovieCategoriesIndexedOnly())
        assertEquals(listOf("Matrix", "Matrix Reloaded"), repo.searchMoviesIndexedPaged("MATRIX", 0, 10).map { it.nome })
        // The name match ignores case, and of the two Matrix titles it returns id 11.
        assertEquals("11", repo.getMovieByNameLike("matrix")?.movieId)
        // Kids home groups what the kids lists give: two movies and one series.
        assertEquals(3, KidsHomeCacheBuilder.build(repo).totalItems)

        // replaceMovies swaps the whole table, so an old id such as 11 is gone afterwards.
        repo.replaceMovies(listOf(Category("1", "Ação")), listOf(movie("20", "Duna", "Ação")))
        assertEquals(listOf("Duna"), repo.listAllMoviesIndexedPaged(0, 10).map { it.nome })
        assertNull(repo.getMovieById("11"))
    }

    @Test
    fun seriesByCategoryStreamingSearchAndSections() {
        fill()
        // The category name matches regardless of case, and titles come back sorted by name.
        assertEquals(listOf("Dark", "Stranger Things"), repo.listSeriesByCategoryIndexedPaged("séries | netflix", 0, 10).map { it.nome })
        // The streaming name is matched inside the category label, which counts both series there;
        // with 1 as the second argument only one of them comes back.
        assertEquals(2, repo.countSeriesByStreaming("Netflix"))
        assertEquals(listOf("Stranger Things"), repo.getSeriesByStreaming("netflix", 1, 10).map { it.nome })
        // Anime lists Naruto but not the adult-titled series, and searching "hentai" counts
        // nothing.
        assertEquals(listOf("Naruto"), repo.listAnimeSeriesIndexedPaged(0, 10).map { it.nome })
        assertEquals(listOf("Carrossel"), repo.listPremium4NovelasIndexedPaged(0, 10).map { it.nome })
        assertEquals(listOf("Peppa Pig"), repo.listKidsSeriesIndexedPaged(0, 10).map { it.nome })
        assertEquals(0, repo.countSearchSeries("hentai"))
        assertEquals(listOf("Dark"), repo.searchSeries("dar").map { it.nome })
    }

    @Test
    fun liveChannelsAreFoundByNameAndCategory() {
        repo.replaceLive(
            listOf(Category("1", "Esportes"), Category("2", "Abertos")),
            listOf(LiveItem("SporTV 2 HD", "", "http://srv/live/1.ts", "", "Esportes"), LiveItem("SporTV HD", "", "http://srv/live/2.ts", "", "Esportes"),
                LiveItem("Globo SP", "", "http://srv/live/3.ts", "", "Abertos"))
        )
        assertEquals("http://srv/live/3.ts", repo.getLiveChannelByName("GLOBO sp")?.url)
        assertEquals("SporTV HD", repo.findLiveChannelByNameLike("sportv")?.nome)
        // Word-based search matches both channels whatever the order of the query's words, and
        // ranks the shorter name first.
        assertEquals(listOf("SporTV HD", "SporTV 2 HD"), repo.searchLiveCandidatesByName("HD SporTV").map { it.nome })
        assertEquals(listOf("Globo SP"), repo.listLiveFastPaged("Abertos", 0, 10).map { it.nome })
        // An empty category lists all three channels.
        assertEquals(3, repo.listLiveFastPaged("", 0, 10).size)
    }

    @Test
    fun cachesContinueWatchingAndSchedulesReadBack() {
        repo.saveMovieLogoTmdb("Matrix", "https://tmdb/logo.png")
        // The logo key ignores case and trailing spaces, so "matrix " finds the logo saved for
        // "Matrix".
        assertEquals("https://tmdb/logo.png", repo.getMovieLogoTmdb("matrix "))
        assertNull(repo.getSeriesLogoTmdb("Matrix"))
        val shelf = listOf(TmdbShelfItem("Duna", tmdbId = 7, voteAverage = 8.1f, playbackUrl = "http://srv/movie/1.mp4"))
        repo.saveTmdbHomeShelf("releases", shelf)
        assertEquals(shelf, repo.getTmdbHomeShelf("releases"))
        // A shelf key that was never saved reads back as an empty list.
        assertTrue(repo.getTmdbHomeShelf("trending_series").isEmpty())
        repo.saveFootballHomeCardsCache("{\"jogos\":[]}")
        assertEquals("{\"jogos\":[]}", repo.getFootballHomeCardsCache(allowStale = false))

        repo.saveContinueWatchingMovie(movie("11", "Matrix", "Ação").copy(continuePosition = 60_000L, continueDuration = 600_000L))
        repo.saveContinueWatchingMovie(movie("12", "Brazzers Night", "Filmes"))
        repo.saveContinueWatchingMovie(movie("13", "Moana", "Infantil"))
        repo.saveContinueWatchingSeries(series("2", "Dark", "Netflix").copy(continueUrl = "http://srv/series/e1.mp4", continuePosition = 5L))
        // The adult-titled movie is not listed back; the newest save comes first and the saved
        // resume position is kept.
        assertEquals(listOf("Moana", "Matrix"), repo.listContinueWatchingMovies().map { it.nome })
        assertEquals(60_000L, repo.listContinueWatchingMovies().last().continuePosition)
        assertEquals("http://srv/series/e1.mp4", repo.listContinueWatchingSeries().single().continueUrl)

        val now = System.currentTimeMillis()
        repo.salvarAgendamentoEPG(EPGAgendamento(0, "Globo", "", "http://srv/live/3.ts", "Jornal", now - 7_200_000L, now - 3_600_000L, "agendado"))
        repo.salvarAgendamentoEPG(EPGAgendamento(0, "Globo", "", "http://srv/live/3.ts", "Filme", now + 3_600_000L, now + 7_200_000L, "agendado"))
        // The schedule that ended an hour ago is removed and the one starting in an hour stays.
        repo.limparAgendamentosVencidos()
        assertEquals(listOf("Filme"), repo.listarAgendamentosEPG().map { it.titulo })
    }
}
