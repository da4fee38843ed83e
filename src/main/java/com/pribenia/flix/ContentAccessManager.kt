/*
 * Decides which TV tabs, categories and catalog items may be shown, using rules fetched from a
 * server and kept in memory and in SharedPreferences. Every public check calls rules(), which
 * calls ensureLoaded(). ensureLoaded() restores the persisted JSON when nothing loaded is cached,
 * and starts a background POST when the snapshot is over a minute old. The result only reaches
 * later calls. A successful response is persisted, parsed into cached and mirrored into the "iptv"
 * preferences. Until a snapshot with loaded=true exists, every check allows everything.
 */
package com.pribenia.flix

import android.content.Context
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object ContentAccessManager {
    private const val PREFS = "content_access_rules"
    private const val KEY_JSON = "json"
    private const val KEY_FETCH = "fetch_at"
    /**
     * A snapshot is fresh for 60,000 ms after the last successful fetch was stored in KEY_FETCH.
     */
    private const val TTL_MS = 60_000L
    private const val DEVICE_TYPE = "tv"

    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * One worker thread, so fetches run one after another and never block the caller.
     */
    private val io = Executors.newSingleThreadExecutor()

    @Volatile private var cached: Rules? = null
    /**
     * Set before the fetch is queued and cleared in its finally block; callers that see it true
     * skip starting another fetch.
     */
    @Volatile private var loading = false
    /**
     * Consumed by the next ensureLoaded(), which clears the persisted fetch time so the rules
     * count as stale.
     */
    @Volatile private var pendingInvalidate = false

    /**
     * All flags default to allow; loaded=false marks a fallback (no data, bad JSON or status not
     * "ok"), and every check treats such a value as allow-all.
     */
    data class Rules(
        val allowAllMovies: Boolean = true,
        val allowAllSeries: Boolean = true,
        val allowAllLive: Boolean = true,
        val allowTabMovies: Boolean = true,
        val allowTabSeries: Boolean = true,
        val allowTabKids: Boolean = true,
        val allowTabAnime: Boolean = true,
        val allowTabNovelas: Boolean = true,
        val allowTabSports: Boolean = true,
        val allowTv: Boolean = true,
        val allowMobile: Boolean = true,
        val blockedMovieIds: Set<String> = emptySet(),
        val blockedSeriesIds: Set<String> = emptySet(),
        val blockedLiveIds: Set<String> = emptySet(),
        val blockedMovieCategories: Set<String> = emptySet(),
        val blockedSeriesCategories: Set<String> = emptySet(),
        val blockedLiveCategories: Set<String> = emptySet(),
        val loaded: Boolean = false
    )

    /** Carrega as regras antecipadamente. */
    fun warm(context: Context) {
        ensureLoaded(context)
    }

    /** Zera o cache e força o próximo fetch. */
    fun invalidateCache() {
        cached = null
        pendingInvalidate = true
    }

    /**
     * Never waits for the network; the current caller sees the cached or persisted rules, and a
     * fetch started here only affects later calls.
     */
    fun ensureLoaded(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (pendingInvalidate) {
            pendingInvalidate = false
            cached = null
            // Timestamp 0 makes now - last exceed TTL_MS, forcing a refetch unless one is already
            // running.
            prefs.edit().putLong(KEY_FETCH, 0L).apply()
        }
        val raw = prefs.getString(KEY_JSON, "").orEmpty()
        if (cached == null || cached?.loaded != true) {
            // If the stored JSON fails to parse, cached becomes an unloaded Rules() rather than
            // staying null.
            if (raw.isNotBlank()) cached = parse(raw)
        }
        if (loading) return
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_FETCH, 0L)
        // Example: last fetch at 10,000 and now 65,000 gives 55,000 < 60,000, so it is fresh; at
        // now 75,000 it is stale and a fetch starts.
        val isFresh = cached?.loaded == true && (now - last) < TTL_MS
        if (isFresh) return
        val mac = try { DeviceIdentity.normalizedMac(app) } catch (_: Exception) { "" }
        // Without a MAC no request is made and the persisted snapshot remains in use.
        if (mac.isBlank()) return
        loading = true
        io.execute {
            try {
                val body = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DEVICE_TYPE)
                    .build()
                val req = Request.Builder()
                    .url(VxEndpointRuntime.Api.ACCESS_RULES)
                    .post(body)
                    .header("Cache-Control", "no-cache")
                    .build()
                http.newCall(req).execute().use { resp ->
                    val txt = resp.body?.string().orEmpty()
                    // Failed or empty responses change nothing; a body with status other than "ok"
                    // is still stored and becomes an unloaded, allow-all snapshot.
                    if (resp.isSuccessful && txt.isNotBlank()) {
                        val parsed = parse(txt)
                        prefs.edit()
                            .putString(KEY_JSON, txt)
                            .putLong(KEY_FETCH, System.currentTimeMillis())
                            .apply()
                        cached = parsed
                        // Written after cached so the legacy keys match the snapshot now in
                        // memory.
                        persistLegacyPrefs(app, parsed)
                    }
                }
            } catch (_: Exception) {
                // Em caso de falha, mantém o último snapshot persistido.
            } finally {
                loading = false
            }
        }
    }

    fun isTvBlocked(context: Context): Boolean {
        val r = rules(context)
        // An unloaded snapshot never blocks TV.
        return r.loaded && !r.allowTv
    }

    fun isMoviesTabAllowed(context: Context): Boolean {
        val r = rules(context)
        // Movies and series tabs need the TV flag, their own tab flag and the matching allow-all
        // flag.
        return !r.loaded || (r.allowTv && r.allowTabMovies && r.allowAllMovies)
    }
    fun isSeriesTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabSeries && r.allowAllSeries)
    }
    fun isKidsTabAllowed(context: Context): Boolean {
        val r = rules(context)
        // Kids, anime, novelas and sports have no catalog-wide flag, only TV plus the tab flag.
        return !r.loaded || (r.allowTv && r.allowTabKids)
    }
    fun isAnimeTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabAnime)
    }
    fun isNovelasTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabNovelas)
    }
    fun isSportsTabAllowed(context: Context): Boolean {
        val r = rules(context)
        return !r.loaded || (r.allowTv && r.allowTabSports)
    }

    fun filterMovies(context: Context, list: List<MovieItem>): List<MovieItem> {
        val r = rules(context)
        if (!r.loaded) return list
        // Any master flag off empties the whole list before per-item checks.
        if (!r.allowTv || !r.allowAllMovies || !r.allowTabMovies) return emptyList()
        return list.filter { isMovieAllowed(r, it) }
    }

    fun filterSeries(context: Context, list: List<SeriesItem>): List<SeriesItem> {
        val r = rules(context)
        if (!r.loaded) return list
        if (!r.allowTv || !r.allowAllSeries || !r.allowTabSeries) return emptyList()
        return list.filter { isSeriesAllowed(r, it) }
    }

    fun filterLive(context: Context, list: List<LiveItem>): List<LiveItem> {
        val r = rules(context)
        if (!r.loaded) return list
        // Live has no tab flag, so only TV and allow_all_live gate it.
        if (!r.allowTv || !r.allowAllLive) return emptyList()
        return list.filter { isLiveAllowed(r, it) }
    }

    fun isMovieCategoryAllowed(context: Context, category: String): Boolean {
        val r = rules(context)
        if (!r.loaded) return true
        if (!r.allowTv || !r.allowAllMovies || !r.allowTabMovies) return false
        // Both sides are normalized, so " Ação " matches a blocked "ação".
        return !r.blockedMovieCategories.contains(norm(category))
    }

    fun isSeriesCategoryAllowed(context: Context, category: String): Boolean {
        val r = rules(context)
        if (!r.loaded) return true
        if (!r.allowTv || !r.allowAllSeries || !r.allowTabSeries) return false
        return !r.blockedSeriesCategories.contains(norm(category))
    }

    fun isLiveCategoryAllowed(context: Context, category: String): Boolean {
        val r = rules(context)
        if (!r.loaded) return true
        if (!r.allowTv || !r.allowAllLive) return false
        return !r.blockedLiveCategories.contains(norm(category))
    }

    private fun isMovieAllowed(r: Rules, item: MovieItem): Boolean {
        if (r.blockedMovieCategories.contains(norm(item.category))) return false
        // An item whose ID is blank passes unless its category is blocked.
        return item.movieId.isBlank() || !r.blockedMovieIds.contains(norm(item.movieId))
    }

    private fun isSeriesAllowed(r: Rules, item: SeriesItem): Boolean {
        if (r.blockedSeriesCategories.contains(norm(item.category))) return false
        return item.seriesId.isBlank() || !r.blockedSeriesIds.contains(norm(item.seriesId))
    }

    private fun isLiveAllowed(r: Rules, item: LiveItem): Boolean {
        if (r.blockedLiveCategories.contains(norm(item.categoria))) return false
        val id = extractLiveId(item)
        if (id.isNotBlank() && r.blockedLiveIds.contains(id)) return false
        // A live channel is also blocked when its normalized name or full URL appears among the
        // blocked IDs.
        return !r.blockedLiveIds.contains(norm(item.nome)) && !r.blockedLiveIds.contains(norm(item.url))
    }

    private fun extractLiveId(item: LiveItem): String {
        val u = item.url.trim()
        if (u.isBlank()) return ""
        return norm(u.substringBefore('?').substringAfterLast('/').substringBefore('.'))
    }

    private fun rules(context: Context): Rules {
        ensureLoaded(context.applicationContext)
        // With nothing cached at all, an unloaded default is returned, which allows everything.
        return cached ?: Rules()
    }

    private fun parse(raw: String): Rules {
        return try {
            val o = JSONObject(raw)
            // A status compared without case, so "OK" is accepted; anything else yields the
            // unloaded default.
            if (!o.optString("status").equals("ok", ignoreCase = true)) return Rules()
            val allowMovies = o.optBoolean("allow_all_movies", true)
            val allowSeries = o.optBoolean("allow_all_series", true)
            val allowLive = o.optBoolean("allow_all_live", true)
            Rules(
                allowAllMovies = allowMovies,
                allowAllSeries = allowSeries,
                allowAllLive = allowLive,
                allowTabMovies = o.optBoolean("allow_tab_movies", allowMovies),
                allowTabSeries = o.optBoolean("allow_tab_series", allowSeries),
                allowTabKids = o.optBoolean("allow_tab_kids", true),
                allowTabAnime = o.optBoolean("allow_tab_anime", true),
                allowTabNovelas = o.optBoolean("allow_tab_novelas", true),
                allowTabSports = o.optBoolean("allow_tab_esportes", o.optBoolean("allow_tab_sports", true)),
                allowTv = o.optBoolean("allow_tv", true),
                allowMobile = o.optBoolean("allow_mobile", true),
                blockedMovieIds = setOfStrings(o.optJSONArray("blocked_movie_ids")),
                blockedSeriesIds = setOfStrings(o.optJSONArray("blocked_series_ids")),
                blockedLiveIds = setOfStrings(o.optJSONArray("blocked_live_ids")),
                blockedMovieCategories = setOfStrings(o.optJSONArray("blocked_movie_categories")),
                blockedSeriesCategories = setOfStrings(o.optJSONArray("blocked_series_categories")),
                blockedLiveCategories = setOfStrings(o.optJSONArray("blocked_live_categories")),
                loaded = true
            )
        } catch (_: Exception) {
            // Malformed JSON falls back to the unloaded default instead of throwing.
            Rules()
        }
    }

    private fun setOfStrings(arr: JSONArray?): Set<String> {
        if (arr == null) return emptySet()
        // The entries are normalized, blanks are dropped and duplicates collapse, keeping
        // first-seen order.
        val out = linkedSetOf<String>()
        for (i in 0 until arr.length()) {
            val v = norm(arr.optString(i, ""))
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    /**
     * Mirrors the rules into the "iptv" preferences; allow_movies, allow_series and allow_live use
     * the same combined conditions as the tab checks and filters.
     */
    private fun persistLegacyPrefs(context: Context, rules: Rules) {
        context.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
            .putStringSet("blocked_movie_cats", rules.blockedMovieCategories)
            .putStringSet("blocked_series_cats", rules.blockedSeriesCategories)
            .putStringSet("blocked_live_cats", rules.blockedLiveCategories)
            .putBoolean("allow_tv", rules.allowTv)
            .putBoolean("allow_mobile", rules.allowMobile)
            .putBoolean("allow_tab_movies", rules.allowTabMovies)
            .putBoolean("allow_tab_series", rules.allowTabSeries)
            .putBoolean("allow_tab_kids", rules.allowTabKids)
            .putBoolean("allow_tab_anime", rules.allowTabAnime)
            .putBoolean("allow_tab_novelas", rules.allowTabNovelas)
            .putBoolean("allow_tab_esportes", rules.allowTabSports)
            .putBoolean("allow_movies", rules.allowTv && rules.allowAllMovies && rules.allowTabMovies)
            .putBoolean("allow_series", rules.allowTv && rules.allowAllSeries && rules.allowTabSeries)
            .putBoolean("allow_live", rules.allowTv && rules.allowAllLive)
            .apply()
    }

    /**
     * Null becomes an empty string; Locale.US keeps lowercasing independent of the device
     * language.
     */
    private fun norm(v: String?): String = v.orEmpty().trim().lowercase(Locale.US)
}
