package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Live channels, the players and favourites against the local Xtream stand-in (stream URLs served by the stub). */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private lateinit var server: StubServer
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

    private fun channels(category: String) = server.table("live").filter { it["category_id"] == category }.map { it["name"] }
    private fun url(id: String, user: String = "teste", pass: String = "teste123", base: String = server.baseUrl()) = "$base/live/$user/$pass/$id.ts"

    /** Home → the header's "Canais" tab. */
    private fun openLive(): LiveActivity {
        driver.start(Intent(app, VxCorePanelActivity::class.java)).settle()
        driver.click(R.id.navCanais).until { (it.current as? LiveActivity)?.channelList()?.adapter?.count ?: 0 > 0 }
        return driver.current as LiveActivity
    }

    private fun LiveActivity.channelList() = findViewById<ListView>(R.id.listLiveChannels)
    private fun LiveActivity.shownChannels() = channelList().adapter.let { a -> (0 until a.count).map { (a.getItem(it) as LiveItem).nome } }
    private fun player() = driver.current as PlayerActivityTv
    private fun media(screen: android.app.Activity) = screen.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem?.localConfiguration?.uri.toString()
    private fun text(id: Int) = driver.current!!.findViewById<TextView>(id).text.toString()

    /** With the remote from the screen's first focus (the header): DOWN to the categories, RIGHT to the channels, DOWN to [position]. */
    private fun selectChannel(position: Int) {
        driver.send("DOWN").send("RIGHT")
        repeat(position) { driver.send("DOWN") }
    }

    /** A long OK on the channel opens the full-screen player. */
    private fun playFromList(screen: LiveActivity, position: Int): PlayerActivityTv {
        selectChannel(position)
        driver.send("LONG_ENTER").until { it.current is PlayerActivityTv }
        return player()
    }

    /** One press of the remote's OK, with no time for a long press. */
    private fun ok(screen: android.app.Activity) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) screen.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER))
    }

    @Test
    fun fromTheStartTheChannelListShowsTheStubChannelsByCategory() {
        driver.loggedInWithCatalogue(server)
        val live = openLive()
        val categories = live.findViewById<ListView>(R.id.listLiveCategories).adapter
        // The adult category stays out while the adult area is locked.
        assertEquals(listOf("Canais - Notícias", "Canais - Esportes", "Canais - Infantil Kids", "Canais - Filmes"), (0 until categories.count).map { categories.getItem(it) })
        assertEquals(channels("1"), live.shownChannels())
        // Names in capitals, without accents or quality tags while the quality badge is on (the player prefs' default).
        driver.until { it.texts().contains("NOTICIAS AGORA") }
        assertTrue(driver.texts().containsAll(listOf("JORNAL 24 HORAS", "NOTICIAS AGORA")))

        live.findViewById<ListView>(R.id.listLiveCategories).performItemClick(null, 1, 1)
        driver.until { live.shownChannels() == channels("2") }
        assertEquals(channels("2"), live.shownChannels())
    }

    @Test
    fun aChannelPlaysWithItsNameAndLogoAndUpDownZap() {
        driver.loggedInWithCatalogue(server)
        val screen = playFromList(openLive(), 1)
        assertEquals(url("102"), media(screen))
        assertEquals("Notícias Agora", text(R.id.txtPlayerChannel))
        val logo = screen.findViewById<View>(R.id.imgPlayerLogo).getTag(R.id.channel_logo_request_key)
        assertEquals("${server.baseUrl()}/images/live/102.png", logo)
        val exo = screen.findViewById<PlayerView>(R.id.playerView).player!!
        driver.until { exo.playbackState != Player.STATE_BUFFERING }
        assertEquals(null, exo.playerError)
        assertTrue(exo.playbackState == Player.STATE_READY || exo.playbackState == Player.STATE_ENDED)

        driver.send("DOWN")
        assertEquals(url("103"), media(screen))
        assertEquals("Canal Economia", text(R.id.txtPlayerChannel))
        driver.send("UP").send("UP")
        assertEquals(url("101"), media(screen))
        // The first channel has none above it.
        driver.send("UP")
        assertEquals("Jornal 24 Horas HD", text(R.id.txtPlayerChannel))
        assertEquals(url("101"), LiveActivity.lastChannel(app)!!.url)
    }

    @Test
    fun oneOkPlaysInThePreviewAndASecondAtOnceOpensTheFullScreenPlayer() {
        driver.loggedInWithCatalogue(server)
        val live = openLive()
        selectChannel(2)
        ok(live)
        assertEquals(url("103"), SharedPlayerManager.currentUrl)
        assertEquals("Canal Economia", live.findViewById<TextView>(R.id.txtLivePreviewName).text.toString())
        ok(live)
        driver.until { it.current is PlayerActivityTv }
        assertTrue(player().intent.getBooleanExtra("reuse_shared_player", false))
        assertEquals(url("103"), media(player()))
    }

    @Test
    fun aBrokenStreamShowsThePlayersError() {
        driver.loggedInWithCatalogue(server)
        server.table("live").removeIf { it["stream_id"] == "102" }
        playFromList(openLive(), 1)
        driver.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Falha rápida da fonte direta", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favouritesAreAddedListedAndRemoved() {
        driver.loggedInWithCatalogue(server)
        val live = openLive()
        playFromList(live, 0)
        // OK on the focused star (the player's first focus), not the play list.
        driver.send("ENTER")
        assertEquals("★ Favorito", text(R.id.btnPlayerFavorite))
        // A movie's player has the same star.
        val movie = IPTVRepo(app).getMovieById("1002")!!
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra("url", movie.url).putExtra("title", movie.nome))
            .setup().get().findViewById<View>(R.id.btnPlayerFavorite).performClick()
        assertEquals(listOf("Jornal 24 Horas HD", "Alvo Duplo"), FavoritesManager.getAll(app))

        driver.send("BACK")
        driver.until { it.current is LiveActivity }
        // The channel home opens from the streaming screen's "Canais".
        driver.start(Intent(app, VxBrowseNodeActivity::class.java).putExtra("provider", "Novelas")).settle()
        driver.click(R.id.btnTV).until { (it.current as? VxLauncherBridgeActivity)?.favorites() ?: 0 == 2 }
        val bridge = driver.current as VxLauncherBridgeActivity
        assertEquals(2, bridge.favorites())
        // A favourite channel opens the live screen on it, and from there its player.
        bridge.findViewById<RecyclerView>(R.id.rvFavorites).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        driver.until { it.current is PlayerActivityTv }
        assertEquals("Jornal 24 Horas HD", text(R.id.txtPlayerChannel))
        player().findViewById<View>(R.id.btnPlayerFavorite).performClick()
        assertEquals(listOf("Alvo Duplo"), app.getSharedPreferences("favorites", Context.MODE_PRIVATE).getString("movie", "")!!.let { org.json.JSONArray(it) }.let { a -> (0 until a.length()).map { a.getString(it) } })
    }

    @Test
    fun theGuidesChosenProgrammeBecomesAReminderUnderItsShownTitle() {
        driver.loggedInWithCatalogue(server)
        playFromList(openLive(), 0)
        // OK on "Guia" (RIGHT of the star) opens the guide, focused on the programme on air; DOWN, OK chooses the next.
        driver.send("RIGHT").send("ENTER").until { (it.windows().last().findFocus() as? TextView)?.id == R.id.txtGuideTitle }
        driver.send("DOWN")
        val shown = (driver.windows().last().findFocus() as TextView).text.toString()
        driver.send("ENTER")
        assertEquals(listOf(shown), IPTVRepo(app).listarAgendamentosEPG().map { it.titulo })
    }

    private fun VxLauncherBridgeActivity.favorites() = findViewById<RecyclerView>(R.id.rvFavorites).adapter?.itemCount ?: 0

    @Test
    fun aMovieResumesWhereContinueWatchingLeftIt() {
        driver.loggedInWithCatalogue(server)
        val movie = IPTVRepo(app).getMovieById("1002")!!
        // OK on the details' first focus, "▶ Assistir", opens the player.
        val details = driver.start(MovieDetailsActivity.intentFor(app, movie)).current!!
        driver.send("ENTER")
        val first = driver.current!!
        assertEquals(movie.url, media(first))
        assertEquals(movie.nome, first.findViewById<TextView>(R.id.txtPlayerTitle).text.toString())
        // The stub's file (MP4, as the catalogue names it) plays: its position moves; BACK leaves the player.
        val playing = first.findViewById<PlayerView>(R.id.playerView).player!!
        driver.until { playing.currentPosition >= 1_000 }
        driver.send("BACK")
        val saved = IPTVRepo(app).listContinueWatchingMovies().single()
        assertEquals(movie.nome, saved.nome)
        assertEquals("Filmes - Ação", saved.category)
        assertTrue(saved.continuePosition >= 1_000)
        assertEquals(server.table("movies").first { it["stream_id"] == "1002" }["minutes"]!!.toLong() * 60_000, saved.continueDuration)
        assertEquals("▶ Continuar", details.findViewById<TextView>(R.id.btnDetailsPlay).text.toString())

        // Opened again it starts there (read before the player moves on).
        val again = Robolectric.buildActivity(PlayerActivity::class.java, first.intent).create().get()
        assertEquals(saved.continuePosition, again.findViewById<PlayerView>(R.id.playerView).player!!.currentPosition)
    }

    @Test
    fun theActiveServerDecidesTheStreamHost() {
        driver.loggedInWithCatalogue(server)
        val other = StubServer.start(0)
        try {
            val servers = MultiServerManager.saveAvailable(app, listOf(
                MultiServerManager.ServerProfile("main", "Principal", server.baseUrl(), "teste", "teste123", primary = true),
                MultiServerManager.ServerProfile("reserva", "Servidor reserva", other.baseUrl(), "aviso", "aviso123")
            ))
            MultiServerManager.activate(app, servers.first { it.key == "reserva" }, forceRefresh = false)
            // The channel as the catalogue stored it, on the first server's line.
            driver.start(Intent(app, PlayerActivityTv::class.java).putExtra("url", url("201")).putExtra("canal_nome", "Esporte Total HD")).settle(quietMs = 300)
            assertEquals(url("201", "aviso", "aviso123", other.baseUrl()), media(player()))
        } finally {
            other.stop()
        }
    }
}
