/*
 * Blocks the calling thread to collect home-screen image URLs and preload them before startup
 * continues. URLs come from four places: the restored home cache, logo and backdrop lookups
 * already stored in the repository, and live TMDB requests for a few movies and series, whose
 * results are saved back into the repository. All stages share one deadline and one
 * insertion-ordered set, so duplicate URLs are preloaded only once. Each stage catches its own
 * exceptions, so one failing source does not stop the others. The result is the number of URLs
 * that SafeGlide preloaded successfully.
 */
package com.pribenia.flix

import android.content.Context

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

object TmdbStartupImagePreloader {
    /**
     * The client is built on first use. callTimeout limits each whole request to 8 seconds, on top
     * of the connect and read limits.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * The key is read from config on each access, not stored once.
     */
    private val tmdbKey: String get() = AppGeneralConfig.tmdbApiKey()

    fun ensureReadyBlocking(context: Context, repo: IPTVRepo, timeoutMs: Long = 7000L): Int {
        val app = context.applicationContext
        // The budget is never less than 1200 ms. For example, timeoutMs 500 still allows 1200 ms,
        // while the default allows 7000 ms.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(1200L)
        // Insertion order means cached home images are preloaded first, followed by repository
        // URLs and then fresh TMDB URLs.
        val urls = LinkedHashSet<String>()

        try {
            // The cache is restored into memory first, so getAll sees the stored entries.
            Premium4HomeCache.restoreToMemory(app)
            Premium4HomeCache.getAll().values.forEach {
                addUrl(urls, deadline, it.logoUrl)
                addUrl(urls, deadline, it.backdropUrl)
                addUrl(urls, deadline, it.posterUrl)
            }
        } catch (_: Exception) { }

        try {
            // After the deadline, return@forEach skips only the current candidate. The loop still
            // runs through the rest, but does no work for them.
            repo.listHomeMovieCandidates(24).forEach { f ->
                if (expired(deadline)) return@forEach
                addUrl(urls, deadline, f.logo)
                addUrl(urls, deadline, repo.getMovieLogoTmdb(f.movieId))
                addUrl(urls, deadline, repo.getMovieLogoTmdb(f.nome))
                addUrl(urls, deadline, repo.getMovieBackdropTmdb(f.movieId))
                addUrl(urls, deadline, repo.getMovieBackdropTmdb(f.nome))
            }
        } catch (_: Exception) { }

        try {
            repo.listHomeSeriesCandidates(18).forEach { f ->
                if (expired(deadline)) return@forEach
                addUrl(urls, deadline, f.logo)
                addUrl(urls, deadline, repo.getSeriesLogoTmdb(f.seriesId))
                addUrl(urls, deadline, repo.getSeriesLogoTmdb(f.nome))
                addUrl(urls, deadline, repo.getSeriesBackdropTmdb(f.seriesId))
                addUrl(urls, deadline, repo.getSeriesBackdropTmdb(f.nome))
            }
        } catch (_: Exception) { }

        try {
            // Only the first 8 movie candidates trigger network lookups. Each result is saved
            // under the name and, when it is non-blank, under movieId, so later lookups by either
            // key find it.
            repo.listHomeMovieCandidates(8).forEach { f ->
                if (expired(deadline)) return@forEach
                val pair = fetchTmdbImages("movie", f.tmdbId, f.nome)
                if (pair.first.isNotBlank()) {
                    addUrl(urls, deadline, pair.first)
                    try { repo.saveMovieLogoTmdb(f.nome, pair.first) } catch (_: Exception) { }
                    try { if (f.movieId.isNotBlank()) repo.saveMovieLogoTmdb(f.movieId, pair.first) } catch (_: Exception) { }
                }
                if (pair.second.isNotBlank()) {
                    addUrl(urls, deadline, pair.second)
                    try { repo.saveMovieBackdropTmdb(f.nome, pair.second) } catch (_: Exception) { }
                    try { if (f.movieId.isNotBlank()) repo.saveMovieBackdropTmdb(f.movieId, pair.second) } catch (_: Exception) { }
                }
            }
        } catch (_: Exception) { }

        try {
            repo.listHomeSeriesCandidates(6).forEach { f ->
                if (expired(deadline)) return@forEach
                // Series pass 0 as the known id, so they are always resolved by searching for the
                // title.
                val pair = fetchTmdbImages("tv", 0, f.nome)
                if (pair.first.isNotBlank()) {
                    addUrl(urls, deadline, pair.first)
                    try { repo.saveSeriesLogoTmdb(f.nome, pair.first) } catch (_: Exception) { }
                    try { if (f.seriesId.isNotBlank()) repo.saveSeriesLogoTmdb(f.seriesId, pair.first) } catch (_: Exception) { }
                }
                if (pair.second.isNotBlank()) {
                    addUrl(urls, deadline, pair.second)
                    try { repo.saveSeriesBackdropTmdb(f.nome, pair.second) } catch (_: Exception) { }
                    try { if (f.seriesId.isNotBlank()) repo.saveSeriesBackdropTmdb(f.seriesId, pair.second) } catch (_: Exception) { }
                }
            }
        } catch (_: Exception) { }

        // URLs are preloaded in set order until the deadline. If the earlier stages use up the
        // budget, some URLs or none may be preloaded.
        var ok = 0
        for (url in urls) {
            if (expired(deadline)) break
            if (SafeGlide.preloadBlocking(app, url)) ok++
        }
        return ok
    }

