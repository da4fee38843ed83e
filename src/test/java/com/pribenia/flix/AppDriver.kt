package com.pribenia.flix

import android.app.Activity
import android.app.AlarmManager
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowInstrumentation
import java.net.BindException
import kotlinx.coroutines.runBlocking
import stubs.StubServer

/**
 * Plays the host's part around the app under Robolectric, as a TV does: starts the screen the manifest
 * marks as launcher, lets the main looper and the app's background threads run, keeps the screens'
 * back stack with its lifecycle, runs the services the app starts, delivers the alarms that come due,
 * and sends remote-control keys and typed text to the window in front (a dialog of the screen in
 * front when one shows), moving focus with the directional keys the app does not handle.
 */
class AppDriver {
    init {
        resetProcessState()
        // A TV is never in touch mode: buttons take focus and the first window gets a focused view.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
    }

    val app: Context = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val phase = HashMap<ActivityController<out Activity>, Phase>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var lastStartId = 0

    /** Every context that may have set an alarm: the application, each screen and service it ran. */
    private val alarmOwners = mutableListOf<Context>(app)

    val current: Activity?
        get() = top?.get()

    private val top: ActivityController<out Activity>?
        get() = controllers.lastOrNull { !it.get().isFinishing }

    /** The root views of the windows of the screen in front, the screen's own first: dialogs, popups. */
    fun windows(): List<View> {
        val activity = current ?: return emptyList()
        val decor = activity.window.decorView
        return listOf(decor) + WindowManagerGlobal.getInstance().windowViews.filter { root ->
            root !== decor && root.isShown &&
                generateSequence(root.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
        }
    }

    fun launch(): AppDriver {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
        start(main.setClassName(app, launcher))
        return settle()
    }

    /**
     * Opens [intent]'s screen over the one in front (paused, then stopped), following the launch flags
     * and launch mode as a device does: CLEAR_TASK, CLEAR_TOP, SINGLE_TOP. An intent no screen of the
     * app answers (another app's or the system's) is left alone.
     */
    fun start(intent: Intent): AppDriver {
        if (intent.component == null && intent.action == null) return this
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }
            ?: return this
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) controllers.forEach { it.get().finish() }
        val existing = controllers.lastOrNull { !it.get().isFinishing && it.get().javaClass.name == info.name }
        val reused = when {
            existing != null && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 -> {
                controllers.drop(controllers.indexOf(existing) + 1).forEach { it.get().finish() }
                if (singleTop) existing else null.also { existing.get().finish() }
            }
            existing != null && existing === top && singleTop -> existing
            else -> null
        }
        if (reused != null) {
            pause(reused)
            reused.newIntent(intent)
            retireFinished()
            return this
        }
        val covered = controllers.toList()
        covered.forEach(::pause)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out Activity>
        val screen = Robolectric.buildActivity(cls, intent).setup()
        controllers += screen
        phase[screen] = Phase.RESUMED
        alarmOwners += screen.get()
        covered.filter { !it.get().isFinishing }.forEach(::stop)
        retireFinished()
        return this
    }

    private enum class Phase { RESUMED, PAUSED, STOPPED }

    private fun pause(screen: ActivityController<out Activity>) {
        if (phase[screen] == Phase.RESUMED) screen.pause().also { phase[screen] = Phase.PAUSED }
    }

    private fun stop(screen: ActivityController<out Activity>) {
        pause(screen)
        if (phase[screen] == Phase.PAUSED) screen.stop().also { phase[screen] = Phase.STOPPED }
    }

    /**
     * Finished screens are paused, the screen left in front resumed, then they are stopped and
     * destroyed; returns whether any finished.
     */
    private fun retireFinished(): Boolean {
        val gone = controllers.filter { it.get().isFinishing }
        gone.forEach(::pause)
        top?.let { front ->
            when (phase[front]) {
                Phase.STOPPED -> front.restart().resume()
                Phase.PAUSED -> front.resume()
                else -> {}
            }
            phase[front] = Phase.RESUMED
        }
        gone.forEach { screen ->
            stop(screen)
            screen.destroy()
            phase -= screen
            controllers -= screen
        }
        return gone.isNotEmpty()
    }

    /** Creates and starts each service the app started; destroys those stopped or done. */
    private fun runServices(): Boolean {
        var changed = false
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
            val name = app.packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: continue
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create().also { alarmOwners += it.get() }
            }
            controller.get().onStartCommand(intent, 0, ++lastStartId)
            changed = true
        }
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService ?: break
            services.remove(app.packageManager.resolveService(intent, 0)?.serviceInfo?.name)?.destroy()
            changed = true
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            services.remove(it.key)
            it.value.destroy()
            changed = true
        }
        return changed
    }

    /** No service of the app is running or waiting to start. */
    val servicesDone: Boolean
        get() = services.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null

    /** Sends the PendingIntent of each alarm that has come due, on the clock of its type. */
    private fun fireDueAlarms(): Boolean {
        var fired = false
        for (manager in alarmOwners.map { it.getSystemService(AlarmManager::class.java) }.distinct()) {
            val alarms = shadowOf(manager)
            for (alarm in alarms.scheduledAlarms) {
                val rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
                val now = if (rtc) System.currentTimeMillis() else SystemClock.elapsedRealtime()
                if (alarm.triggerAtTime <= now) {
                    alarms.fireAlarm(alarm)
                    fired = true
                }
            }
        }
        return fired
    }

    /**
     * Runs the main looper, its clock following real time, and follows started screens, services and
     * due alarms until nothing changes for [quietMs].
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
            // A screen that starts another and finishes leaves for the new one: the one below stays stopped.
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: controllers.firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
            next?.let(::start)
            val changed = (next != null) or retireFinished() or runServices() or fireDueAlarms()
            if (changed) {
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

    /**
     * A key name (UP, DOWN, LEFT, RIGHT, ENTER, BACK, MENU, DEL; LONG_ before one holds it), WAIT (the
     * app runs a few seconds) or "text:…" typed into the focused field of the window in front.
     */
    fun send(step: String): AppDriver {
        val window = windows().lastOrNull() ?: return this
        if (step.startsWith("text:")) {
            (window.findFocus() as? EditText)?.append(step.removePrefix("text:"))
            return settle()
        }
        val held = step.uppercase().startsWith("LONG_")
        val name = step.uppercase().removePrefix("LONG_")
        if (name == "WAIT") return settle(timeoutMs = 5_000, quietMs = 5_000)
        val code = when (name) {
            "UP" -> KeyEvent.KEYCODE_DPAD_UP
            "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
            "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
            "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "ENTER" -> KeyEvent.KEYCODE_DPAD_CENTER
            "BACK" -> KeyEvent.KEYCODE_BACK
            "MENU" -> KeyEvent.KEYCODE_MENU
            "DEL" -> KeyEvent.KEYCODE_DEL
            else -> throw IllegalArgumentException("unknown key $step")
        }
        val downAt = SystemClock.uptimeMillis()
        if (!window.dispatchKeyEvent(KeyEvent(downAt, downAt, KeyEvent.ACTION_DOWN, code, 0))) moveFocus(window, code)
        // Held down, the key's long press comes due on the looper.
        if (held) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1_000))
        window.dispatchKeyEvent(KeyEvent(downAt, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        return settle()
    }

    /** What the framework does with a directional key no view handled: focus moves that way. */
    private fun moveFocus(root: View, code: Int) {
        val direction = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return
        }
        val focused = root.findFocus() ?: run { root.restoreDefaultFocus(); return }
        val next = focused.focusSearch(direction)
        if (next != null && next !== focused) {
            val rect = Rect()
            focused.getFocusedRect(rect)
            (root as? ViewGroup)?.run {
                offsetDescendantRectToMyCoords(focused, rect)
                offsetRectIntoDescendantCoords(next, rect)
            }
            if (next.requestFocus(direction, rect)) return
        }
        root.dispatchUnhandledMove(focused, direction)
    }

    /** Texts of the visible views of the screen in front and of its dialogs, in layout order. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            // As the screen shows it: a password field's dots.
            if (view is TextView && view.text.isNotBlank()) out += (view.transformationMethod?.getTransformation(view.text, view) ?: view.text).toString()
            else if (view !is ViewGroup && !view.contentDescription.isNullOrBlank()) out += view.contentDescription.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        windows().forEach(::walk)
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
    // The previous tests' applications started their boot maintenance, which would run into this test;
    // the newest thread is the present application's own.
    Thread.getAllStackTraces().keys.filter { it.name == "boot-maintenance" }.sortedBy { it.id }.dropLast(1).forEach { it.interrupt() }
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

/** ...and the catalogue its sync stored (the login's sync, whose services the driver runs as the system would). */
internal fun AppDriver.loggedInWithCatalogue(server: StubServer) {
    loggedIn(server)
    runBlocking { DataRepository(app).preloadAllDataSequentially(server.baseUrl(), "teste", "teste123") { _, _ -> } }
    until(60_000) { it.servicesDone }
    val repo = IPTVRepo(app)
    check(repo.listAllMoviesIndexedPaged(0, 100).size == 28 && repo.listAllSeriesIndexedPaged(0, 100).isNotEmpty() && repo.listAllLiveChannels().isNotEmpty()) {
        "catalogue not synced"
    }
}
