/*
 * Keeps the TV player's P2P settings in the shared "player" preferences in step with a panel
 * configuration fetched over HTTP. ensureFresh answers from stored values while the last
 * successful sync is under five minutes old. Otherwise it queues the caller's callback and lets at
 * most one fetch run on a background thread. That fetch parses the JSON, stores the values through
 * applyRemoteConfig, and then in its finally block records the outcome, restarts playback when
 * something changed, and posts every queued callback on the main thread. The other public
 * functions read those same keys to decide whether P2P is allowed or switched on, and which label
 * to show.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Synchronizes the panel's P2P configuration with the Android TV player.
 */
object P2PPanelConfigManager {
    /**
     * Keys in the "player" preferences. PREF_LAST_SYNC is written only after a successful sync, so
     * a failed sync leaves the cache expired and the next call fetches again.
     */
    private const val PREF_PANEL_ENABLED = "p2p_panel_enabled"
    private const val PREF_PANEL_ENGINE = "p2p_panel_requested_engine"
    private const val PREF_LAST_SYNC = "p2p_panel_last_sync"
    private const val PREF_LAST_PANEL_OK = "p2p_panel_last_ok"
    private const val PREF_LAST_STATUS = "p2p_panel_last_status"
    private const val PREF_CONFIG_VERSION = "p2p_panel_config_version"

    /**
     * Five minutes. A call made 4m59s after a sync is answered from preferences; a call at 5m00s
     * fetches.
     */
    private const val DEFAULT_TTL_MS = 5 * 60_000L
    private const val ENGINE_NODE = "node_webrtc"

    // P2P configuration keys stored in the common `player` preferences.
    const val KEY_NOVAGE_SWARM_PREFIX = "novage_swarm_prefix"
    const val KEY_NOVAGE_PORT = "novage_port"
    const val KEY_BINSTREAM_ACCESS_CODE = "binstream_access_code"

