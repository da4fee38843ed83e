/*
 * Keeps the panel-supplied general settings (a TMDB API key, a sports API base URL and an app
 * language) in volatile in-memory caches backed by a private SharedPreferences file. `init` loads
 * the caches from preferences the first time it sees an application context, and the getters
 * trigger that load on demand. `syncAsync` limits fetches with a 15-minute TTL and an atomic
 * in-flight flag, then downloads JSON on a background thread and hands it to `applyPayload`.
 * `applyPayload` validates each value, updates the caches and preferences, and may switch the app
 * language. Each `syncAsync` outcome is reported through `callbackOnMain`.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppGeneralConfig {

    private const val PREFS = "panel_general_config_v1"
    private const val KEY_TMDB = "tmdb_api_key"
    private const val KEY_SPORTS = "sports_api_url"
    private const val KEY_LANGUAGE_REVISION = "applied_language_revision"
    private const val KEY_LAST_FETCH = "last_fetch_at"
    /**
     * 15 minutes, so 900,000 ms between network fetches unless a sync is forced.
     */
    private const val FETCH_TTL_MS = 15 * 60_000L

    const val DEFAULT_TMDB_API_KEY = ""
    const val FALLBACK_TMDB_API_KEY = "YOUR_TMDB_API_KEY"

    @JvmField
    val DEFAULT_SPORTS_API_URL: String = SportsApiSecrets.defaultBaseUrl()

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var tmdbKeyCache: String = DEFAULT_TMDB_API_KEY

    @Volatile
    private var sportsUrlCache: String = DEFAULT_SPORTS_API_URL

    /**
     * Set while a background fetch runs, so at most one fetch is in flight at a time.
     */
    private val fetching = AtomicBoolean(false)
    /**
     * Bound to the main looper, so sync callbacks run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The all-false default means nothing changed; skipped, failed and in-flight syncs report it.
     */
    data class SyncResult(
        val updated: Boolean = false,
        val languageChanged: Boolean = false,
    )

    @JvmStatic
    fun init(context: Context) {
        val app = context.applicationContext
        // Identity fast path outside the lock: preferences are re-read only when a different
        // application context arrives.
        if (appContext === app) return
        synchronized(this) {
            appContext = app
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Stored values are re-validated on load, so a malformed stored key or URL falls back
            // to the defaults.
            tmdbKeyCache = normalizeTmdbKey(prefs.getString(KEY_TMDB, null))
            sportsUrlCache = normalizeSportsUrl(prefs.getString(KEY_SPORTS, null))
        }
    }

    @JvmStatic
    fun configuredTmdbApiKey(context: Context? = null): String {
        // A supplied context initializes directly; without one, initialization falls back to the
        // application singleton.
        context?.let(::init)
        ensureInitializedFromApplication()
        return tmdbKeyCache
    }

    @JvmStatic
    fun tmdbApiKey(context: Context? = null): String {
        return configuredTmdbApiKey(context).ifBlank { FALLBACK_TMDB_API_KEY }
    }

    @JvmStatic
    fun sportsApiUrl(context: Context? = null): String {
        context?.let(::init)
        ensureInitializedFromApplication()
        return sportsUrlCache.ifBlank { DEFAULT_SPORTS_API_URL }
    }

    @JvmStatic
    fun syncAsync(
        context: Context,
        force: Boolean = false,
        callback: ((SyncResult) -> Unit)? = null,
    ) {
        init(context)
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastFetch = prefs.getLong(KEY_LAST_FETCH, 0L)
        // Example: a last fetch 10 minutes ago gives 600,000 < 900,000, so the call skips unless
        // forced; a stored 0 means no successful fetch yet.
        if (!force && lastFetch > 0L && now - lastFetch < FETCH_TTL_MS) {
            callbackOnMain(callback, SyncResult())
            return
        }
        // A concurrent caller does not wait; it gets an all-false result immediately.
        if (!fetching.compareAndSet(false, true)) {
            callbackOnMain(callback, SyncResult())
            return
        }

        Thread {
            var result = SyncResult()
            try {
                // Endpoint setup failures are swallowed; a still-blank route then ends the thread
                // below.
                if (VxEndpointRuntime.PANEL_BASE.isBlank()) {
                    runCatching { VxEndpointRuntime.init(app) }
                }
                val url = VxEndpointRuntime.appRoute("general_config")
                if (url.isBlank()) {
                    // The finally block still runs, clearing the in-flight flag and delivering the
                    // default result.
                    return@Thread
                }
                buildClient(app).newCall(
                    Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Accept-Language", AppLanguageManager.acceptLanguageHeader(app))
                        .header("Cache-Control", "no-cache, no-store")
                        .build()
                ).execute().use { response ->
                    if (response.isSuccessful) {
                        val raw = response.body?.string().orEmpty()
                        if (raw.isNotBlank()) {
                            val root = JSONObject(raw)
                            // The panel may wrap the config in a "data" envelope.
                            val payload = root.optJSONObject("data") ?: root
                            result = applyPayload(app, payload)
                            // The TTL timestamp is written only after a non-blank successful body
                            // is applied, so errors leave the next call free to retry.
                            prefs.edit().putLong(KEY_LAST_FETCH, System.currentTimeMillis()).apply()
                        }
                    }
                }
            } catch (_: Throwable) {
            } finally {
                // Cleared before the callback runs, so a callback can start another sync.
                fetching.set(false)
                callbackOnMain(callback, result)
            }
        }.start()
    }

    @JvmStatic
    fun applyPayload(context: Context, payload: JSONObject): SyncResult {
        init(context)
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previousTmdb = tmdbKeyCache
        val previousSports = sportsUrlCache
        // An absent key keeps the current one through optString's fallback; a present value must
        // pass the 32-hex-character check.
        val nextTmdb = normalizeTmdbKey(payload.optString(KEY_TMDB, previousTmdb)).ifBlank { previousTmdb }
        // An absent or invalid URL resets to the default URL rather than keeping the previous one.
        val nextSports = normalizeSportsUrl(payload.optString(KEY_SPORTS, "")).ifBlank { DEFAULT_SPORTS_API_URL }

        tmdbKeyCache = nextTmdb
        sportsUrlCache = nextSports

        val panelLanguage = payload.optString("app_language", "").trim()
        val panelLanguageRevision = payload.optString("language_revision", "").trim()
        val appliedLanguageRevision = prefs.getString(KEY_LANGUAGE_REVISION, "").orEmpty()
        // A switch happens only for a supported language with a non-blank revision that differs
        // from the last applied one; the flag is whatever saveLanguage returns.
        val languageChanged = if (
            isSupportedLanguage(panelLanguage) &&
            panelLanguageRevision.isNotBlank() &&
            panelLanguageRevision != appliedLanguageRevision
        ) {
            AppLanguageManager.saveLanguage(app, panelLanguage)
        } else {
            false
        }

        prefs.edit()
            .putString(KEY_TMDB, nextTmdb)
            .putString(KEY_SPORTS, nextSports)
            .apply {
                // This is Kotlin's scope `apply` on the editor; the later `apply()` is
                // SharedPreferences' asynchronous write. The revision is recorded even when
                // saveLanguage reports no change.
                if (panelLanguageRevision.isNotBlank() && isSupportedLanguage(panelLanguage)) {
                    putString(KEY_LANGUAGE_REVISION, panelLanguageRevision)
                }
            }
            .apply()

        // Example: a stored revision of 2 and an incoming revision of 3 report an update even if
        // the key and URL are unchanged.
        return SyncResult(
            updated = previousTmdb != nextTmdb || previousSports != nextSports || panelLanguageRevision != appliedLanguageRevision,
            languageChanged = languageChanged,
        )
    }

    private fun ensureInitializedFromApplication() {
        if (appContext != null) return
        runCatching {
            // If the application singleton is not reachable, the failure is ignored and the caches
            // keep their defaults.
            init(TheFullTvApp.instance.applicationContext)
        }
    }

    private fun normalizeTmdbKey(value: String?): String {
        val candidate = value?.trim().orEmpty()
        return if (candidate.matches(Regex("^[A-Fa-f0-9]{32}$"))) candidate else DEFAULT_TMDB_API_KEY
    }

    private fun normalizeSportsUrl(value: String?): String {
        val candidate = value?.trim().orEmpty().trimEnd('/')
        return if (Regex("^https?://[^\\s]+$", RegexOption.IGNORE_CASE).matches(candidate)) {
            candidate
        } else {
            DEFAULT_SPORTS_API_URL
        }
    }

    private fun isSupportedLanguage(value: String): Boolean {
        // Compares with ROOT lowercasing, so "PT_BR" and "Español" both match.
        return when (value.trim().lowercase(Locale.ROOT)) {
            "en", "en-us", "en_us", "english" -> true
            "es", "es-es", "es_es", "spanish", "español", "espanol" -> true
            "pt", "pt-br", "pt_br", "portuguese", "português", "portugues" -> true
            else -> false
        }
    }

    /**
     * Uses the app's factory builder with short timeouts; if that throws, a plain client without
     * the factory's setup is used.
     */
    private fun buildClient(context: Context): OkHttpClient {
        return runCatching {
            AppHttpClientFactory.newBuilder(context)
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(4, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }.getOrElse {
            OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .build()
        }
    }

    private fun callbackOnMain(callback: ((SyncResult) -> Unit)?, result: SyncResult) {
        if (callback == null) return
        // Always posted rather than run inline, even on the main thread, so the callback runs
        // after the caller returns.
        mainHandler.post { callback.invoke(result) }
    }
}
