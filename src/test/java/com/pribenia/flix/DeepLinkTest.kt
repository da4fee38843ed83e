package com.pribenia.flix

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Launcher intents and links (LauncherDeepLinkActivity), and the boot maintenance task. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /**
     * Runs before app is read, and once per test, since JUnit builds a new instance for every test
     * method.
     */
    init {
        resetProcessState()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Stores a session and two live channels in IPTVRepo; the SporTV HD entry is the one the
     * launcher name Sportv must resolve to, with its quality word dropped.
     */
    private fun loggedIn() {
        AuthSessionManager.saveSession(app, "http://127.0.0.1:9", "teste", "teste123")
        IPTVRepo(app).replaceLive(
            listOf(Category("1", "Esportes")),
            listOf(
                LiveItem("SporTV HD", "logo1", "http://127.0.0.1:9/live/teste/teste123/11.m3u8", "sportv.br", "Esportes", 11),
                LiveItem("Jornal 24 Horas", "logo2", "http://127.0.0.1:9/live/teste/teste123/12.m3u8", "", "Esportes", 12)
            )
        )
    }

    /** Sends the intent to the deep-link screen and returns the screen it starts. */
    private fun open(intent: Intent): Intent? {
        val activity = Robolectric.buildActivity(LauncherDeepLinkActivity::class.java, intent.setClass(app, LauncherDeepLinkActivity::class.java)).setup().get()
        // The activity may finish only after background work, so the loop idles the main looper
        // every 20 ms and gives up after ten seconds; on timeout whatever was started, or null, is
        // still returned.
        val end = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Null means no screen was started, which the tests use to recognise a rejected channel or
        // link.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun launcherIntentsAndLinksOpenTheirScreensWhenLoggedIn() {
        loggedIn()
        // The title goes in under the key title but must come out under titulo, so the keys differ
        // on each side of the activity.
        val movie = open(Intent(LauncherDeepLinkActivity.ACTION_OPEN_MOVIE_DETAILS).putExtra("movie_id", 42).putExtra("title", "Alvo Duplo"))!!
        assertEquals(MovieDetailsActivity::class.java.name, movie.component!!.className)
        assertEquals(42, movie.getIntExtra("movie_id", 0))
        assertEquals("Alvo Duplo", movie.getStringExtra("titulo"))

        val series = open(Intent(Intent.ACTION_VIEW, Uri.parse("flix://open/series?series_id=7&title=Mar")))!!
        assertEquals(SeriesDetailsActivity::class.java.name, series.component!!.className)
        assertEquals(7, series.getIntExtra("series_id", 0))
        // A launcher that sends the ids as text still hands on the numbers.
        assertEquals(42, open(Intent(LauncherDeepLinkActivity.ACTION_OPEN_MOVIE_DETAILS).putExtra("movie_id", "42"))!!.getIntExtra("movie_id", 0))
        assertEquals(7, open(Intent(LauncherDeepLinkActivity.ACTION_OPEN_SERIES_DETAILS).putExtra("series_id", "7"))!!.getIntExtra("series_id", 0))

        // A channel named by the launcher is found in the catalogue store, quality words aside.
        val channel = open(Intent(LauncherDeepLinkActivity.ACTION_PLAY_CHANNEL).putExtra("canal_nome", "Sportv"))!!
        assertEquals(PlayerActivityTv::class.java.name, channel.component!!.className)
        assertEquals("SporTV HD", channel.getStringExtra("canal_nome"))
        assertEquals("http://127.0.0.1:9/live/teste/teste123/11.m3u8", channel.getStringExtra("url"))

        // An unknown name starts nothing and shows a toast instead, read back through ShadowToast.
        assertNull(open(Intent(LauncherDeepLinkActivity.ACTION_PLAY_CHANNEL).putExtra("canal_nome", "Canal Inexistente")))
        assertEquals("Canal não encontrado no app-TV", ShadowToast.getTextOfLatestToast())

        // A path that is not handled is rejected the same way, with its own toast text.
        assertNull(open(Intent(Intent.ACTION_VIEW, Uri.parse("flix://open/musicas/1"))))
        assertEquals("Link inválido", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loggedOutTheLauncherOpensLoginWithItsMessage() {
        // No loggedIn() here, so with no session the movie intent is turned into the login screen,
        // which carries a message extra.
        val login = open(Intent(LauncherDeepLinkActivity.ACTION_OPEN_MOVIE_DETAILS).putExtra("movie_id", 42))!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("Faça login no app-TV para abrir este conteúdo", login.getStringExtra("login_message"))
    }

    @Test
    fun bootMaintenanceArmsTheUpdateAlarms() {
        // Constructed with 0L and the context, then invoked as a function; the alarms are read
        // afterwards from the shadow AlarmManager.
        BootMaintenanceTask(0L, app)()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Maps each alarm's PendingIntent back to the receiver class it would fire, so the checks
        // do not depend on trigger times or on the order of the alarms.
        val targets = alarms.map { shadowOf(it.operation).savedIntent.component?.className }
        assertTrue(targets.toString(), DbAutoUpdateReceiver::class.java.name in targets)
        assertTrue(targets.toString(), FootballCardsCacheReceiver::class.java.name in targets)
        // The guide cache was never downloaded: it is due now, then daily.
        assertTrue(targets.toString(), EpgNodeCacheReceiver::class.java.name in targets)
        // Drains started services until the shadow returns null, since the guide service need not
        // be the first one queued.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), EPGCacheService::class.java.name in started)
    }
}
