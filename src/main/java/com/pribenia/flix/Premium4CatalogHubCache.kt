/*
 * Builds, stores and warms a 13-slot card list for each Explore hub section (MOVIES, SERIES, KIDS,
 * ANIME, NOVELAS). preloadSectionSync either reuses a fresh stored list or calls buildSection.
 * buildSection fills slots 0–2 from TMDB requests, falling back to local IPTV candidates, then
 * slot 3 with a continue-watching item and the rest with local picks. One shared seen set keeps
 * the same media type and title from being picked twice. Lists are stored as JSON in
 * SharedPreferences per section with a save timestamp, and get rejects stale or title-less data.
 * Images go through PosterDiskCache under keys from imageCacheKey, so a renderer must build the
 * same key from the same section, slot index and item.
 */
package com.pribenia.flix

import android.content.Context
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Hub Premium 4: cache + preloader dos cards Explore por secção.
 *
 * Em background preparamos 13 cards para a secção, persistimos em
 * SharedPreferences (válidos por 24h) e baixamos as imagens via PosterDiskCache.
 *
 * TMDB é usado apenas no pré-carregamento, com timeout curto. Se o TMDB falhar,
 * recorremos ao catálogo IPTV local para manter o hub preenchido. Depois dos
 * 3 cards do TMDB vêm 1 card Continuar Assistindo e cards locais até
 * completar 13.
 */
object Premium4CatalogHubCache {

    /**
     * Preference file name. Each section keeps two entries in it: "<SECTION>_items" (a JSON array)
     * and "<SECTION>_at" (the save time in ms).
     */
    private const val PREF = "premium4_catalog_hub_cache_v4"
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val TTL_MS = 24L * 60L * 60L * 1000L

    /**
     * Created on first use and shared by every TMDB request. callTimeout caps the whole request at
     * 7 s regardless of the per-phase limits, so a slow TMDB hands the slot to a local fallback
     * quickly.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private fun tmdbKey(): String = AppGeneralConfig.tmdbApiKey()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun now(): Long = System.currentTimeMillis()

    /**
     * A missing timestamp (0) is never fresh. Age must fall in 0..TTL_MS inclusive, so a timestamp
     * in the future (negative age, e.g. after the clock is set back) also counts as stale.
     */
    private fun isFresh(savedAt: Long): Boolean {
        if (savedAt <= 0L) return false
        val age = now() - savedAt
        return age in 0..TTL_MS
    }

    /**
     * Normalizes the section name so " movies " and "MOVIES" share storage, and a blank name maps
     * to "MOVIES". Every public entry point passes through this, and applying it twice gives the
     * same result.
     */
    private fun sectionKey(section: String): String = section.trim().uppercase(Locale.ROOT).ifBlank { "MOVIES" }

