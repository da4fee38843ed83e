/*
 * Keeps home-screen data in one private SharedPreferences file, each section stored beside its own
 * save-time timestamp: a theme string, top movie and series lists, recently added movies, a hero
 * record and raw games JSON. Save methods turn the data into JSON strings and write the payload
 * and the timestamp through one editor. Load methods first check that timestamp with isFresh and
 * return null or an empty list when the data is stale, missing or unparsable. restoreToMemory
 * reads the sections back and pushes them into HomeWarmCache and HomeMemoryCache, passing on the
 * disk save time.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Cache em disco dos dados da home, válido por 30 min.
 */
object HomeDiskCache {

    private const val PREF = "home_disk_cache"
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the longest age a saved section may have and still be
     * returned by a load.
     */
    private const val TTL_MS = 30 * 60 * 1000L

    /**
     * Each section uses a pair of keys, the payload and its "_at" epoch-millis timestamp; an
     * absent timestamp reads as 0, which isFresh treats as stale.
     */
    private const val KEY_THEME = "theme"
    private const val KEY_THEME_AT = "theme_at"
    private const val KEY_MOVIES = "top_movies"
    private const val KEY_MOVIES_AT = "top_movies_at"
    private const val KEY_SERIES = "top_series"
    private const val KEY_SERIES_AT = "top_series_at"
    private const val KEY_RECENT_ADDED = "recent_added"
    private const val KEY_RECENT_ADDED_AT = "recent_added_at"
    private const val KEY_PREMIUM3_HERO = "premium3_hero"
    private const val KEY_PREMIUM3_HERO_AT = "premium3_hero_at"
    private const val KEY_GAMES = "games"
    private const val KEY_GAMES_AT = "games_at"

    /**
     * Going through applicationContext means every caller's Context reaches the same named prefs
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Fresh only when the timestamp is positive and the age falls in 0..TTL inclusive. Example:
     * saved at 1,000,000 and now 1,600,000 gives an age of 600,000, which is fresh. A timestamp
     * ahead of the clock gives a negative age and counts as stale.
     */
    private fun isFresh(at: Long): Boolean {
        if (at <= 0L) return false
        val age = System.currentTimeMillis() - at
        return age in 0L..TTL_MS
    }

