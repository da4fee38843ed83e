/*
 * Gates the retro games area behind an on/off flag fetched from the remote panel and cached in
 * SharedPreferences. `isEnabled` and `message` read that cache, and `refresh` updates it on a
 * single background thread, then posts the result to the main thread. `ensureAllowed` forces a
 * refresh, then runs the given action or shows a blocking modal with the cached message.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object RetroPanelAccessManager {
    private const val PREFS = "retro_panel_access_tv"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_MESSAGE = "message"
    private const val KEY_FETCHED_AT = "fetched_at"
    /**
     * Cache lifetime: with `fetched_at` at T, a call at T+15000 uses the cache, while one at
     * T+20000 fetches again.
     */
    private const val TTL_MS = 20_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs fetches one at a time and does not keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "retro-panel-tv").apply { isDaemon = true }
    }
    /**
     * Set while a fetch is in flight, so at most one network request runs at once.
     */
    private val fetching = AtomicBoolean(false)

    /**
     * Built on first fetch; needs `TheFullTvApp.instance` to be available by then.
     */
    private val http: OkHttpClient by lazy {
        AppHttpClientFactory.newBuilder(TheFullTvApp.instance.applicationContext)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Reports true until a fetch has stored a value.
     */
    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)

    /**
     * A missing or blank stored message falls back to the default text.
     */
    @JvmStatic
    fun message(context: Context): String =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MESSAGE, "Área Jogos Retro bloqueada pelo painel.")
            .orEmpty()
            .ifBlank { "Área Jogos Retro bloqueada pelo painel." }

    @JvmStatic
    fun refresh(context: Context, force: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val age = System.currentTimeMillis() - prefs.getLong(KEY_FETCHED_AT, 0L)
        // A negative age, such as after the clock moves back, is outside the range and forces a
        // fetch.
        if (!force && age in 0 until TTL_MS) {
            callback?.let { mainHandler.post { it(isEnabled(appContext)) } }
            return
        }
        // A concurrent caller does not wait for the running fetch; it gets the cached value right
        // away.
        if (!fetching.compareAndSet(false, true)) {
            callback?.let { mainHandler.post { it(isEnabled(appContext)) } }
            return
        }
        io.execute {
            // Starts from the cached value, so a failed or skipped fetch reports what was stored
            // before.
            var enabled = isEnabled(appContext)
            try {
                // A failed init does not stop the fetch attempt
                runCatching { VxEndpointRuntime.init(appContext) }
                val url = VxEndpointRuntime.appRoute(
                    "emuladores_config",
                    mapOf("device_type" to "tv")
                )
                if (url.isNotBlank()) {
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-cache, no-store")
                        .build()
                    http.newCall(request).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        // On a non-success status or empty body nothing is written, not even the
                        // timestamp, so the next call fetches again.
                        if (response.isSuccessful && body.isNotBlank()) {
                            val root = JSONObject(body)
                            // Accepts both a `data`-wrapped payload and a flat one.
                            val data = root.optJSONObject("data") ?: root
                            // Missing fields mean allowed; `{"enabled":1,"blocked":true}` gives
                            // false, as does `enabled` 0.
                            enabled =
                                data.optInt("enabled", 1) == 1 &&
                                    !data.optBoolean("blocked", false)
                            val text = data.optString("message", "").trim()
                            prefs.edit()
                                .putBoolean(KEY_ENABLED, enabled)
                                .putString(
                                    KEY_MESSAGE,
                                    text.ifBlank { "Área Jogos Retro bloqueada pelo painel." }
                                )
                                .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                                .apply()
                        }
                    }
                }
            } catch (_: Throwable) {
                // On failure the cached state is reported
            }
            // Cleared before the callback, and reached after any caught failure.
            fetching.set(false)
            callback?.let { mainHandler.post { it(enabled) } }
        }
    }

    @JvmStatic
    fun ensureAllowed(activity: Activity, onAllowed: () -> Unit) {
        // Forcing skips the cache, so each check goes to the network unless a fetch is already
        // running.
        refresh(activity, force = true) { allowed ->
            if (activity.isFinishing || activity.isDestroyed) return@refresh
            if (allowed) {
                onAllowed()
            } else {
                GoogleTvModalHelper.show(
                    activity,
                    GoogleTvModalHelper.Options(
                        title = "Jogos Retro bloqueado",
                        message = message(activity),
                        imageUrl = VxEndpointRuntime.Assets.QR_CODE,
                        primaryButtonText = "Fechar",
                        cancelable = true
                    )
                )
            }
        }
    }
}
