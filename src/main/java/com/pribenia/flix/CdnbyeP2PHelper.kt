/*
 * Wraps an optional peer-to-peer HLS engine that is reached only through reflection, so the app
 * still builds and runs when the engine's classes are absent. Settings in the "player" preferences
 * decide whether P2P is tried at all. resolve lazily builds one shared engine through
 * ensureInitialized, installs three dynamic proxies (buffer reporting, statistics, exceptions) and
 * asks the engine to rewrite the stream URL, returning "" whenever the caller should play the
 * original URL. The engine handle, counters and last error are process-wide singleton state held
 * in volatile fields and atomics, with one lock around building and teardown. ensureInitialized
 * calls release whenever the stored token or tracker changes.
 */
package com.pribenia.flix

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import java.lang.reflect.Proxy
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

object CdnbyeP2PHelper {
    private const val TAG = "CdnbyeP2P"

    const val KEY_ENGINE = "p2p_engine"
    const val KEY_TOKEN = "cdnbye_token"
    const val KEY_ACCOUNT = "cdnbye_account"
    const val KEY_TRACKER = "cdnbye_tracker"

    const val ENGINE_AUTO = "auto"
    const val ENGINE_CDNBYE = "cdnbye"
    const val ENGINE_NOVAGE = "novage"
    const val ENGINE_BINSTREAM = "binstream"

    /**
     * Snapshot returned by status; the byte counters add up from the last release, and error holds
     * at most 240 characters.
     */
    data class Status(
        val configured: Boolean,
        val connected: Boolean,
        val peers: Int,
        val httpBytes: Long,
        val p2pDownloadedBytes: Long,
        val p2pUploadedBytes: Long,
        val error: String,
    )

    /**
     * engineInstance and engineClass are set together only after a successful init and cleared
     * together; every reflective call returns early when either is null.
     */
    @Volatile private var engineInstance: Any? = null
    @Volatile private var engineClass: Class<*>? = null
    /**
     * Hold the proxies installed on the engine; they are only assigned on a successful attach and
     * cleared by release.
     */
    @Volatile private var playerInteractorProxy: Any? = null
    @Volatile private var statisticsProxy: Any? = null
    @Volatile private var exceptionProxy: Any? = null
    /**
     * The token and tracker the current engine was built with, compared by ensureInitialized to
     * decide whether to rebuild.
     */
    @Volatile private var activeToken: String = ""
    @Volatile private var activeTracker: String = ""
    /**
     * The URL passed to the last resolve, which restart hands back to the engine.
     */
    @Volatile private var lastOriginalUrl: String = ""
    @Volatile private var connected: Boolean = false
    @Volatile private var peerCount: Int = 0
    @Volatile private var lastError: String = ""
    /**
     * Totals from the statistics callbacks; only release resets them.
     */
    private val httpDownloaded = AtomicLong(0L)
    private val p2pDownloaded = AtomicLong(0L)
    private val p2pUploaded = AtomicLong(0L)
    private val lock = Any()

    fun selectedEngine(context: Context): String {
        // Missing or unknown values fall back to novage, e.g. " CDNBYE " becomes "cdnbye" and
        // "foo" becomes "novage".
        val raw = context.getSharedPreferences("player", Context.MODE_PRIVATE)
            .getString(KEY_ENGINE, ENGINE_NOVAGE)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        return when (raw) {
            ENGINE_AUTO, ENGINE_CDNBYE, ENGINE_NOVAGE, ENGINE_BINSTREAM -> raw
            else -> ENGINE_NOVAGE
        }
    }

    fun token(context: Context): String {
        return context.getSharedPreferences("player", Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, "")
            ?.trim()
            .orEmpty()
    }

    fun tracker(context: Context): String {
        return context.getSharedPreferences("player", Context.MODE_PRIVATE)
            .getString(KEY_TRACKER, "")
            ?.trim()
            .orEmpty()
    }

    fun isConfigured(context: Context): Boolean = token(context).isNotBlank()

    fun shouldTry(context: Context, url: String): Boolean {
        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        // P2P counts as enabled when the boolean flag is true or playback_mode is "p2p"; the
        // flag's default also comes from playback_mode, so mode "p2p" wins even when the flag is
        // stored as false.
        val p2pEnabled = prefs.getBoolean("p2p_enabled", prefs.getString("playback_mode", "iptv") == "p2p") ||
            prefs.getString("playback_mode", "iptv") == "p2p"
        val engine = selectedEngine(context)
        // Only the cdnbye and auto engine choices go through this helper, so the novage default
        // makes this return false.
        return p2pEnabled &&
            isHls(url) &&
            isConfigured(context) &&
            (engine == ENGINE_CDNBYE || engine == ENGINE_AUTO)
    }