    /**
     * Returns the stored list for a section with null placeholders kept in place, so positions
     * match the slot indexes used for image keys. Any parse or storage error yields an empty list
     * instead of throwing.
     */
    fun get(context: Context, section: String): List<TmdbShelfItem?> {
        return try {
            val key = sectionKey(section)
            val sp = prefs(context)
            // An expired list is ignored here but not deleted; the next put overwrites it.
            if (!isFresh(sp.getLong("${key}_at", 0L))) return emptyList()
            val raw = sp.getString("${key}_items", "") ?: ""
            if (raw.isBlank()) return emptyList()
            val arr = JSONArray(raw)
            val out = ArrayList<TmdbShelfItem?>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i)
                // A JSON null that put wrote for an empty slot decodes back to a null card rather
                // than being dropped, which keeps later indexes aligned.
                if (obj == null) {
                    out.add(null)
                } else {
                    out.add(decode(obj))
                }
            }
            // Só aceita o cache se algum dos 5 primeiros cards tiver título.
            if (out.take(5).any { it != null && it.title.isNotBlank() }) out else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * True only when the stored list is fresh and one of its first five cards has a usable image
     * URL; this decides whether preloadSectionSync can skip rebuilding. The timestamp is checked
     * here before get parses any JSON, so a stale section returns early.
     */
    fun hasFresh(context: Context, section: String): Boolean {
        return try {
            val key = sectionKey(section)
            if (!isFresh(prefs(context).getLong("${key}_at", 0L))) return false
            val items = get(context, key)
            items.take(5).any { imageUrl(it).isNotBlank() }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Stores at most 13 cards and stamps the section with the current time, with null cards
     * written as JSON null so slot positions survive. Errors are swallowed; if serialization
     * fails, the previous entry stays as it was.
     */
    fun put(context: Context, section: String, items: List<TmdbShelfItem?>) {
        try {
            val key = sectionKey(section)
            val arr = JSONArray()
            items.take(13).forEach { item ->
                arr.put(if (item == null) JSONObject.NULL else encode(item))
            }
            // Both keys go through one editor and one apply(), so items and timestamp are written
            // together. apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs(context).edit()
                .putString("${key}_items", arr.toString())
                .putLong("${key}_at", now())
                .apply()
        } catch (_: Exception) {
        }
    }

    fun imageCacheKey(section: String, index: Int, item: TmdbShelfItem?): String {
        val title = item?.title.orEmpty().trim().lowercase(Locale.ROOT)
        val poster = imageUrl(item).trim().lowercase(Locale.ROOT)
        return "premium4_hub_${sectionKey(section)}_${index}_${title}_${poster}"
    }

    /**
     * Prefers the wide backdrop and falls back to the poster; a null item, or one with both URLs
     * blank, gives "".
     */
    fun imageUrl(item: TmdbShelfItem?): String {
        if (item == null) return ""
        return item.backdropUrl.ifBlank { item.posterUrl }.trim()
    }

    /**
     * Blocking: does network and disk work, so it must run off the main thread. With a fresh
     * stored list and no forced refresh it only warms images; otherwise it rebuilds, stores and
     * warms.
     */
    fun preloadSectionSync(context: Context, repo: IPTVRepo, section: String, forceRefresh: Boolean = false) {
        val key = sectionKey(section)
        if (!forceRefresh && hasFresh(context, key)) {
            val prepared = get(context, key)
            prepared.take(13).forEachIndexed { index, item ->
                val url = imageUrl(item)
                if (url.isNotBlank()) PosterDiskCache.preloadBlocking(context, url, imageCacheKey(key, index, item))
            }
            return
        }

        // Rebuilding ignores the stored list entirely, even when forceRefresh is false and that
        // list was merely missing images.
        val items = buildSection(repo, key)
        // A rebuilt list is stored only when one of its first five cards has a title, the same
        // test get applies. Otherwise nothing is saved or downloaded, and any old entry remains.
        if (items.take(5).any { it != null && it.title.isNotBlank() }) {
            put(context, key, items)
            // Images are warmed with their slot index in the stored list, so the keys match what
            // imageCacheKey gives for get's output.
            items.take(13).forEachIndexed { index, item ->
                val url = imageUrl(item)
                if (url.isNotBlank()) PosterDiskCache.preloadBlocking(context, url, imageCacheKey(key, index, item))
            }
        }
    }

    /**
     * Warms the five sections in a fixed order. A failure in one section is swallowed so the
     * others still run. Each section can cost up to three TMDB calls plus image downloads, all
     * blocking.
     */
    fun preloadAllSync(context: Context, repo: IPTVRepo, forceRefresh: Boolean = false) {
        val sections = listOf(
            "MOVIES",
            "SERIES",
            "KIDS",
            "ANIME",
            "NOVELAS"
        )
        sections.forEach { section ->
            try {
                preloadSectionSync(context, repo, section, forceRefresh)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Produces exactly 13 slots, some possibly null when no source has a suitable card: 0–2 are
     * TMDB or local fallback, 3 is continue watching, and 4–12 are local picks. The shared seen
     * set makes every later pick skip media type and title pairs already used.
     */
    private fun buildSection(repo: IPTVRepo, section: String): List<TmdbShelfItem?> {
        val out = ArrayList<TmdbShelfItem?>(13)
        val seen = mutableSetOf<String>()

        // 3 cards do TMDB; se falhar, usa um card local para o hub não abrir vazio.
        val urls = catalogHubUrls(section)
        // Slot i uses the i-th URL for the section. An unknown section has no URLs, so all three
        // slots go to local fallbacks.
        for (index in 0 until 3) {
            val pair = urls.getOrNull(index)
            val tmdb = if (pair == null) null else try {
                // Up to 8 results are parsed, and the first whose media type and title is not yet
                // in seen is taken; registerSeen also records it. Any network or JSON error
                // becomes null, which triggers the local fallback.
                fetchTmdbItems(pair.first, pair.second, 8).firstOrNull { registerSeen(seen, it) }
            } catch (_: Exception) {
                null
            }
            // The fallback gets the slot index and uses it as a drop offset, so slots 0, 1 and 2
            // start their local search at different candidates.
            out.add(tmdb ?: localFallback(repo, section, index, seen))
        }

        // Card Continuar Assistindo, seguido de um card local.
        out.add(localContinue(repo, section, seen))
        // Offset 8 is passed here, then offsets 9 upward in the loop below; e.g. slot 4 uses
        // offset 8, slot 5 offset 9, and slot 12 offset 16.
        out.add(localFallback(repo, section, 8, seen))

        // Completa até 13 com cards locais.
        var idx = 9
        // Null results still count toward the size, so with 5 entries already present the loop
        // always runs exactly eight times.
        while (out.size < 13) {
            out.add(localFallback(repo, section, idx, seen))
            idx++
        }
        return out.take(13)
    }

    /**
     * Returns three (URL, section tag) pairs per known section. The tag becomes the card subtitle
     * and steers targetSection in fetchTmdbItems. Language and region are read from
     * AppLanguageManager on each call, so a language change affects the next rebuild.
     */
    private fun catalogHubUrls(section: String): List<Pair<String, String>> {
        return when (sectionKey(section)) {
            "MOVIES" -> listOf(
                "https://api.themoviedb.org/3/trending/movie/week?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false" to "movies",
                "https://api.themoviedb.org/3/movie/now_playing?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&region=${AppLanguageManager.tmdbRegion()}&include_adult=false" to "movies",
                "https://api.themoviedb.org/3/movie/popular?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&region=${AppLanguageManager.tmdbRegion()}&include_adult=false" to "movies"
            )
            "SERIES" -> listOf(
                "https://api.themoviedb.org/3/trending/tv/week?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}" to "series",
                "https://api.themoviedb.org/3/tv/on_the_air?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}" to "series",
                "https://api.themoviedb.org/3/search/tv?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&query=novela" to "series"
            )
            "NOVELAS" -> listOf(
                "https://api.themoviedb.org/3/search/tv?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&query=novela" to "novelas",
                "https://api.themoviedb.org/3/search/tv?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&query=telenovela" to "novelas",
                "https://api.themoviedb.org/3/search/tv?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&query=dorama" to "novelas"
            )
            "KIDS" -> listOf(
                "https://api.themoviedb.org/3/discover/movie?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&region=${AppLanguageManager.tmdbRegion()}&include_adult=false&with_genres=10751&sort_by=popularity.desc" to "kids",
                "https://api.themoviedb.org/3/discover/movie?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&region=${AppLanguageManager.tmdbRegion()}&include_adult=false&with_genres=16,10751&sort_by=primary_release_date.desc" to "kids",
                "https://api.themoviedb.org/3/discover/tv?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&with_genres=10762,16&sort_by=popularity.desc" to "kids"
            )
            "ANIME" -> listOf(
                "https://api.themoviedb.org/3/search/tv?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&query=anime" to "anime",
                "https://api.themoviedb.org/3/discover/tv?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&with_keywords=210024&sort_by=first_air_date.desc" to "anime",
                "https://api.themoviedb.org/3/discover/tv?api_key=${tmdbKey()}&language=${AppLanguageManager.tmdbLanguage()}&with_keywords=210024&sort_by=popularity.desc" to "anime"
            )
            else -> emptyList()
        }
    }

    /**
     * Fetches one TMDB list and maps up to limit rows to cards, skipping rows with no title or no
     * image. The body is parsed whatever the HTTP status. A body without a "results" array gives
     * an empty list, and a non-JSON body throws JSONException to the caller.
     */
    @Throws(IOException::class, JSONException::class)
    private fun fetchTmdbItems(url: String, fallbackSection: String, limit: Int): List<TmdbShelfItem> {
        // use closes the response, and a missing body becomes "".
        val body = http.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }.orEmpty()
        if (body.isBlank()) return emptyList()
        val results = JSONObject(body).optJSONArray("results") ?: JSONArray()
        val out = ArrayList<TmdbShelfItem>()
        for (i in 0 until results.length()) {
            val row = results.optJSONObject(i) ?: continue
            // Media type is inferred from the row: a first_air_date or name field marks it TV, and
            // anything else is treated as a movie.
            val mediaType = when {
                row.has("first_air_date") || row.has("name") -> "tv"
                else -> "movie"
            }
            // Reads the title field that matches the inferred type first, then falls back to the
            // other field.
            var title = row.optString(if (mediaType == "tv") "name" else "title").trim()
            if (title.isBlank()) title = row.optString("title").trim()
            if (title.isBlank()) title = row.optString("name").trim()
            val poster = row.optString("poster_path").trim()
            val backdrop = row.optString("backdrop_path").trim()
            if (title.isBlank() || (poster.isBlank() && backdrop.isBlank())) continue
            val date = if (mediaType == "tv") row.optString("first_air_date") else row.optString("release_date")
            // Year is the first four characters of the date, or "" when the date is shorter; e.g.
            // "2024-03-01" gives "2024".
            val year = date.take(4).takeIf { it.length == 4 }.orEmpty()
            val genreIds = row.optJSONArray("genre_ids")
            // The kids, anime and novelas tags force their own target section; other tags follow
            // the inferred media type. Vote average is clamped to 0..10.
            out.add(
                TmdbShelfItem(
                    title = title,
                    subtitle = fallbackSection,
                    posterUrl = if (poster.isNotBlank()) "https://image.tmdb.org/t/p/w500$poster" else "",
                    backdropUrl = when {
                        // Backdrop uses the w1280 size; without one, the poster at w780 stands in.
                        // backdropUrl is blank only when both paths are blank, and the skip above
                        // already excludes that case.
                        backdrop.isNotBlank() -> "https://image.tmdb.org/t/p/w1280$backdrop"
                        poster.isNotBlank() -> "https://image.tmdb.org/t/p/w780$poster"
                        else -> ""
                    },
                    overview = row.optString("overview"),
                    mediaType = mediaType,
                    targetSection = when (fallbackSection) {
                        "kids" -> "kids"
                        "anime" -> "anime"
                        "novelas" -> "novelas"
                        else -> if (mediaType == "tv") "series" else "movies"
                    },
                    tmdbId = row.optInt("id", 0),
                    category = resolveGenre(mediaType, genreIds),
                    year = year,
                    voteAverage = row.optDouble("vote_average", 0.0).toFloat().coerceIn(0f, 10f)
                )
            )
            // Stops once limit cards are collected; skipped rows do not count toward it.
            if (out.size >= limit) break
        }
        return out
    }

    /**
     * Maps only the first genre id to a Portuguese label from the TV or movie table. A missing
     * array or an unknown id gives "Série" or "Filme".
     */
    private fun resolveGenre(mediaType: String, genreIds: JSONArray?): String {
        val id = genreIds?.optInt(0, 0) ?: 0
        val movie = mapOf(28 to "Ação", 12 to "Aventura", 16 to "Animação", 35 to "Comédia", 80 to "Crime", 99 to "Documentário", 18 to "Drama", 10751 to "Família", 14 to "Fantasia", 36 to "História", 27 to "Terror", 10402 to "Música", 9648 to "Mistério", 10749 to "Romance", 878 to "Ficção científica", 10770 to "TV Movie", 53 to "Suspense", 10752 to "Guerra", 37 to "Faroeste")
        val tv = mapOf(10759 to "Ação e aventura", 16 to "Animação", 35 to "Comédia", 80 to "Crime", 99 to "Documentário", 18 to "Drama", 10751 to "Família", 10762 to "Kids", 9648 to "Mistério", 10763 to "Notícias", 10764 to "Reality", 10765 to "Sci-Fi e fantasia", 10766 to "Novela", 10767 to "Talk", 10768 to "Guerra e política", 37 to "Faroeste")
        return if (mediaType == "tv") tv[id] ?: "Série" else movie[id] ?: "Filme"
    }

    /**
     * Records a media type and title pair in seen and returns true only the first time. Keys
     * shorter than four characters are rejected: a TV item with a blank title gives "tv|" (3
     * characters) and is never accepted.
     */
    private fun registerSeen(seen: MutableSet<String>, item: TmdbShelfItem?): Boolean {
        if (item == null) return false
        val key = "${item.mediaType}|${item.title}".trim().lowercase(Locale.ROOT)
        if (key.length < 4) return false
        return seen.add(key)
    }

    /**
     * Picks one local IPTV card for a section, skipping the first index candidates and any already
     * seen. Repository errors become null.
     */
    private fun localFallback(repo: IPTVRepo, section: String, index: Int, seen: MutableSet<String>): TmdbShelfItem? {
        return try {
            when (sectionKey(section)) {
                "MOVIES" ->
                    pickMovie(seen, repo.listHomeMovieCandidates(80).drop(index))

                "SERIES" -> {
                    // At index 2 the source is the loadNovelas list as returned. The anime/novela
                    // filter and the drop apply only to the home-series branch.
                    val source = if (index == 2) loadNovelas(repo) else repo.listHomeSeriesCandidates(120)
                        .filter { !isNovela(it.category) && !isNovela(it.nome) && !isAnime(it.category) && !isAnime(it.nome) }
                        .drop(index)
                    pickSeries(seen, source, "series")
                }

                "NOVELAS" ->
                    pickSeries(seen, loadNovelas(repo).drop(index), "novelas")

                "KIDS" -> {
                    // Kids tries movies first and falls back to series only when no movie
                    // qualifies. Either result is relabelled with the kids subtitle and target.
                    val movie = pickMovie(seen, repo.listKidsMoviesPaged(0, 120).drop(index))?.copy(subtitle = "kids", targetSection = "kids")
                    movie ?: pickSeries(seen, repo.listKidsSeriesPaged(0, 120).drop(index), "kids")?.copy(subtitle = "kids", targetSection = "kids")
                }

                "ANIME" ->
                    pickSeries(seen, loadAnime(repo).drop(index), "anime")

                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Picks the first continue-watching entry for the section that is not yet seen, labelled
     * "Continuar". Novela and anime sections filter series by category or name; kids filters by
     * category only.
     */
    private fun localContinue(repo: IPTVRepo, section: String, seen: MutableSet<String>): TmdbShelfItem? {
        return try {
            when (sectionKey(section)) {
                "MOVIES" ->
                    repo.listContinueWatchingMovies().firstOrNull { registerSeen(seen, movieToItem(it, "Continuar")) }?.let { movieToItem(it, "Continuar") }

                "SERIES" ->
                    repo.listContinueWatchingSeries().firstOrNull { registerSeen(seen, seriesToItem(it, "Continuar")) }?.let { seriesToItem(it, "Continuar") }

                "NOVELAS" ->
                    repo.listContinueWatchingSeries().firstOrNull {
                        (isNovela(it.category) || isNovela(it.nome)) && !isAnime(it.category) && !isAnime(it.nome) && registerSeen(seen, seriesToItem(it, "Continuar"))
                    }?.let { seriesToItem(it, "Continuar") }

                "KIDS" -> {
                    // Both lists are scanned before choosing, so a kids series can be recorded in
                    // seen even when the movie is the card returned.
                    val movie = repo.listContinueWatchingMovies().firstOrNull { isKids(it.category) && registerSeen(seen, movieToItem(it, "Continuar")) }
                    val series = repo.listContinueWatchingSeries().firstOrNull { isKids(it.category) && registerSeen(seen, seriesToItem(it, "Continuar")) }
                    movie?.let { movieToItem(it, "Continuar") }
                        ?: series?.let { seriesToItem(it, "Continuar") }
                }

                "ANIME" ->
                    repo.listContinueWatchingSeries().firstOrNull { (isAnime(it.category) || isAnime(it.nome)) && registerSeen(seen, seriesToItem(it, "Continuar")) }?.let { seriesToItem(it, "Continuar") }

                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Merges series from three searches and then novela-tagged home candidates, in that order. It
     * keeps the first item for each trimmed lowercase name and drops anime. Each source has its
     * own try, so one failing search does not empty the list.
     */
    private fun loadNovelas(repo: IPTVRepo): List<SeriesItem> {
        val out = ArrayList<SeriesItem>()
        val seen = mutableSetOf<String>()
        fun add(items: List<SeriesItem>) {
            items.forEach { item ->
                val key = item.nome.trim().lowercase(Locale.ROOT)
                if (key.isNotBlank() && seen.add(key)) out.add(item)
            }
        }
        try { add(repo.searchSeries("novela").filter { !isAnime(it.category) && !isAnime(it.nome) }) } catch (_: Exception) {}
        try { add(repo.searchSeries("novelas").filter { !isAnime(it.category) && !isAnime(it.nome) }) } catch (_: Exception) {}
        try { add(repo.searchSeries("dorama").filter { !isAnime(it.category) && !isAnime(it.nome) }) } catch (_: Exception) {}
        try { add(repo.listHomeSeriesCandidates(160).filter { (isNovela(it.category) || isNovela(it.nome)) && !isAnime(it.category) && !isAnime(it.nome) }) } catch (_: Exception) {}
        return out
    }

    /**
     * Same merge as loadNovelas, for anime: two searches, then anime-tagged home candidates.
     */
    private fun loadAnime(repo: IPTVRepo): List<SeriesItem> {
        val out = ArrayList<SeriesItem>()
        val seen = mutableSetOf<String>()
        fun add(items: List<SeriesItem>) {
            items.forEach { item ->
                val key = item.nome.trim().lowercase(Locale.ROOT)
                if (key.isNotBlank() && seen.add(key)) out.add(item)
            }
        }
        try { add(repo.searchSeries("anime")) } catch (_: Exception) {}
        try { add(repo.searchSeries("animes")) } catch (_: Exception) {}
        try { add(repo.listHomeSeriesCandidates(160).filter { isAnime(it.category) || isAnime(it.nome) }) } catch (_: Exception) {}
        return out
    }

    /**
     * registerSeen runs inside firstOrNull, so only the chosen item is added to seen, along with
     * none after it. The card is built twice, once for the check and once for the result.
     */
    private fun pickMovie(seen: MutableSet<String>, items: List<MovieItem>): TmdbShelfItem? {
        return items.firstOrNull { it.nome.isNotBlank() && registerSeen(seen, movieToItem(it, "movies")) }?.let { movieToItem(it, "movies") }
    }

    private fun pickSeries(seen: MutableSet<String>, items: List<SeriesItem>, subtitle: String): TmdbShelfItem? {
        return items.firstOrNull { it.nome.isNotBlank() && registerSeen(seen, seriesToItem(it, subtitle)) }?.let { seriesToItem(it, subtitle) }
    }

    /**
     * Local items use one image for both poster and backdrop. tmdbId is the numeric movieId, or 0
     * when it does not parse.
     */
    private fun movieToItem(item: MovieItem, subtitle: String): TmdbShelfItem {
        val image = normalizePosterUrl(item.logo)
        return TmdbShelfItem(
            title = item.nome,
            subtitle = subtitle,
            posterUrl = image,
            backdropUrl = image,
            mediaType = "movie",
            targetSection = "movies",
            tmdbId = item.movieId.toIntOrNull() ?: 0,
            category = item.category,
            continuePosition = item.continuePosition,
            continueDuration = item.continueDuration,
        )
    }

    /**
     * targetSection is derived from the subtitle, so "Continuar" or "series" subtitles map to
     * "series".
     */
    private fun seriesToItem(item: SeriesItem, subtitle: String): TmdbShelfItem {
        val image = normalizePosterUrl(item.logo)
        return TmdbShelfItem(
            title = item.nome,
            subtitle = subtitle,
            posterUrl = image,
            backdropUrl = image,
            mediaType = "tv",
            targetSection = when {
                subtitle.equals("kids", ignoreCase = true) -> "kids"
                subtitle.equals("anime", ignoreCase = true) -> "anime"
                subtitle.equals("novelas", ignoreCase = true) || subtitle.equals("novela", ignoreCase = true) -> "novelas"
                else -> "series"
            },
            tmdbId = item.seriesId.toIntOrNull() ?: 0,
            category = item.category,
            continuePosition = item.continuePosition,
            continueDuration = item.continueDuration,
        )
    }

    /**
     * Absolute http(s) URLs pass through. A leading slash is treated as a TMDB image path and
     * prefixed with the w780 base; anything else is returned unchanged.
     */
    private fun normalizePosterUrl(raw: String?): String {
        val url = raw?.trim().orEmpty()
        if (url.isBlank()) return ""
        if (url.startsWith("http://", true) || url.startsWith("https://", true)) return url
        if (url.startsWith("/")) return "https://image.tmdb.org/t/p/w780$url"
        return url
    }

    /**
     * Strips accents by decomposing (NFD) and removing combining marks, then lowercases.
     * "Animação" becomes "animacao" and "Criança" becomes "crianca", matching the keywords below.
     */
    private fun normalize(value: String?): String {
        val raw = value.orEmpty()
        val decomposed = Normalizer.normalize(raw, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        return decomposed.lowercase(Locale.ROOT).trim()
    }

    /**
     * These are substring tests on the normalized text, so a category such as "Desenhos Animados"
     * also matches.
     */
    private fun isKids(value: String?): Boolean {
        val c = normalize(value)
        return c.contains("kids") || c.contains("infantil") || c.contains("crianca") || c.contains("desenho") || c.contains("animacao")
    }

    private fun isAnime(value: String?): Boolean {
        val c = normalize(value)
        return c.contains("anime") || c.contains("animes") || c.contains("crunchyroll") || c.contains("japan")
    }

    private fun isNovela(value: String?): Boolean {
        val c = normalize(value)
        return c.contains("novela") || c.contains("novelas") || c.contains("dorama") || c.contains("doramas") || c.contains("k drama") || c.contains("k-drama") || c.contains("kdrama") || c.contains("coreano") || c.contains("asiatico")
    }

    /**
     * Writes every field that decode reads back; the keys in both methods must stay in step.
     */
    @Throws(JSONException::class)
    private fun encode(item: TmdbShelfItem): JSONObject {
        return JSONObject()
            .put("title", item.title)
            .put("subtitle", item.subtitle)
            .put("posterUrl", item.posterUrl)
            .put("backdropUrl", item.backdropUrl)
            .put("overview", item.overview)
            .put("mediaType", item.mediaType)
            .put("targetSection", item.targetSection)
            .put("tmdbId", item.tmdbId)
            .put("logoUrl", item.logoUrl)
            .put("category", item.category)
            .put("year", item.year)
            .put("voteAverage", item.voteAverage)
            .put("continuePosition", item.continuePosition)
            .put("continueDuration", item.continueDuration)
    }

    /**
     * Missing keys fall back to defaults: movie type, movies target, and zero ids and progress.
     * voteAverage is not clamped on read.
     */
    private fun decode(obj: JSONObject): TmdbShelfItem {
        return TmdbShelfItem(
            title = obj.optString("title", ""),
            subtitle = obj.optString("subtitle", ""),
            posterUrl = obj.optString("posterUrl", ""),
            backdropUrl = obj.optString("backdropUrl", ""),
            overview = obj.optString("overview", ""),
            mediaType = obj.optString("mediaType", "movie"),
            targetSection = obj.optString("targetSection", "movies"),
            tmdbId = obj.optInt("tmdbId", 0),
            logoUrl = obj.optString("logoUrl", ""),
            category = obj.optString("category", ""),
            year = obj.optString("year", ""),
            voteAverage = obj.optDouble("voteAverage", 0.0).toFloat(),
            continuePosition = obj.optLong("continuePosition", 0L),
            continueDuration = obj.optLong("continueDuration", 0L),
        )
    }
}
