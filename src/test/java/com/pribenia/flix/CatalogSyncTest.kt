package com.pribenia.flix

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class CatalogSyncTest {
    init {
        resetProcessState()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
    private val repo = IPTVRepo(app)
    private val stub = StubServer.start(0)

    @After
    fun stop() = stub.stop()

    /** Runs the next service the app started, as Android would, to its end; returns its class name. */
    private fun runNextService(): String? {
        val intent = shadowOf(app).nextStartedService ?: return null
        val controller = when (intent.component?.className) {
            M3UCacheService::class.java.name -> Robolectric.buildService(M3UCacheService::class.java, intent)
            ClearAndCacheService::class.java.name -> Robolectric.buildService(ClearAndCacheService::class.java, intent)
            else -> return intent.component?.className // the foreground notification
        }
        controller.create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 30_000
        while (!shadowOf(controller.get()).isStoppedBySelf) {
            check(System.currentTimeMillis() < deadline) { "service did not finish" }
            Thread.sleep(20)
        }
        controller.destroy()
        return intent.component?.className
    }

    private fun runStartedServices() {
        while (runNextService() != null) Unit
    }

    private fun movieNames(table: StubServer = stub) =
        table.table("movies").filter { it["category_id"] != "14" }.mapNotNull { it["name"] }.sorted()

    private fun storedMovies() = repo.listAllMoviesIndexedPaged(0, 100).map { it.nome }.sorted()

    @Test
    fun afterLoginTheStoreHoldsTheStubCatalogueAndTheHeaderUpdateBringsChanges() {
        runBlocking { DataRepository(app).preloadAllDataSequentially(stub.baseUrl(), "teste", "teste123") { _, _ -> } }
        runStartedServices()

        assertEquals(stub.table("live").map { it["name"] }, repo.listAllLiveChannels().map { it.nome })
        assertEquals(movieNames(), storedMovies())
        val movie = repo.getMovieById("1001")!!
        assertEquals("Filmes - Ação", movie.category)
        assertEquals("${stub.baseUrl()}/movie/teste/teste123/1001.mp4", movie.url)
        assertEquals(listOf("Séries - Drama", "Séries - Kids Desenhos", "Animes", "Novelas"), repo.listCatalogSeriesCategoriesIndexedOnly())
        assertTrue(prefs.getBoolean("cache_pronto", false))
        assertFalse(prefs.getBoolean("download_running", true))
        assertEquals(stub.table("movies").size, prefs.getInt("xtream_sync_count_vod", 0))

        // The server's list changes; the header's update button brings it and shows the sync mark.
        stub.table("movies").first { it["stream_id"] == "1002" }["name"] = "Alvo Duplo 2"
        val activity = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        activity.findViewById<ImageButton>(R.id.btnUpdate).performClick()
        runStartedServices()
        assertEquals("Alvo Duplo 2", repo.getMovieById("1002")?.nome)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.imgSyncOk).visibility)
    }

    @Test
    fun aRefusedAccountKeepsThePreviousCatalogueAndReportsTheError() {
        AuthSessionManager.saveSession(app, stub.baseUrl(), "teste", "teste123")
        assertTrue(M3UCacheService.requestStart(app, forceRebuild = true))
        runStartedServices()
        stub.table("accounts").first { it["username"] == "teste" }["password"] = "trocada"

        // As the header starts it: the account is checked first (AuthSessionManager's message).
        assertTrue(M3UCacheService.requestStart(app))
        runStartedServices()
        assertEquals(movieNames(), storedMovies())
        assertFalse(prefs.getString("download_error", "").isNullOrBlank())
        assertFalse(prefs.getBoolean("download_just_finished", true))

        // As the automatic update starts it, without the check: no section comes as a list.
        prefs.edit().remove("download_error").apply()
        HomeAutoUpdateManager.startBackgroundUpdate(app)
        runStartedServices()
        assertEquals(movieNames(), storedMovies())
        assertEquals("erro", prefs.getString("download_phase", ""))
        assertFalse(prefs.getString("download_error", "").isNullOrBlank())
    }

    @Test
    fun theSchedulerArmsItsAlarmAndTheReceiverRunsTheDueUpdate() {
        AuthSessionManager.saveSession(app, stub.baseUrl(), "teste", "teste123")
        val now = System.currentTimeMillis()
        prefs.edit().putLong("last_auto_update_success", now - 25L * 3600_000L).apply()
        DbAutoUpdateScheduler.ensureScheduled(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertTrue(alarm.triggerAtMs - now in 14L * 60_000L..16L * 60_000L)

        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        runStartedServices()
        assertEquals(movieNames(), storedMovies())
        assertTrue(prefs.getLong("last_auto_update_success", 0L) >= now)
        // The next alarm is a day after this update.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs - now >= 24L * 3600_000L)
    }

    @Test
    fun anotherServerEmptiesTheStoreThenSyncsTheNewOne() {
        AuthSessionManager.saveSession(app, stub.baseUrl(), "teste", "teste123")
        assertTrue(M3UCacheService.requestStart(app))
        runStartedServices()
        repo.saveContinueWatchingMovie(repo.getMovieById("1001")!!.copy(continuePosition = 60_000L, continueDuration = 600_000L))

        val other = StubServer.start(0)
        try {
            other.table("movies").first { it["stream_id"] == "1001" }["name"] = "Resgate no Deserto (Outro)"
            AuthSessionManager.saveSession(app, other.baseUrl(), "teste", "teste123")
            assertTrue(M3UCacheService.requestStart(app))
            assertEquals(ClearAndCacheService::class.java.name, runNextService())
            assertEquals(emptyList<String>(), storedMovies())
            assertEquals(emptyList<MovieItem>(), repo.listContinueWatchingMovies())

            runStartedServices()
            assertEquals(movieNames(other), storedMovies())
            assertNotNull(repo.getMovieById("1001")?.url?.takeIf { it.startsWith(other.baseUrl()) })
        } finally {
            other.stop()
        }
    }
}