    // ============= THEME =============
    fun saveTheme(context: Context, theme: String?) {
        // A null or whitespace-only theme is dropped without writing, so any earlier theme and its
        // timestamp stay in place.
        val v = theme?.trim().orEmpty()
        if (v.isBlank()) return
        prefs(context).edit()
            .putString(KEY_THEME, v)
            .putLong(KEY_THEME_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadTheme(context: Context): String? {
        val p = prefs(context)
        if (!isFresh(p.getLong(KEY_THEME_AT, 0L))) return null
        return p.getString(KEY_THEME, null)?.takeIf { it.isNotBlank() }
    }

    // ============= TOP MOVIES =============
    @Throws(JSONException::class)
    fun saveTopMovies(context: Context, list: List<MovieItem>) {
        // An empty list leaves the previous cache untouched. Only the first ten items are stored,
        // and a null rating is written as JSONObject.NULL so the load can return null for it.
        if (list.isEmpty()) return
        val arr = JSONArray()
        list.take(10).forEach { m ->
            arr.put(
                JSONObject()
                    .put("nome", m.nome)
                    .put("logo", m.logo)
                    .put("url", m.url)
                    .put("category", m.category)
                    .put("movieId", m.movieId)
                    .put("tmdbRating", m.tmdb_rating?.toDouble() ?: JSONObject.NULL)
            )
        }
        // Payload and timestamp go through the same editor, so they are applied together and a
        // load never pairs a new list with an old time.
        prefs(context).edit()
            .putString(KEY_MOVIES, arr.toString())
            .putLong(KEY_MOVIES_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadTopMovies(context: Context): List<MovieItem> {
        val p = prefs(context)
        if (!isFresh(p.getLong(KEY_MOVIES_AT, 0L))) return emptyList()
        // orEmpty turns a missing payload into "", which the blank check then rejects.
        val json = p.getString(KEY_MOVIES, null).orEmpty()
        if (json.isBlank()) return emptyList()
        // Any parse error yields an empty list, so callers of the load never see a JSONException.
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing string fields default to "". isNull is also true when the key is absent,
                // so such entries load with a null rating.
                MovieItem(
                    nome = o.optString("nome", ""),
                    logo = o.optString("logo", ""),
                    url = o.optString("url", ""),
                    category = o.optString("category", ""),
                    movieId = o.optString("movieId", ""),
                    tmdb_rating = if (o.isNull("tmdbRating")) null else o.optDouble("tmdbRating").toFloat()
                )
            }.filter { it.nome.isNotBlank() && it.url.isNotBlank() }
        } catch (_: Exception) { emptyList() }
    }

    // ============= TOP SERIES =============
    @Throws(JSONException::class)
    fun saveTopSeries(context: Context, list: List<SeriesItem>) {
        // Same rules as the movie save, but series carry seriesId and no url field.
        if (list.isEmpty()) return
        val arr = JSONArray()
        list.take(10).forEach { s ->
            arr.put(
                JSONObject()
                    .put("nome", s.nome)
                    .put("logo", s.logo)
                    .put("category", s.category)
                    .put("seriesId", s.seriesId)
                    .put("tmdbRating", s.tmdb_rating?.toDouble() ?: JSONObject.NULL)
            )
        }
        prefs(context).edit()
            .putString(KEY_SERIES, arr.toString())
            .putLong(KEY_SERIES_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadTopSeries(context: Context): List<SeriesItem> {
        val p = prefs(context)
        if (!isFresh(p.getLong(KEY_SERIES_AT, 0L))) return emptyList()
        val json = p.getString(KEY_SERIES, null).orEmpty()
        if (json.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                SeriesItem(
                    nome = o.optString("nome", ""),
                    logo = o.optString("logo", ""),
                    category = o.optString("category", ""),
                    seriesId = o.optString("seriesId", ""),
                    tmdb_rating = if (o.isNull("tmdbRating")) null else o.optDouble("tmdbRating").toFloat()
                )
            }.filter { it.nome.isNotBlank() }
        } catch (_: Exception) { emptyList() }
    }

    // ============= RECENT ADDED =============
    @Throws(JSONException::class)
    fun saveRecentAddedMovies(context: Context, list: List<MovieItem>) {
        if (list.isEmpty()) return
        val arr = JSONArray()
        // This list is capped at six items rather than ten.
        list.take(6).forEach { m ->
            arr.put(
                JSONObject()
                    .put("nome", m.nome)
                    .put("logo", m.logo)
                    .put("url", m.url)
                    .put("category", m.category)
                    .put("movieId", m.movieId)
                    .put("tmdbRating", m.tmdb_rating?.toDouble() ?: JSONObject.NULL)
            )
        }
        prefs(context).edit()
            .putString(KEY_RECENT_ADDED, arr.toString())
            .putLong(KEY_RECENT_ADDED_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadRecentAddedMovies(context: Context): List<MovieItem> {
        val p = prefs(context)
        if (!isFresh(p.getLong(KEY_RECENT_ADDED_AT, 0L))) return emptyList()
        val json = p.getString(KEY_RECENT_ADDED, null).orEmpty()
        if (json.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                MovieItem(
                    nome = o.optString("nome", ""),
                    logo = o.optString("logo", ""),
                    url = o.optString("url", ""),
                    category = o.optString("category", ""),
                    movieId = o.optString("movieId", ""),
                    tmdb_rating = if (o.isNull("tmdbRating")) null else o.optDouble("tmdbRating").toFloat()
                )
            }.filter { it.nome.isNotBlank() && it.url.isNotBlank() }.take(6)
        } catch (_: Exception) { emptyList() }
    }

    // ============= PREMIUM3 HERO =============
    @Throws(JSONException::class)
    fun savePremium3Hero(context: Context, data: HomeMemoryCache.Premium3HeroData?) {
        // A null hero leaves any earlier cached hero in place instead of clearing it.
        if (data == null) return
        // loadedAt goes inside the JSON and is separate from KEY_PREMIUM3_HERO_AT; only the latter
        // decides freshness.
        val json = JSONObject()
            .put("movieId", data.movieId)
            .put("movieName", data.movieName)
            .put("displayTitle", data.displayTitle)
            .put("starsText", data.starsText)
            .put("overview", data.overview)
            .put("backdropUrl", data.backdropUrl)
            .put("posterUrl", data.posterUrl)
            .put("loadedAt", data.loadedAt)
            .toString()
        prefs(context).edit()
            .putString(KEY_PREMIUM3_HERO, json)
            .putLong(KEY_PREMIUM3_HERO_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadPremium3Hero(context: Context): HomeMemoryCache.Premium3HeroData? {
        val p = prefs(context)
        if (!isFresh(p.getLong(KEY_PREMIUM3_HERO_AT, 0L))) return null
        val json = p.getString(KEY_PREMIUM3_HERO, null).orEmpty()
        if (json.isBlank()) return null
        return try {
            val o = JSONObject(json)
            // When loadedAt is missing, the current time is used in its place.
            HomeMemoryCache.Premium3HeroData(
                movieId = o.optString("movieId", ""),
                movieName = o.optString("movieName", ""),
                displayTitle = o.optString("displayTitle", ""),
                starsText = o.optString("starsText", ""),
                overview = o.optString("overview", ""),
                backdropUrl = o.optString("backdropUrl", ""),
                posterUrl = o.optString("posterUrl", ""),
                loadedAt = o.optLong("loadedAt", System.currentTimeMillis())
            )
        } catch (_: Exception) { null }
    }

    // ============= GAMES =============
    fun saveGamesJson(context: Context, json: String) {
        // The games payload is stored as the given string without parsing, so its format is up to
        // the callers.
        if (json.isBlank()) return
        prefs(context).edit()
            .putString(KEY_GAMES, json)
            .putLong(KEY_GAMES_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns the stored string only while it is fresh and not blank, otherwise null.
     */
    fun loadGamesJson(context: Context): String? {
        val p = prefs(context)
        if (!isFresh(p.getLong(KEY_GAMES_AT, 0L))) return null
        return p.getString(KEY_GAMES, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * These getters return the raw save time with no freshness check, and 0 when the section was
     * never saved.
     */
    fun getTopMoviesSavedAt(context: Context): Long =
        prefs(context).getLong(KEY_MOVIES_AT, 0L)

    fun getTopSeriesSavedAt(context: Context): Long =
        prefs(context).getLong(KEY_SERIES_AT, 0L)

    fun getRecentAddedSavedAt(context: Context): Long =
        prefs(context).getLong(KEY_RECENT_ADDED_AT, 0L)

    fun getPremium3HeroSavedAt(context: Context): Long =
        prefs(context).getLong(KEY_PREMIUM3_HERO_AT, 0L)

    fun getGamesSavedAt(context: Context): Long =
        prefs(context).getLong(KEY_GAMES_AT, 0L)

    /** Restaura tudo do disco para a memória. */
    fun restoreToMemory(context: Context) {
        // Each section has its own try block, so a failure in one does not stop the others. The
        // theme fills both warm-cache slots.
        try {
            loadTheme(context)?.let {
                HomeWarmCache.putTheme(it)
                HomeWarmCache.putThemeApi(it)
            }
        } catch (_: Exception) { }
        try {
            // Lists that come back empty, whether stale, missing or filtered out, are skipped, so
            // memory is never overwritten with nothing.
            loadTopMovies(context).takeIf { it.isNotEmpty() }?.let {
                // The memory cache gets the disk save time rather than the current time, so its
                // age keeps running from the original save.
                HomeMemoryCache.putTop10Movies(it, getTopMoviesSavedAt(context))
            }
        } catch (_: Exception) { }
        try {
            loadTopSeries(context).takeIf { it.isNotEmpty() }?.let {
                HomeMemoryCache.putTop10Series(it, getTopSeriesSavedAt(context))
            }
        } catch (_: Exception) { }
        try {
            loadRecentAddedMovies(context).takeIf { it.isNotEmpty() }?.let {
                HomeMemoryCache.putRecentAddedMovies(it, getRecentAddedSavedAt(context))
            }
        } catch (_: Exception) { }
        try {
            // The hero is passed on as a whole. The games JSON is not restored here and has to be
            // read with loadGamesJson.
            loadPremium3Hero(context)?.let {
                HomeMemoryCache.putPremium3Hero(it, getPremium3HeroSavedAt(context))
            }
        } catch (_: Exception) { }
    }
}