    /**
     * A deadline that has just been reached counts as expired.
     */
    private fun expired(deadline: Long): Boolean = System.currentTimeMillis() >= deadline

    private fun addUrl(urls: LinkedHashSet<String>, deadline: Long, url: String?) {
        if (expired(deadline)) return
        // A URL that normalizes to blank is dropped. Nothing is added once the deadline has
        // passed.
        val safe = RemoteImageFailureGuard.normalize(url)
        if (safe.isNotBlank()) urls.add(safe)
    }

    /**
     * Returns the logo and backdrop URLs as a pair, with either left blank when it is missing or
     * its request fails. The detail and image requests are in separate trys, so one can succeed
     * while the other fails.
     */
    private fun fetchTmdbImages(mediaType: String, knownId: Int, title: String): Pair<String, String> {
        val id = if (knownId > 0) knownId else searchId(mediaType, title)
        if (id <= 0) return "" to ""
        var backdrop = ""
        var logo = ""
        try {
            val detailUrl = "https://api.themoviedb.org/3/$mediaType/$id?api_key=$tmdbKey&language=${AppLanguageManager.tmdbLanguage()}"
            val detail = JSONObject(httpGet(detailUrl))
            val back = detail.optString("backdrop_path", "").trim()
            // Backdrops use the w1280 size prefix, and logos use w500.
            if (back.isNotBlank()) backdrop = "https://image.tmdb.org/t/p/w1280$back"
        } catch (_: Exception) { }
        try {
            val imagesUrl = "https://api.themoviedb.org/3/$mediaType/$id/images?api_key=$tmdbKey&include_image_language=${AppLanguageManager.tmdbImageLanguages()}"
            val images = JSONObject(httpGet(imagesUrl))
            val logos = images.optJSONArray("logos")
            var chosen = ""
            if (logos != null) {
                // Preferência de idioma do logo: pt, depois en, depois sem idioma.
                for (lang in listOf("pt", "en", "")) {
                    for (i in 0 until logos.length()) {
                        val obj = logos.optJSONObject(i) ?: continue
                        val iso = obj.optString("iso_639_1", "")
                        val filePath = obj.optString("file_path", "")
                        if (filePath.isBlank()) continue
                        if (iso == lang || (lang.isBlank() && iso.isBlank())) { chosen = filePath; break }
                    }
                    if (chosen.isNotBlank()) break
                }
                // When no logo matches the preferred languages, the first entry is used, for
                // example the only logo when all logos are "fr".
                if (chosen.isBlank() && logos.length() > 0) chosen = logos.optJSONObject(0)?.optString("file_path", "") ?: ""
            }
            if (chosen.isNotBlank()) logo = "https://image.tmdb.org/t/p/w500$chosen"
        } catch (_: Exception) { }
        return logo to backdrop
    }

    /**
     * Returns the id of the first search result. It returns 0 for a blank title, missing or empty
     * results, or any error.
     */
    private fun searchId(mediaType: String, title: String): Int {
        val clean = title.trim()
        if (clean.isBlank()) return 0
        return try {
            val enc = URLEncoder.encode(clean, "UTF-8")
            val url = "https://api.themoviedb.org/3/search/$mediaType?api_key=$tmdbKey&language=${AppLanguageManager.tmdbLanguage()}&query=$enc"
            val json = JSONObject(httpGet(url))
            val arr: JSONArray = json.optJSONArray("results") ?: return 0
            arr.optJSONObject(0)?.optInt("id", 0) ?: 0
        } catch (_: Exception) { 0 }
    }

    /**
     * Returns "" for a non-success status or an exception. Callers then fail to parse it as JSON
     * and fall back to their blank or 0 values.
     */
    private fun httpGet(url: String): String {
        return try {
            http.newCall(Request.Builder().url(url).header("User-Agent", "MegaFlix/1.0").build()).execute().use { resp ->
                if (!resp.isSuccessful) "" else resp.body?.string().orEmpty()
            }
        } catch (_: Exception) { "" }
    }
}
