/*
 * Exercises the sports screens and their alarms against the panel stub's sports API. start() syncs
 * the general config so the sports API URL points at the stub, then seeds three sports channels,
 * ids 201 to 203, to watch games on. Tests drive ClassificacaoActivity, the home card cache and
 * GameSchedulesActivity, polling with waitUntil. waitUntil idles the main looper and sleeps until
 * a condition holds or 30 s pass. Rows are read by binding each adapter position into a new view
 * holder. Alarms are read from the shadow AlarmManager of the context that set them, filtered by
 * receiver class.
 */
package com.pribenia.flix

import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.database.DataSetObserver
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/**
 * Covers the sports listing, standings, channel choice, favourite-team alerts and API routes,
 * against the panel's sports stub.
 */
@RunWith(RobolectricTestRunner::class)
class SportsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = IPTVRepo(app)
    /**
     * A getter, so each read fetches the shadow for app again.
     */
    private val alarms get() = alarmsOf(app)
    private lateinit var server: StubServer

    @Before
    fun start() {
        // The panel's general_config (app.json points the app at port 18080) gives the sports API URL.
        server = startPanelStub()
        // The callback sets synced, and waitUntil idles the main looper so that the callback can
        // run.
        var synced = false
        AppGeneralConfig.syncAsync(app, force = true) { synced = true }
        waitUntil("general_config") { synced }
        // One sports category and three channels. Games are matched to these by name, and the
        // player gets their stream URLs.
        repo.replaceLive(
            listOf(Category("2", "Canais - Esportes")),
            listOf("Esporte Total HD" to 201, "Futebol Ao Vivo" to 202, "Arena Esportes" to 203).map { (nome, id) ->
                LiveItem(nome, "${server.baseUrl()}/images/$id.png", "${server.baseUrl()}/live/teste/teste123/$id.ts", "", "Canais - Esportes", id)
            }
        )
    }

    @After
    fun stop() = server.stop()

    @Test
    fun sportsScreenListsTodaysGamesInPriorityLeagueAndStartOrder() {
        val screen = Robolectric.buildActivity(ClassificacaoActivity::class.java).setup().get()
        waitUntil("games") { games(screen).isNotEmpty() }
        // Série A by start time, Copa do Brasil, Libertadores, Série B, La Liga, Premier League, then
        // the unranked leagues by name (MLS before NBA though it starts later); the Peruvian league
        // is blocked by default.
        assertEquals(
            listOf("Palmeiras x Flamengo", "Corinthians x São Paulo", "Fortaleza x Bahia", "Fluminense x River Plate", "Coritiba x Goiás",
                "Barcelona x Real Madrid", "Arsenal x Chelsea", "Inter Miami x LA Galaxy", "Lakers x Celtics"),
            games(screen)
        )
        // The live game shows its score, the first seeded channel and an "Ao vivo" time.
        val live = rows(screen).first { it.text(R.id.txtCasa) == "Fluminense" }
        assertEquals("1 x 0", live.text(R.id.txtPlacar))
        assertEquals("Esporte Total HD", live.text(R.id.txtCanal))
        assertTrue(live.text(R.id.txtHora).orEmpty().contains("Ao vivo"))
        // The Peruvian league keeps a header row even though its game is missing from the games
        // list above.
        assertEquals(
            listOf("Brasileirão Série A", "Copa do Brasil", "Copa Libertadores", "Brasileirão Série B", "La Liga", "Premier League",
                "Campeonato Peruano", "MLS", "NBA"),
            rows(screen).mapNotNull { it.text(R.id.txtLeagueName) }
        )
    }

    @Test
    fun homeSportsCardsRefreshOnTheirHourlyAlarm() {
        val now = System.currentTimeMillis()
        FootballCardsCacheScheduler.ensureScheduled(app)
        val alarm = cardsAlarms().single()
        // One alarm about an hour ahead. The two-minute window absorbs the time between now and
        // scheduling.
        assertTrue(alarm.triggerAtTime in now + 59 * 60_000L..now + 61 * 60_000L)
        alarms.fireAlarm(alarm)
        // Firing the alarm must fill a fresh cache and set the next alarm.
        waitUntil("cards cache and next alarm") { repo.getFootballHomeCardsCache(allowStale = false) != null && cardsAlarms().isNotEmpty() }

        val cards = JSONObject(repo.getFootballHomeCardsCache(false)!!).getJSONArray("jogos")
        val byHome = (0 until cards.length()).map { cards.getJSONObject(it) }.associateBy { it.getString("time1") }
        // Today's and tomorrow's games once each: the live one keeps its "ao_vivo" origin.
        assertEquals(12, cards.length())
        assertEquals(12, byHome.size)
        assertEquals("ao_vivo", byHome.getValue("Fluminense").getString("rota_origem"))
        assertEquals("amanha", byHome.getValue("Grêmio").getString("rota_origem"))
        assertFalse(byHome.containsKey("Santos"))

        // The channel home's "Jogos de hoje" lists the live and today's ones.
        val games = Robolectric.buildActivity(VxLauncherBridgeActivity::class.java).setup().get().findViewById<LinearLayout>(R.id.boxHomeGames)
        waitUntil("channel home games") { games.childCount > 0 }
        val shown = (0 until games.childCount).map { (games.getChildAt(it) as TextView).text.toString() }
        // The channel home shows 10 of the 12 cards, and neither Grêmio nor Liverpool is among
        // them.
        assertEquals(10, shown.size)
        assertFalse(shown.any { "Grêmio" in it || "Liverpool" in it })
    }

    @Test
    fun refusedTokenKeepsTheStaleCardsAndSchedulesNoRefresh() {
        // Points the config at a token the stub refuses.
        AppGeneralConfig.applyPayload(app, JSONObject().put("sports_api_url", "${server.baseUrl()}/sports/jogos?token=outro"))
        repo.saveFootballHomeCardsCache("""{"jogos":[{"time1":"Antigo"}]}""")
        // With the refresh refused, force still returns the cached JSON unchanged and sets no
        // alarm.
        assertEquals("""{"jogos":[{"time1":"Antigo"}]}""", FootballCardsCacheSync.refreshHomeCardsIfDue(app, repo, force = true))
        assertTrue(cardsAlarms().isEmpty())
    }

    @Test
    fun leagueStandingsShowInPositionOrder() {
        val screen = Robolectric.buildActivity(ClassificacaoActivity::class.java).setup().get()
        waitUntil("leagues") { rows(screen).any { it.text(R.id.txtLeagueName) == "Brasileirão Série A" } }
        // Clicking a league header row opens that league's table.
        rows(screen).first { it.text(R.id.txtLeagueName) == "Brasileirão Série A" }.performClick()
        waitUntil("standings") { rows(screen).any { it.text(R.id.txtPosicao) != null } }

        val table = rows(screen).filter { it.text(R.id.txtPosicao) != null }
        // Rows come in position order. Flamengo and Palmeiras tie on 48 points yet keep positions
        // 1 and 2.
        assertEquals(listOf("1", "2", "3", "4", "5", "6"), table.map { it.text(R.id.txtPosicao) })
        assertEquals(listOf("Flamengo", "Palmeiras", "Botafogo", "São Paulo", "Bahia", "Corinthians"), table.map { it.text(R.id.txtTime) })
        assertEquals(listOf("48", "48", "44"), table.take(3).map { it.text(R.id.txtPontos) })
        // Only that league's two games show beside its table.
        assertEquals(listOf("Palmeiras x Flamengo", "Corinthians x São Paulo"), games(screen))

        // Back leaves the league for the day's games.
        screen.onBackPressed()
        // The overview lists all 9 games again, as in the first test.
        waitUntil("overview") { games(screen).size == 9 }
    }

    @Test
    fun choosingAGamesChannelOpensThePlayer() {
        val screen = Robolectric.buildActivity(ClassificacaoActivity::class.java).setup().get()
        waitUntil("games") { games(screen).isNotEmpty() }
        rows(screen).first { it.text(R.id.txtCasa) == "Palmeiras" }.performClick()
        click(ShadowDialog.getLatestDialog(), "Assistir")
        val watch = ShadowDialog.getLatestDialog()
        // The watch dialog offers two of the three seeded channels for this game, one button each.
        assertEquals(listOf("Esporte Total HD", "Futebol Ao Vivo"), buttons(watch).map { it.text.toString() })
        click(watch, "Futebol Ao Vivo")

        val started = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivityTv::class.java.name, started.component?.className)
        // The second channel opens the TV player on channel 202's stream, with the playlist turned
        // off.
        assertEquals("${server.baseUrl()}/live/teste/teste123/202.ts", started.getStringExtra("url"))
        assertEquals("Futebol Ao Vivo", started.getStringExtra("canal_nome"))
        assertFalse(started.getBooleanExtra("play_list_enabled", true))
    }

    @Test
    fun favouriteTeamsGameRaisesItsAlertAtItsTime() {
        val screen = Robolectric.buildActivity(ClassificacaoActivity::class.java).setup().get()
        waitUntil("games") { games(screen).isNotEmpty() }
        screen.findViewById<View>(R.id.btnConfigJogos).performClick()
        val settings = ShadowDialog.getLatestDialog()
        // Typing "forta" in the dialog's only EditText offers Fortaleza as a choice.
        views(settings.window!!.decorView).filterIsInstance<EditText>().single().setText("forta")
        click(settings, "Fortaleza")
        assertTrue(views(settings.window!!.decorView).any { it is TextView && it.text.toString() == "Time favorito: Fortaleza" })
        click(settings, "Salvar")

        // The favourite's game comes first and its alert is set for its start.
        waitUntil("favourite first") { games(screen).firstOrNull() == "Fortaleza x Bahia" }
        waitUntil("alert") { gameAlarms(screen).isNotEmpty() }
        val game = todaysGame("Fortaleza")
        // The start is the stub's date and time read in America/Sao_Paulo, and the alarm must
        // equal it to the millisecond.
        val start = LocalDateTime.parse("${game.getString("data_jogo")}T${game.getString("horario")}")
            .atZone(ZoneId.of("America/Sao_Paulo")).toInstant().toEpochMilli()
        val alarm = gameAlarms(screen).single()
        assertEquals(start, alarm.triggerAtTime)

        // Fires on the shadow for screen, where the alert was set, then idles so the receiver's
        // work runs.
        alarmsOf(screen).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Começou: Fortaleza x Bahia"))
        // The alert opens the player through the application context, on Arena Esportes (channel
        // 203).
        val player = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivityTv::class.java.name, player.component?.className)
        assertEquals("${server.baseUrl()}/live/teste/teste123/203.ts", player.getStringExtra("url"))

        // The scheduled games screen lists it and opens its channel.
        val schedules = Robolectric.buildActivity(GameSchedulesActivity::class.java).setup().get()
        val list = schedules.findViewById<ListView>(R.id.listJogosAgendados)
        // getView builds row 0 straight from the adapter, without a layout pass.
        val row = list.adapter.getView(0, null, list)
        assertEquals(listOf("Fortaleza", "Bahia", "Copa do Brasil"), listOf(R.id.txtTimeCasa, R.id.txtTimeFora, R.id.txtLiga).map { row.text(it) })
        row.performClick()
        assertEquals("Arena Esportes", shadowOf(schedules).nextStartedActivity.getStringExtra("canal_nome"))

        // On a TV (not in touch mode) focus stays on the list, whose selection MENU removes.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val onTv = Robolectric.buildActivity(GameSchedulesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        onTv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals("Lembrete removido", ShadowToast.getTextOfLatestToast())
        assertTrue(GameScheduleManager.getAll(app).isEmpty())

        // Once its screen is destroyed, the list stops redrawing every 30 seconds.
        val closed = Robolectric.buildActivity(GameSchedulesActivity::class.java).setup()
        var redraws = 0
        closed.get().findViewById<ListView>(R.id.listJogosAgendados).adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() { redraws++ }
        })
        closed.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(0, redraws)
    }

    @Test
    fun competitionPriorityFavouriteMatchingAndBlockedLeagues() {
        // Série A ranks 0, Série B ranks 4, an Italian Série A ranks 12, and an empty name gets
        // the fallback 100.
        assertEquals(0, FootballGameSettings.competitionPriority("Campeonato Brasileiro Série A"))
        assertEquals(4, FootballGameSettings.competitionPriority("Campeonato Brasileiro Série B"))
        assertEquals(12, FootballGameSettings.competitionPriority("Série A Italiana"))
        assertEquals(100, FootballGameSettings.competitionPriority(""))

        // The test expects matching to ignore case and accents and to accept a name that contains
        // the other. So "sao paulo" matches "São Paulo FC", and "Flamengo RJ" matches "Flamengo".
        FootballGameSettings.save(app, FootballGameSettings.load(app).copy(favoriteTeam = "sao paulo"))
        fun game(casa: String, fora: String) = ClassificacaoActivity.GameItem("Paulistão", "", "", "", casa, fora, "", "", "", "", "", "")
        assertTrue(FootballGameSettings.gameMatchesFavorite(app, game("São Paulo FC", "Santos")))
        assertFalse(FootballGameSettings.gameMatchesFavorite(app, game("Palmeiras", "Santos")))
        FootballGameSettings.save(app, FootballGameSettings.load(app).copy(favoriteTeam = "Flamengo RJ"))
        assertTrue(FootballGameSettings.gameMatchesFavorite(app, game("Vasco", "Flamengo")))
        // A game without a team name is nobody's favourite.
        assertFalse(FootballGameSettings.gameMatchesFavorite(app, game("", "Santos")))

        // The Peruvian league is blocked by default, so its game is filtered out until
        // setCompetitionBlocked clears the block.
        val peru = game("Alianza Lima", "Universitario").copy(liga = "Campeonato Peruano")
        assertTrue(FootballGameSettings.filterAndOrderClassificacaoGames(app, listOf(peru)).isEmpty())
        FootballGameSettings.setCompetitionBlocked(app, "Campeonato Peruano", false)
        assertEquals(listOf(peru), FootballGameSettings.filterAndOrderClassificacaoGames(app, listOf(peru)))
    }

    @Test
    fun sportsRoutesComeFromTheConfiguredUrl() {
        AppGeneralConfig.applyPayload(app, JSONObject().put("sports_api_url", "https://esportes.example/api/v2/jogos-hoje?token=abc"))
        // The last path segment is swapped for the endpoint, and the token query stays.
        assertEquals("https://esportes.example/api/v2/ao-vivo?token=abc", FutApiRoutes.aoVivo(app))
        // The league name is percent-encoded, so each space becomes %20.
        assertEquals("https://esportes.example/api/v2/campeonatos/copa%20do%20brasil/hoje?token=abc", FutApiRoutes.campeonatoHoje(app, "copa do brasil"))
        // The token also goes into a Bearer Authorization header.
        assertEquals("Bearer abc", FutApiRoutes.request(app, FutApiRoutes.campeonatos(app)).header("Authorization"))
        assertEquals("https://esportes.example/api/v2/classificacao/brasileirao?token=abc", FutApiRoutes.brasileirao(app))
        // A path that is no known endpoint stands for its folder.
        AppGeneralConfig.applyPayload(app, JSONObject().put("sports_api_url", "https://esportes.example/api/v2/painel"))
        // With painel as the last segment, jogosAmanha builds on the folder above it, while jogos
        // returns the configured URL unchanged.
        assertEquals("https://esportes.example/api/v2/jogos-amanha", FutApiRoutes.jogosAmanha(app))
        assertEquals("https://esportes.example/api/v2/painel", FutApiRoutes.jogos(app))
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Each round idles the main looper, checks the condition, then sleeps 20 ms so background
        // threads can progress. It fails after 30 s.
        val end = System.currentTimeMillis() + 30_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    // Every row of the sports list, bound as the list binds it.
    private fun rows(screen: ClassificacaoActivity): List<View> {
        // A screen without an adapter yet yields no rows.
        val list = screen.findViewById<RecyclerView>(R.id.recyclerClassificacao)
        val adapter = list.adapter ?: return emptyList()
        // Binds each position into a fresh view holder, so every item is read even if it is not
        // laid out on screen.
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    /**
     * Rows that have a score view count as games and are read as "home x away".
     */
    private fun games(screen: ClassificacaoActivity) =
        rows(screen).filter { it.text(R.id.txtPlacar) != null }.map { "${it.text(R.id.txtCasa)} x ${it.text(R.id.txtFora)}" }

    /**
     * Returns null when the view lacks that id, which is how rows of different kinds are told
     * apart.
     */
    private fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun buttons(dialog: Dialog) = views(dialog.window!!.decorView).filterIsInstance<Button>()

    private fun click(dialog: Dialog, label: String) {
        // Clicks the first Button whose text equals label, then idles the looper so the click's
        // work runs.
        buttons(dialog).first { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Each context here has its own AlarmManager shadow.
    private fun alarmsOf(context: Context) = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Keeps only alarms whose PendingIntent targets the given receiver class.
     */
    private fun alarmsFor(receiver: Class<*>, context: Context = app): List<ShadowAlarmManager.ScheduledAlarm> =
        alarmsOf(context).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    private fun cardsAlarms() = alarmsFor(FootballCardsCacheReceiver::class.java)

    private fun gameAlarms(screen: Context) = alarmsFor(GameAlarmReceiver::class.java, screen)

    private fun todaysGame(home: String): JSONObject {
        // Reads today's games straight from the stub, to compare with the alarm time. single()
        // fails unless exactly one game has that home team.
        val body = OkHttpClient().newCall(Request.Builder().url("${server.baseUrl()}/sports/jogos-hoje?token=flix-local-sports-token").build())
            .execute().use { it.body!!.string() }
        val games = JSONObject(body).getJSONArray("jogos")
        return (0 until games.length()).map { games.getJSONObject(it) }.single { it.getString("time1") == home }
    }
}