    /**
     * Returns the engine's rewritten http(s) URL, or "" when P2P is off, init fails or nothing
     * usable comes back.
     */
    fun resolve(context: Context, player: ExoPlayer, originalUrl: String, channelKey: String): String {
        if (!shouldTry(context, originalUrl)) return ""
        return try {
            if (!ensureInitialized(context.applicationContext, player)) return ""
            attachPlayerInteractor(player)

            // Read again after init because a release on another thread may have cleared the
            // fields in between.
            val cls = engineClass ?: return ""
            val engine = engineInstance ?: return ""
            val safeChannelKey = sanitizeChannelKey(channelKey)
            // Prefer the channel-keyed variant, fall back to the single-argument one when it yields nothing
            val parsed = (if (safeChannelKey.isBlank()) {
                null
            } else {
                // A missing two-argument overload or a failed invoke becomes null, which sends
                // control to the one-argument fallback.
                runCatching {
                    val method = cls.getMethod("parseStreamUrl", String::class.java, String::class.java)
                    method.invoke(engine, originalUrl, safeChannelKey) as? String
                }.getOrNull()
            })
                ?.takeIf { it.isNotBlank() }
                ?: runCatching {
                    val method = cls.getMethod("parseStreamUrl", String::class.java)
                    method.invoke(engine, originalUrl) as? String
                }.getOrNull()
                ?: ""

            // Recorded even when parsing yields nothing, so restart can still reuse this URL.
            lastOriginalUrl = originalUrl
            // Any result without an http or https scheme, such as an empty or relative string,
            // turns into "" so the caller falls back.
            parsed.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }.orEmpty()
        } catch (error: Throwable) {
            // Any Throwable, including a missing engine class, is stored for status and reported
            // as "".
            recordError(error)
            ""
        }
    }

    fun pause() {
        runCatching {
            val cls = engineClass ?: return@runCatching
            val engine = engineInstance ?: return@runCatching
            val method = cls.getMethod("stopP2p")
            method.invoke(engine)
        }
        // Cleared whether or not stopP2p succeeded; peer count and byte totals are kept.
        connected = false
    }

    fun restart(context: Context) {
        // Needs a URL from an earlier resolve; after release it is blank and restart does nothing.
        // A malformed URL throws inside runCatching and is dropped.
        val url = lastOriginalUrl.trim()
        if (url.isBlank()) return
        runCatching {
            val cls = engineClass ?: return@runCatching
            val engine = engineInstance ?: return@runCatching
            val method = cls.getMethod("restartP2p", Context::class.java, URL::class.java)
            method.invoke(engine, context.applicationContext, URL(url))
        }
    }

    fun release() {
        // ensureInitialized calls this while already holding lock; JVM monitors are reentrant, so
        // that does not deadlock.
        synchronized(lock) {
            runCatching {
                val cls = engineClass
                val engine = engineInstance
                if (cls != null && engine != null) {
                    // Each teardown step is wrapped on its own so one failing call does not skip
                    // the rest.
                    runCatching { cls.getMethod("unregisterExceptionListener").invoke(engine) }
                    runCatching { cls.getMethod("stopP2p").invoke(engine) }
                    runCatching { cls.getMethod("shutdown").invoke(engine) }
                }
            }
            // lastError is left as is, so status still reports the last failure after a release.
            engineInstance = null
            engineClass = null
            activeToken = ""
            activeTracker = ""
            lastOriginalUrl = ""
            playerInteractorProxy = null
            statisticsProxy = null
            exceptionProxy = null
            connected = false
            peerCount = 0
            httpDownloaded.set(0L)
            p2pDownloaded.set(0L)
            p2pUploaded.set(0L)
        }
    }

    /**
     * configured is read live from preferences and the other values from fields, so the snapshot
     * is not atomic across fields.
     */
    fun status(context: Context): Status {
        return Status(
            configured = isConfigured(context),
            connected = connected,
            peers = peerCount,
            httpBytes = httpDownloaded.get(),
            p2pDownloadedBytes = p2pDownloaded.get(),
            p2pUploadedBytes = p2pUploaded.get(),
            error = lastError,
        )
    }

    /**
     * Double-checked: an unlocked fast path reuses a matching engine, then the same check is
     * repeated under lock before rebuilding.
     */
    private fun ensureInitialized(context: Context, player: ExoPlayer): Boolean {
        val token = token(context)
        val tracker = tracker(context)
        if (token.isBlank()) return false
        if (engineInstance != null && token == activeToken && tracker == activeTracker) {
            attachPlayerInteractor(player)
            return true
        }

        synchronized(lock) {
            if (engineInstance != null && token == activeToken && tracker == activeTracker) {
                attachPlayerInteractor(player)
                return true
            }
            // Drops the old engine and zeroes the counters before building one for the new token
            // or tracker.
            release()

            return try {
                val p2pConfigClass = Class.forName("com.cdnbye.core.p2p.P2pConfig")
                val builderClass = Class.forName("com.cdnbye.core.p2p.P2pConfig\$Builder")
                val builder = builderClass.getDeclaredConstructor().newInstance()

                // Values are passed boxed; invokeBuilder skips quietly any setter that is missing
                // or whose parameter type does not match.
                invokeBuilder(builderClass, builder, "logEnabled", false)
                invokeBuilder(builderClass, builder, "p2pEnabled", true)
                invokeBuilder(builderClass, builder, "waitForPeer", false)
                invokeBuilder(builderClass, builder, "isSetTopBox", true)
                invokeBuilder(builderClass, builder, "wifiOnly", false)
                invokeBuilder(builderClass, builder, "maxPeerConnections", 6)
                invokeBuilder(builderClass, builder, "memoryCacheCountLimit", 18)
                // 64 × 1024 × 1024 = 67,108,864 bytes, passed as a Long so it only matches a long
                // or Long setter.
                invokeBuilder(builderClass, builder, "diskCacheLimit", 64L * 1024L * 1024L)
                // The tracker is applied only with an http, https, ws or wss scheme; otherwise the
                // engine keeps its own default.
                if (tracker.startsWith("http://", true) || tracker.startsWith("https://", true) || tracker.startsWith("ws://", true) || tracker.startsWith("wss://", true)) {
                    invokeBuilder(builderClass, builder, "announce", tracker)
                }

                val config = builderClass.getMethod("build").invoke(builder)
                val cls = Class.forName("com.cdnbye.sdk.P2pEngine")
                val init = cls.getMethod("init", Context::class.java, String::class.java, p2pConfigClass)
                // A static call, hence the null receiver.
                val instance = init.invoke(null, context.applicationContext, token, config)
                // Returns false with no fields assigned and lastError unchanged.
                if (instance == null) return false

                // Fields are assigned before the attach calls because each attach method returns
                // early while they are null.
                engineClass = cls
                engineInstance = instance
                activeToken = token
                activeTracker = tracker
                lastError = ""
                attachPlayerInteractor(player)
                attachStatisticsListener()
                attachExceptionListener()
                true
            } catch (error: Throwable) {
                recordError(error)
                // Leaves the engine cleared so the next resolve tries a full init again.
                engineClass = null
                engineInstance = null
                false
            }
        }
    }

    /**
     * The proxy answers onBufferedDuration with how far the buffer runs ahead in ms, floored at 0,
     * e.g. bufferedPosition 12000 and currentPosition 9500 give 2500.
     */
    private fun attachPlayerInteractor(player: ExoPlayer) {
        val cls = engineClass ?: return
        val engine = engineInstance ?: return
        runCatching {
            val interactorInterface = Class.forName("com.cdnbye.core.p2p.PlayerInteractor")
            val proxy = Proxy.newProxyInstance(
                interactorInterface.classLoader,
                arrayOf(interactorInterface)
            ) { _, method, _ ->
                when (method.name) {
                    "onBufferedDuration" -> {
                        (player.bufferedPosition - player.currentPosition).coerceAtLeast(0L)
                    }
                    "toString" -> "MegaFlixCdnbyePlayerInteractor"
                    else -> 0L
                }
            }
            // Called on every resolve, so the engine always queries the player passed most
            // recently.
            val method = cls.getMethod("setPlayerInteractor", interactorInterface)
            method.invoke(engine, proxy)
            playerInteractorProxy = proxy
        }.onFailure { recordError(it) }
    }

    private fun attachStatisticsListener() {
        val cls = engineClass ?: return
        val engine = engineInstance ?: return
        runCatching {
            val listenerInterface = Class.forName("com.cdnbye.core.p2p.P2pStatisticsListener")
            val proxy = Proxy.newProxyInstance(
                listenerInterface.classLoader,
                arrayOf(listenerInterface)
            ) { _, method, args ->
                val value = args?.getOrNull(0)
                // connected comes from the first argument, peers is the size of the passed
                // collection, and the byte callbacks add to the totals; a non-number adds 0.
                when (method.name) {
                    "onServerConnected" -> connected = value as? Boolean ?: false
                    "onPeers" -> peerCount = (value as? Collection<*>)?.size ?: 0
                    "onHttpDownloaded" -> httpDownloaded.addAndGet((value as? Number)?.toLong() ?: 0L)
                    "onP2pDownloaded" -> p2pDownloaded.addAndGet((value as? Number)?.toLong() ?: 0L)
                    "onP2pUploaded" -> p2pUploaded.addAndGet((value as? Number)?.toLong() ?: 0L)
                }
                // The same null is returned for every callback, which suits callbacks that return
                // nothing.
                null
            }
            val method = cls.getMethod("addP2pStatisticsListener", listenerInterface)
            method.invoke(engine, proxy)
            statisticsProxy = proxy
        }.onFailure { recordError(it) }
    }

    private fun attachExceptionListener() {
        val cls = engineClass ?: return
        val engine = engineInstance ?: return
        runCatching {
            val listenerInterface = Class.forName("com.cdnbye.core.p2p.EngineExceptionListener")
            val proxy = Proxy.newProxyInstance(
                listenerInterface.classLoader,
                arrayOf(listenerInterface)
            ) { _, method, args ->
                if (method.name.startsWith("on")) {
                    // Any callback whose name starts with "on" counts as an error; its first
                    // argument's text, cut to 240 characters, becomes lastError.
                    val data = args?.getOrNull(0)?.toString().orEmpty()
                    lastError = data.take(240)
                    connected = false
                }
                null
            }
            val method = cls.getMethod("registerExceptionListener", listenerInterface)
            method.invoke(engine, proxy)
            exceptionProxy = proxy
        }.onFailure { recordError(it) }
    }

    /**
     * Picks the first public one-parameter method with this name and a compatible type; settings
     * are best-effort because a missing setter returns and a failed invoke is swallowed.
     */
    private fun invokeBuilder(builderClass: Class<*>, builder: Any, name: String, value: Any) {
        val method = builderClass.methods.firstOrNull {
            it.name == name &&
                it.parameterTypes.size == 1 &&
                isCompatible(it.parameterTypes[0], value.javaClass)
        } ?: return
        runCatching { method.invoke(builder, value) }
    }

    /**
     * isAssignableFrom rejects boxed values for primitive parameters, so boolean, int and long are
     * mapped to their wrappers; e.g. a boxed 6 matches an int parameter. Other primitives never
     * match.
     */
    private fun isCompatible(parameter: Class<*>, value: Class<*>): Boolean {
        if (parameter.isAssignableFrom(value)) return true
        return when (parameter) {
            java.lang.Boolean.TYPE -> value == java.lang.Boolean::class.java
            java.lang.Integer.TYPE -> value == Integer::class.java
            java.lang.Long.TYPE -> value == java.lang.Long::class.java
            else -> false
        }
    }

    private fun sanitizeChannelKey(value: String): String {
        return value
            .trim()
            .replace(Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://"), "")
            .replace(Regex("[?&](username|password)=[^&]*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("[^A-Za-z0-9._-]+"), "_")
            .replace(Regex("_+"), "_")
            .trim('_')
            .take(96)
    }

    /**
     * A case-insensitive substring test, so "m3u8" in the path or in one of these query parameters
     * marks the URL as HLS.
     */
    private fun isHls(url: String): Boolean {
        val normalized = url.trim().lowercase(Locale.ROOT)
        return normalized.contains(".m3u8") ||
            normalized.contains("output=m3u8") ||
            normalized.contains("type=m3u8") ||
            normalized.contains("format=m3u8") ||
            normalized.contains("extension=m3u8")
    }

    private fun recordError(error: Throwable) {
        // Walks to the deepest cause, which for a reflective call's InvocationTargetException is
        // the engine's own exception.
        val root = generateSequence(error) { it.cause }.last()
        lastError = (root.message ?: root.javaClass.simpleName).take(240)
        // Every recorded error also marks the engine as disconnected.
        connected = false
    }
}
