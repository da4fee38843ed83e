package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.BindException
import kotlinx.coroutines.runBlocking
import stubs.StubServer

/**
 * Plays the host's part around the app under Robolectric: starts the screen the manifest marks as
 * launcher, lets the main looper and the app's background threads run, opens the screens the app
 * starts, and sends remote-control keys and typed text to the screen in front.
 */
class AppDriver {
    init {
        resetProcessState()
    }

    val app: Context = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    val current: Activity?
        get() = controllers.lastOrNull { !it.get().isFinishing }?.get()

    fun launch(): AppDriver {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
        start(main.setClassName(app, launcher))
        return settle()
    }

    fun start(intent: Intent): AppDriver {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        controllers += Robolectric.buildActivity(cls, intent).setup()
        return this
    }

    /**
     * Runs the main looper, its clock following real time, and follows started screens until nothing
     * changes for [quietMs].
     */
    fun settle(timeoutMs: Long = 15_000, quietMs: Long = 1_200): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        var lastChange = System.currentTimeMillis()
        var clock = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // The looper's clock follows real time, so the app's delayed posts come due.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - clock))
            clock = now
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: controllers.firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
            if (next != null && next.component != null) {
                controllers.filter { it.get().isFinishing }.forEach { runCatching { it.pause().stop().destroy() } }
                start(next)
                lastChange = System.currentTimeMillis()
                continue
            }
            if (System.currentTimeMillis() - lastChange >= quietMs) break
            Thread.sleep(40)
        }
        return this
    }

    /** Keeps the app running (following started screens) until [done] holds or the time is up. */
    fun until(timeoutMs: Long = 30_000, done: (AppDriver) -> Boolean): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done(this) && System.currentTimeMillis() < end) settle(timeoutMs = 200, quietMs = 100)
        return this
    }

    /** A key name (UP, DOWN, LEFT, RIGHT, ENTER, BACK) or "text:…" typed into the focused field. */
    fun send(step: String): AppDriver {
        val activity = current ?: return this
        if (step.startsWith("text:")) {
            (activity.window.decorView.findFocus() as? EditText)?.append(step.removePrefix("text:"))
        } else {
            val code = when (step.uppercase()) {
                "UP" -> KeyEvent.KEYCODE_DPAD_UP
                "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
                "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
                "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
                "ENTER" -> KeyEvent.KEYCODE_DPAD_CENTER
                "BACK" -> KeyEvent.KEYCODE_BACK
                else -> throw IllegalArgumentException("unknown key $step")
            }
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        return settle()
    }

    /** Texts of the visible views of the screen in front, in layout order. */
    fun texts(): List<String> {
        val root = current?.window?.decorView ?: return emptyList()
        val out = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
            else if (view !is ViewGroup && !view.contentDescription.isNullOrBlank()) out += view.contentDescription.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun click(id: Int): AppDriver {
        current!!.findViewById<View>(id).performClick()
        return settle()
    }

    fun type(id: Int, text: String): AppDriver {
        current!!.findViewById<EditText>(id).setText(text)
        return this
    }
}

/**
 * Robolectric gives each test a new application but keeps the app's static state: what a new
 * process would start without (database singletons of the previous test's files, one-shot guards,
 * a sync requested by the previous test) is reset here.
 */
fun resetProcessState() {
    // The previous test's application started its boot maintenance, which would run into this test.
    Thread.getAllStackTraces().keys.filter { it.name == "boot-maintenance" }.forEach { it.interrupt() }
    for ((cls, name) in listOf(UserDB::class.java to "instance", IPTVDb::class.java to "instance", M3UCacheService::class.java to "owner")) {
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    RemoteMessageManager::class.java.getDeclaredField("inFlight").apply { isAccessible = true }.setBoolean(RemoteMessageManager, false)
    // Its client keeps a pooled connection to the previous test's stub, and it does not retry one that failed.
    (RemoteMessageManager::class.java.getDeclaredField("http").apply { isAccessible = true }.get(RemoteMessageManager) as okhttp3.OkHttpClient).connectionPool.evictAll()
    // The home's memory caches (a new process starts without them).
    HomeMemoryCache.clear()
    VxCoreStartupPreloader.clear()
    Premium4HomeCache.clear(RuntimeEnvironment.getApplication())
    for ((cls, name) in listOf(MacPanelSync::class.java to "reactivationInProgress", PanelSessionState::class.java to "logoutInProgress")) {
        (cls.getDeclaredField(name).apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
    }
    // EPG: the guide caches in memory (short EPG, the cached XMLTV file's parse, the live guide).
    EpgManager.clearCache()
    EPGCacheRepo.invalidateMemoryCache()
    (LiveEpgManager::class.java.getDeclaredField("memory").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The panel colours a screen applied (AppAccentManager keeps them in memory).
    AppAccentManager::class.java.getDeclaredField("cachedPalette").apply { isAccessible = true }.set(null, null)
    // The details screens' memory of the server's and TMDB's data.
    MovieDetailsActivity.detailsMemory.clear()
    SeriesDetailsActivity.episodeTmdb.clear()
    // The shared live player of the previous test's screens, and its clock-based guards.
    runCatching { SharedPlayerManager.release() }
    for (name in listOf("lastPlaybackErrorAt", "lastSwitchAtMs")) {
        SharedPlayerManager::class.java.getDeclaredField(name).apply { isAccessible = true }.setLong(SharedPlayerManager, 0L)
    }
    // The channel list's last click (a second click on the same channel soon after opens the full screen).
    FullscreenChannelOpener::class.java.getDeclaredField("ultimoCliqueCanalKey").apply { isAccessible = true }.set(null, "")
}

/**
 * The stub on the shipped panel port (app.json points the app at 127.0.0.1:18080); another build on
 * this machine may hold the port for a while.
 */
internal fun startPanelStub(): StubServer {
    repeat(120) {
        try {
            return StubServer.start(18080)
        } catch (_: BindException) {
            Thread.sleep(500)
        }
    }
    return StubServer.start(18080)
}

/** What a finished login leaves on a linked device (…:01): its line on [server], stored... */
internal fun loggedIn(server: StubServer) {
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences("pending_device_snapshot", Context.MODE_PRIVATE).edit().putString("mac", "AA:BB:CC:00:00:01").commit()
    AuthSessionManager.saveSession(app, server.baseUrl(), "teste", "teste123")
    val mac = MacPanelSync.preferredDeviceMac(app, DeviceIdentity.normalizedMac(app))
    UserDB.getInstance(app).salvar(mac, server.baseUrl(), "teste", "teste123", "", "", "")
}

/** ...and the catalogue its sync stored (the login's sync, with M3UCacheService run as the system would). */
internal fun loggedInWithCatalogue(server: StubServer) {
    val app = RuntimeEnvironment.getApplication()
    loggedIn(server)
    runBlocking { DataRepository(app).preloadAllDataSequentially(server.baseUrl(), "teste", "teste123") { _, _ -> } }
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        if (intent.component?.className != M3UCacheService::class.java.name) continue
        val service = Robolectric.buildService(M3UCacheService::class.java, intent).create()
        service.get().onStartCommand(intent, 0, 1)
        val end = System.currentTimeMillis() + 30_000
        while (!shadowOf(service.get()).isStoppedBySelf && System.currentTimeMillis() < end) Thread.sleep(20)
        service.destroy()
    }
    val repo = IPTVRepo(app)
    check(repo.listAllMoviesIndexedPaged(0, 100).size == 28 && repo.listAllSeriesIndexedPaged(0, 100).isNotEmpty() && repo.listAllLiveChannels().isNotEmpty()) {
        "catalogue not synced"
    }
}