    /**
     * A single daemon thread, so fetches never overlap and the thread does not keep the process
     * alive.
     */
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "p2p-panel-tv").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * True while a fetch is running. It is set and cleared under callbacksLock together with
     * pendingCallbacks, so a caller either joins the running fetch or starts a new one.
     */
    private val loading = AtomicBoolean(false)
    private val callbacksLock = Any()
    private val pendingCallbacks = ArrayList<(Boolean) -> Unit>()

    /**
     * Built on first use from TheFullTvApp.instance, so the application instance must exist before
     * the first fetch.
     */
    private val http: OkHttpClient by lazy {
        AppHttpClientFactory.newBuilder(TheFullTvApp.instance.applicationContext)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Fetches the panel P2P configuration unless the last successful sync is within the TTL.
     * [onComplete] receives whether the panel enabled P2P and a usable engine is configured.
     */
    fun ensureFresh(
        context: Context,
        force: Boolean = false,
        onComplete: ((Boolean) -> Unit)? = null,
    ) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("player", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(PREF_LAST_SYNC, 0L)
        // A negative difference, as when the clock moves back, falls outside the range and forces
        // a fetch. With last = 0 on first run the difference is huge, so it also fetches. force
        // skips the cache entirely.
        if (!force && now - last in 0 until DEFAULT_TTL_MS) {
            // The cached answer is also delivered through a main-thread post, never synchronously.
            callback(onComplete, isPanelEnabled(app) && hasUsableEngine(app))
            return
        }

        // Queuing and the compare-and-set share a lock with the drain in the finally block. A
        // callback added just as a fetch ends is therefore either drained by it or starts a new
        // fetch, and is never dropped.
        synchronized(callbacksLock) {
            onComplete?.let(pendingCallbacks::add)
            // This return leaves ensureFresh; the callback stays queued for the fetch already in
            // flight.
            if (!loading.compareAndSet(false, true)) return
        }

        io.execute {
            var panelEnabled = false
            var success = false
            var restartPlayback = false
            try {
                // An init failure is ignored; a blank route that may follow is handled just below.
                runCatching { VxEndpointRuntime.init(app) }
                val route = VxEndpointRuntime.appRoute("p2p_config", mapOf("device_type" to "tv"))
                if (route.isBlank()) {
                    updateDiagnostic(app, "Não foi possível descobrir a rota p2p_config")
                } else {
                    val request = Request.Builder()
                        .url(route)
                        .get()
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-cache, no-store")
                        .build()
                    // use closes the response. Network errors thrown here reach the catch block.
                    http.newCall(request).execute().use { response ->
                        val body = response.body?.string()?.trim().orEmpty()
                        if (!response.isSuccessful || body.isBlank()) {
                            updateDiagnostic(app, "Painel P2P respondeu HTTP ${response.code}")
                        } else {
                            val json = JSONObject(body)
                            // Any of four shapes counts as acceptance. For example,
                            // {"status":"OK"} or {"statusCode":200} each pass on their own.
                            val accepted = json.optBoolean("ok", false) ||
                                json.optString("status", "").equals("ok", ignoreCase = true) ||
                                json.optBoolean("result", false) ||
                                json.optInt("statusCode", 0) == 200
                            if (accepted) {
                                // True when any stored P2P value differs from what was stored
                                // before this response.
                                restartPlayback = applyRemoteConfig(app, json)
                                panelEnabled = isPanelEnabled(app)
                                success = true
                                updateDiagnostic(app, buildDiagnostic(app))
                            } else {
                                updateDiagnostic(app, json.optString("message", "Painel recusou a configuração P2P"))
                            }
                        }
                    }
                }
            } catch (error: Throwable) {
                // Catching Throwable also covers a JSONException from a malformed body. A blank
                // error message is shown as "sem conexão".
                updateDiagnostic(app, "Falha ao sincronizar P2P: ${error.message?.takeIf { it.isNotBlank() } ?: "sem conexão"}")
            } finally {
                // The finally block runs on every outcome, so loading is always reset and queued
                // callbacks are always answered.
                if (success) {
                    prefs.edit()
                        .putLong(PREF_LAST_SYNC, System.currentTimeMillis())
                        .putBoolean(PREF_LAST_PANEL_OK, true)
                        .apply()
                } else {
                    prefs.edit()
                        .putBoolean(PREF_LAST_PANEL_OK, false)
                        .apply()
                }
                // The engines are stopped on the background thread before playback is restarted on
                // the main thread.
                if (restartPlayback) {
                    runCatching { CdnbyeP2PHelper.release() }
                    runCatching { NodeP2PEngine.stop() }
                    main.post {
                        runCatching { SharedPlayerManager.restartP2PPlayback() }
                    }
                }
                // Here readiness requires this fetch to have succeeded, while the cached path
                // relies only on stored flags.
                val ready = success && panelEnabled && hasUsableEngine(app)
                val callbacks = synchronized(callbacksLock) {
                    loading.set(false)
                    pendingCallbacks.toList().also { pendingCallbacks.clear() }
                }
                callbacks.forEach { receiver -> callback(receiver, ready) }
            }
        }
    }

    fun isPanelEnabled(context: Context): Boolean {
        return context.getSharedPreferences("player", Context.MODE_PRIVATE)
            .getBoolean(PREF_PANEL_ENABLED, false)
    }

    /**
     * Needs panel permission and a usable engine. After that, either p2p_enabled being true
     * (defaulting to playback_mode == "p2p" when absent) or playback_mode being "p2p" turns it on.
     */
    fun isLocallyEnabled(context: Context): Boolean {
        if (!isPanelEnabled(context) || !hasUsableEngine(context)) return false
        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        return prefs.getBoolean("p2p_enabled", prefs.getString("playback_mode", "iptv") == "p2p") ||
            prefs.getString("playback_mode", "iptv") == "p2p"
    }

    fun setLocallyEnabled(context: Context, enabled: Boolean): Boolean {
        // If the panel forbids P2P or no engine is configured, a request to enable still writes
        // the IPTV values.
        val effective = enabled && isPanelEnabled(context) && hasUsableEngine(context)
        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        // Read before the write so that playback restarts only when the state actually flips.
        val previous = prefs.getBoolean("p2p_enabled", false) ||
            prefs.getString("playback_mode", "iptv") == "p2p"
        prefs.edit()
            .putString("playback_mode", if (effective) "p2p" else "iptv")
            .putBoolean("p2p_enabled", effective)
            .putBoolean("p2p_hls_enabled", effective)
            .putBoolean("p2p_tv_enabled", effective)
            .putString("p2p_mode", if (effective) "hybrid" else "off")
            .putString("p2p_strategy", if (effective) "panel_managed_tv" else "off")
            .putLong("p2p_updated_at", System.currentTimeMillis())
            .apply()

        if (!effective) {
            runCatching { CdnbyeP2PHelper.release() }
            runCatching { NodeP2PEngine.stop() }
        }
        if (previous != effective) {
            // Runs on the caller's thread, unlike the posted restart in ensureFresh.
            runCatching { SharedPlayerManager.restartP2PPlayback() }
        }
        if (enabled && !effective) {
            updateDiagnostic(context, buildDiagnostic(context))
        }
        // Returns false only when enabling was requested but could not take effect; disabling
        // always returns true.
        return effective || !enabled
    }

    fun engineLabel(context: Context): String =
        if (isLocallyEnabled(context)) panelEngineLabel(context) else "IPTV normal"

    fun panelEngineLabel(context: Context): String {
        val requested = requestedEngine(context)
        // Node WebRTC wins whenever it is requested or the gateway is configured, whatever the
        // other engine settings are.
        if (requested == ENGINE_NODE || P2PNodeGateway.isConfigured(context)) return "Node WebRTC"
        val mobileSelected = CdnbyeP2PHelper.selectedEngine(context)
        return when (requested) {
            "cdnbye" -> "CDNBye"
            "novage" -> if (mobileSelected == "cdnbye") "Novage · fallback CDNBye TV" else "Novage"
            "binstream" -> if (mobileSelected == "cdnbye") "BinStream · fallback CDNBye TV" else "BinStream"
            else -> "Automático"
        }
    }

    fun nodeLabel(context: Context): String =
        when {
            P2PNodeGateway.isConfigured(context) -> "Node WebRTC configurado"
            hasUsableEngine(context) -> panelEngineLabel(context)
            else -> "Motor P2P não configurado"
        }

    fun nodeBaseUrl(context: Context): String = AppConfig.p2pNodeUrl(context)

    /**
     * Reports configuration only; it makes no network check.
     */
    fun isNodeOnline(context: Context): Boolean = hasUsableEngine(context)

    fun wasPanelSyncSuccessful(context: Context): Boolean =
        context.getSharedPreferences("player", Context.MODE_PRIVATE)
            .getBoolean(PREF_LAST_PANEL_OK, false)

    /**
     * Falls back to the placeholder when the key is missing or blank.
     */
    fun lastDiagnostic(context: Context): String =
        context.getSharedPreferences("player", Context.MODE_PRIVATE)
            .getString(PREF_LAST_STATUS, "P2P ainda não sincronizado")
            .orEmpty()
            .ifBlank { "P2P ainda não sincronizado" }

    /**
     * An absent key reads as node_webrtc; stored values are trimmed and lowercased.
     */
    private fun requestedEngine(context: Context): String =
        context.getSharedPreferences("player", Context.MODE_PRIVATE)
            .getString(PREF_PANEL_ENGINE, ENGINE_NODE)
            .orEmpty()
            .trim()
            .lowercase()

    private fun hasUsableEngine(context: Context): Boolean =
        CdnbyeP2PHelper.isConfigured(context) || P2PNodeGateway.isConfigured(context)

    private fun applyRemoteConfig(context: Context, root: JSONObject): Boolean {
        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        // The config may sit under "data", under "config", or at the root; the P2P values may sit
        // under "p2p" or in that object itself. Missing vendor blocks become empty objects, so
        // each lookup falls back to its flat key.
        val payload = root.optJSONObject("data") ?: root.optJSONObject("config") ?: root
        val p2p = payload.optJSONObject("p2p") ?: payload
        val cdnbye = p2p.optJSONObject("cdnbye") ?: JSONObject()
        val novage = p2p.optJSONObject("novage") ?: JSONObject()
        val binstream = p2p.optJSONObject("binstream") ?: JSONObject()

        // Its result feeds into the changed flag returned below.
        val appConfigChanged = AppConfig.applyP2pPanelConfig(context, p2p)

        // Precedence is p2p.configured, then p2p.enabled, then root.enabled; if none is present,
        // the result is false.
        val configured = when {
            p2p.has("configured") -> p2p.optBoolean("configured", false)
            p2p.has("enabled") -> p2p.optBoolean("enabled", false)
            root.has("enabled") -> root.optBoolean("enabled", false)
            else -> false
        }
        // Requires `configured` plus either a configured node gateway or a non-blank `token`
        // inside the nested `cdnbye` object or a flat `cdnbye_token`.
        val enabled = configured && (P2PNodeGateway.isConfigured(context) ||
            cdnbye.optString("token", p2p.optString("cdnbye_token", "")).trim().isNotBlank())
        // Names are normalized first, then any unknown value becomes node_webrtc. For example, "
        // CDNBye" becomes "cdnbye", and "webtorrent" becomes "node_webrtc".
        val engine = p2p.optString("engine", p2p.optString("p2p_engine", ENGINE_NODE))
            .trim()
            .lowercase()
            .takeIf { it in setOf("node_webrtc", "auto", "cdnbye", "novage", "binstream") }
            ?: ENGINE_NODE
        val account = cdnbye.optString("account", p2p.optString("cdnbye_account", "")).trim()
        val token = cdnbye.optString("token", p2p.optString("cdnbye_token", "")).trim()
        val tracker = cdnbye.optString("tracker", p2p.optString("cdnbye_tracker", "")).trim()
        // A missing or blank prefix becomes "thefull".
        val swarmPrefix = novage.optString("swarm_prefix", p2p.optString("novage_swarm_prefix", "thefull"))
            .trim()
            .ifBlank { "thefull" }
        // Ports are clamped to the range 1024–65535. For example, 80 becomes 1024 and 70000
        // becomes 65535.
        val novagePort = novage.optInt("port", p2p.optInt("novage_port", 8081)).coerceIn(1024, 65535)
        val binstreamAccessCode = binstream.optString("access_code", p2p.optString("binstream_access_code", "")).trim()
        // The version comes from p2p.version, else root server_ts, else the current epoch seconds.
        val version = p2p.optLong("version", root.optLong("server_ts", System.currentTimeMillis() / 1000L))
        // node_webrtc and auto map to "auto", and cdnbye stays "cdnbye". novage and binstream map
        // to "cdnbye" when a token exists and keep their own name otherwise.
        val mobileEngine = when (engine) {
            ENGINE_NODE, "auto" -> "auto"
            "cdnbye" -> "cdnbye"
            else -> if (token.isNotBlank()) "cdnbye" else engine
        }

        // Compared before writing. The engine is never blank, and the stored engine defaults to
        // "", so a first sync always reports a change.
        val changed = appConfigChanged ||
            prefs.getBoolean(PREF_PANEL_ENABLED, false) != enabled ||
            prefs.getString(PREF_PANEL_ENGINE, "") != engine ||
            prefs.getString("p2p_engine", "") != mobileEngine ||
            prefs.getString("cdnbye_account", "") != account ||
            prefs.getString("cdnbye_token", "") != token ||
            prefs.getString("cdnbye_tracker", "") != tracker ||
            prefs.getString(KEY_NOVAGE_SWARM_PREFIX, "") != swarmPrefix ||
            prefs.getInt(KEY_NOVAGE_PORT, 8081) != novagePort ||
            prefs.getString(KEY_BINSTREAM_ACCESS_CODE, "") != binstreamAccessCode

        // The block passed to apply { } adds the conditional puts to the same editor. The final
        // apply() then writes everything in one asynchronous commit.
        prefs.edit()
            .putBoolean(PREF_PANEL_ENABLED, enabled)
            .putString(PREF_PANEL_ENGINE, engine)
            .putString("p2p_engine", mobileEngine)
            .putString("cdnbye_account", account)
            .putString("cdnbye_token", token)
            .putString("cdnbye_tracker", tracker)
            .putString(KEY_NOVAGE_SWARM_PREFIX, swarmPrefix)
            .putInt(KEY_NOVAGE_PORT, novagePort)
            .putString(KEY_BINSTREAM_ACCESS_CODE, binstreamAccessCode)
            .putLong(PREF_CONFIG_VERSION, version)
            .apply {
                // Forces local playback back to IPTV when the panel disables P2P or no credentials
                // exist. p2p_strategy is left untouched here.
                if (!enabled || (!P2PNodeGateway.isConfigured(context) && token.isBlank())) {
                    putString("playback_mode", "iptv")
                    putBoolean("p2p_enabled", false)
                    putBoolean("p2p_hls_enabled", false)
                    putBoolean("p2p_tv_enabled", false)
                    putString("p2p_mode", "off")
                }
            }
            .apply()
        return changed
    }

    private fun buildDiagnostic(context: Context): String {
        return when {
            // Checked first, so a disabled panel reports this message even when credentials are
            // stored.
            !isPanelEnabled(context) -> "P2P desativado em /p2p.php"
            CdnbyeP2PHelper.isConfigured(context) -> "${panelEngineLabel(context)} configurado pelo painel"
            P2PNodeGateway.isConfigured(context) -> "Node WebRTC configurado pelo painel"
            else -> "${panelEngineLabel(context)} sem credenciais compatíveis para esta versão TV"
        }
    }

    private fun updateDiagnostic(context: Context, message: String) {
        context.applicationContext.getSharedPreferences("player", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_LAST_STATUS, message.take(260))
            .apply()
    }

    private fun callback(callback: ((Boolean) -> Unit)?, value: Boolean) {
        if (callback == null) return
        // The callback is always posted, even when the caller is already on the main thread, so it
        // never runs inside ensureFresh.
        main.post { callback(value) }
    }
}
