/*
 * Warms the Premium 4 home screen before it is shown. It restores cached home data, fetches TMDB
 * trending, now-playing and popular lists in parallel, and matches those titles against the local
 * catalog so each shelf item carries a playback URL or catalog id. It then stores featured and
 * recommended shelves and prefetches their images through Glide and the poster disk cache.
 * startHomeWarm is the non-blocking entry: it runs warmHomeBlocking on a single-thread executor,
 * uses the homeRunning flag so only one run is scheduled at a time, and answers callers through
 * the callbacks queued in homeCallbacks. ensureReadyBlocking is a separate synchronous path that
 * counts ready home tiles and catalog sections and returns true once at least four are counted.
 */
package com.pribenia.flix

import android.content.Context
import com.bumptech.glide.Glide
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object Premium4StartupPreloader {

    private const val TMDB_KEY = ""
    /**
     * Age limit passed to repo.getTmdbHomeShelf for the stored fallback shelves: 7 × 24 × 60 × 60
     * × 1000 = 604,800,000 ms, which is seven days.
     */
    private const val STALE_SHELF_MS = 7L * 24L * 60L * 60L * 1000L

    /**
     * One OkHttp client, built on first use and shared by tmdbGet and fetchSnesGames.
     */
    private val http by lazy { OkHttpClient.Builder().build() }

    /**
     * Runs warm tasks one after another on a single daemon thread, so a pending warm never keeps
     * the process alive.
     */
    private val homeExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "premium4-home-startup").apply {
                isDaemon = true
                priority = Thread.NORM_PRIORITY
            }
        }

    /**
     * Four daemon threads at slightly lower priority. warmHomeBlocking submits its four TMDB list
     * fetches at once, so all four can run in parallel; featured enrichment later reuses the same
     * pool.
     */
    private val homeNetworkExecutor =
        Executors.newFixedThreadPool(4) { runnable ->
            Thread(runnable, "premium4-home-network").apply {
                isDaemon = true
                priority = Thread.NORM_PRIORITY - 1
            }
        }

    /**
     * Set while a warm task is scheduled or running. compareAndSet(false, true) lets only one
     * caller schedule a task; later callers only add their callback to the queue.
     */
    private val homeRunning = AtomicBoolean(false)
    private val homeCallbackLock = Any()
    /**
     * Guarded by homeCallbackLock. drainHomeCallbacks invokes each entry once and then removes it.
     */
    private val homeCallbacks = ArrayList<(Boolean) -> Unit>()

    /**
     * Chooses one of three paths from the cached state. The first path answers ready at once and
     * refreshes later in the background. The second answers ready with no work at all. The third
     * runs a full blocking warm and answers when it ends. forceRefresh skips both fast paths.
     * maxWaitMs is the time budget handed to warmHomeBlocking.
     */
    fun startHomeWarm(
        context: Context,
        repo: IPTVRepo,
        maxWaitMs: Long = 6500L,
        forceRefresh: Boolean = false,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        // The application context is kept instead of the caller's context, because the background
        // task may outlive the caller.
        val appContext = context.applicationContext

        // The callback is queued before any branch runs, so the drain at the end of whichever run
        // is active delivers it. If a run is already in progress, its final drain picks this
        // callback up.
        if (onComplete != null) {
            synchronized(homeCallbackLock) {
                homeCallbacks.add(onComplete)
            }
        }

        // Restoring comes before any read of the snapshot. Failures are swallowed, so a missing
        // cache simply reads as empty lists below.
        runCatching { Premium4HomeCache.restoreToMemory(appContext, true) }

        val featured = runCatching { Premium4HomeCache.getFeatured(true) }.getOrDefault(emptyList())
        // An item counts as openable when it has a playback URL (movie) or a catalog id (series).
        val hasFeaturedWithPlayback =
            featured.any { it.playbackUrl.isNotBlank() || it.catalogId.isNotBlank() }
        // The recommended shelf is only checked when featured is openable; otherwise the &&
        // short-circuits to false.
        val hasRecommended = hasFeaturedWithPlayback &&
            runCatching { Premium4HomeCache.getRecommended(true).isNotEmpty() }.getOrDefault(false)

        // Any featured item that lacks TMDB art or metadata forces the code past the fast paths.
        val needsTmdbVisualRefresh = featured.any {
            needsTmdbVisualRefresh(it)
        }
        val visualSnapshotReady =
            runCatching { Premium4HomeCache.hasInstantVisualSnapshot() }.getOrDefault(false)

        // Após publicar catálogo + featured instantâneos, sincronize TMDB em background
        // (não bloqueia a abertura da Home).
        if (!forceRefresh && visualSnapshotReady && featured.size >= 3 && !needsTmdbVisualRefresh) {
            // First fast path: the snapshot is ready, it has at least three featured items, and
            // none of them needs a visual refresh. Callers are answered ready at once, and a
            // refresh is scheduled only if no other run holds homeRunning. Otherwise the method
            // just returns.
            drainHomeCallbacks(ready = true)
            if (homeRunning.compareAndSet(false, true)) {
                homeExecutor.execute {
                    var ok = false
                    try {
                        // Waits 3,200 ms before refreshing. The sleep sits inside the try, so an
                        // interrupt ends the run through the catch with ok still false.
                        Thread.sleep(3_200L)
                        ok = warmHomeBlocking(appContext, repo, maxWaitMs)
                        if (ok) {
                            runCatching { onComplete?.invoke(true) }
                        }
                    } catch (_: Throwable) {
                    } finally {
                        // The flag is reset before the final drain, so a callback that calls
                        // startHomeWarm again can schedule a new run.
                        homeRunning.set(false)
                    }
                    // Callers that came while this ran wait on the queue.
                    drainHomeCallbacks(ok)
                }
            }
            return
        }

        // Second fast path: the stored data is fresh and resolved, a featured item is openable,
        // recommended is non-empty, and nothing needs a TMDB refresh. Callers are answered ready
        // without any background work.
        if (!forceRefresh &&
            Premium4HomeCache.hasFreshResolvedHomeData() &&
            hasFeaturedWithPlayback &&
            hasRecommended &&
            !needsTmdbVisualRefresh
        ) {
            drainHomeCallbacks(ready = true)
            return
        }

        // A run is already in progress. The callback queued above is answered by that run's drain.
        if (!homeRunning.compareAndSet(false, true)) return

        homeExecutor.execute {
            // If the warm throws, the result falls back to what the cached snapshot showed when
            // this method was called.
            val ready = try {
                warmHomeBlocking(appContext, repo, maxWaitMs)
            } catch (_: Throwable) {
                hasFeaturedWithPlayback && hasRecommended
            } finally {
                homeRunning.set(false)
            }

            drainHomeCallbacks(ready)
        }
    }

    /**
     * Copies and clears the queue under the lock, then invokes the callbacks outside it, so a
     * callback can queue another without deadlock. Each invocation is wrapped in runCatching, so
     * one failing callback does not stop the rest.
     */
    private fun drainHomeCallbacks(ready: Boolean) {
        val pending = synchronized(homeCallbackLock) {
            ArrayList(homeCallbacks).also { homeCallbacks.clear() }
        }

        pending.forEach { callback ->
            runCatching { callback(ready) }
        }
    }

    /**
     * Blocking warm. It restores caches, prefetches cached images, and may return early from
     * cache. Otherwise it fetches four TMDB lists, resolves up to 10 movies and 6 series against
     * the local catalog, builds up to 5 featured and 14 recommended items, enriches featured from
     * TMDB, stores everything and prefetches images. It returns true only when some featured item
     * is openable and recommended is non-empty.
     */
    private fun warmHomeBlocking(context: Context, repo: IPTVRepo, maxWaitMs: Long): Boolean {
        // The deadline is at least 1,200 ms away. maxWaitMs = 500 gives now + 1,200; the default
        // 6,500 gives now + 6,500. Every later wait is measured against this one absolute time.
        val deadline = System.currentTimeMillis() + maxWaitMs.coerceAtLeast(1_200L)

        runCatching { HomeDiskCache.restoreToMemory(context) }

        runCatching { Premium4HomeCache.restoreToMemory(context, true) }

        val cachedFeatured = Premium4HomeCache.getFeatured(true)
        val cachedRecommended = Premium4HomeCache.getRecommended(true)

        // Cached shelf images are prefetched before any network work, and this prefetch already
        // spends part of the same deadline.
        if (cachedFeatured.isNotEmpty() || cachedRecommended.isNotEmpty()) {
            preloadHomeAssets(
                context = context,
                featured = cachedFeatured,
                recommended = cachedRecommended,
                deadline = deadline
            )
        }

        // The cache counts as complete when it is fresh, a featured item has a playback URL, at
        // least 5 recommended items exist, and no featured item needs a TMDB refresh.
        val cacheCompleteEnough =
            Premium4HomeCache.hasFreshResolvedHomeData() &&
            cachedFeatured.any { it.playbackUrl.isNotBlank() } &&
            cachedRecommended.size >= 5 &&
            cachedFeatured.none { needsTmdbVisualRefresh(it) }

        // Cache já completo: responde com o que está em memória.
        if (cacheCompleteEnough) {
            return cachedFeatured.any { it.playbackUrl.isNotBlank() || it.catalogId.isNotBlank() } &&
                    cachedRecommended.isNotEmpty()
        }

        // The cached-asset prefetch may already have used up the budget. In that case the method
        // answers from the cache without any network calls.
        if (warmHomeBlockingExpired(deadline)) {
            return cachedFeatured.any { it.playbackUrl.isNotBlank() || it.catalogId.isNotBlank() } &&
                    cachedRecommended.isNotEmpty()
        }

        // The API key, language and region are read from config each time these URLs are built.
        val trendingUrl =
            "https://api.themoviedb.org/3/trending/movie/week?api_key=${AppGeneralConfig.tmdbApiKey()}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false"
        val releasesUrl =
            "https://api.themoviedb.org/3/movie/now_playing?api_key=${AppGeneralConfig.tmdbApiKey()}&language=${AppLanguageManager.tmdbLanguage()}&region=${AppLanguageManager.tmdbRegion()}&include_adult=false"
        val popularMovies =
            "https://api.themoviedb.org/3/movie/popular?api_key=${AppGeneralConfig.tmdbApiKey()}&language=${AppLanguageManager.tmdbLanguage()}&region=${AppLanguageManager.tmdbRegion()}&include_adult=false"
        val trendingSeries =
            "https://api.themoviedb.org/3/trending/tv/week?api_key=${AppGeneralConfig.tmdbApiKey()}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false"

        // Stored shelves up to seven days old are read before the fetches. Each one is used only
        // when the matching fetch comes back empty. The popular list has no stored fallback.
        val trendingMoviesCachedFallback =
            runCatching { repo.getTmdbHomeShelf("trending_movie", STALE_SHELF_MS) }
                .getOrDefault(emptyList())
        val releasesCachedFallback =
            runCatching { repo.getTmdbHomeShelf("releases", STALE_SHELF_MS) }
                .getOrDefault(emptyList())
        val trendingSeriesCachedFallback =
            runCatching { repo.getTmdbHomeShelf("trending_series", STALE_SHELF_MS) }
                .getOrDefault(emptyList())

        // All four fetches are submitted together to the four-thread pool, with limits of 12, 10,
        // 10 and 10 items.
        val trendingMoviesFuture = submitHomeFetch(trendingUrl, "movies", 12)
        val releasesFuture = submitHomeFetch(releasesUrl, "movies", 10)
        val trendingSeriesFuture = submitHomeFetch(trendingSeries, "series", 10)
        val popularMoviesFuture = submitHomeFetch(popularMovies, "movies", 10)

        // The fetches are awaited in order against the same deadline, so a slow first fetch eats
        // into the time left for the others. A non-empty result is saved as the repo shelf. An
        // empty one, from a timeout or an error, falls back to the stored shelf.
        val movies = awaitHomeFetch(trendingMoviesFuture, deadline)
            .also { if (it.isNotEmpty()) runCatching { repo.saveTmdbHomeShelf("trending_movie", it) } }
            .ifEmpty { trendingMoviesCachedFallback }
        val releases = awaitHomeFetch(releasesFuture, deadline)
            .also { if (it.isNotEmpty()) runCatching { repo.saveTmdbHomeShelf("releases", it) } }
            .ifEmpty { releasesCachedFallback }
        val series = awaitHomeFetch(trendingSeriesFuture, deadline)
            .also { if (it.isNotEmpty()) runCatching { repo.saveTmdbHomeShelf("trending_series", it) } }
            .ifEmpty { trendingSeriesCachedFallback }
        val popularMoviesList = awaitHomeFetch(popularMoviesFuture, deadline)

        // resolvedKeys is shared by both loops. Movie keys carry a "movie|" prefix and series keys
        // start with the tmdbId, so the two kinds cannot collide.
        val localMovies = mutableListOf<TmdbShelfItem>()
        val localSeries = mutableListOf<TmdbShelfItem>()
        val resolvedKeys = LinkedHashSet<String>()

        // Only the first 24 of the combined list are tried. For example, 12 + 10 + 10 = 32 items,
        // of which 24 are tried. The loop stops once 10 movies have resolved or the deadline
        // passes. Items with no local match add nothing.
        for (item in (movies + releases + popularMoviesList).take(24)) {
            warmHomeBlockingAddMovie(resolvedKeys, repo, deadline, localMovies, item)
            if (warmHomeBlockingExpired(deadline) || localMovies.size >= 10) break
        }

        // Up to 14 series are tried, stopping at 6 resolved items or at the deadline.
        for (item in series.take(14)) {
            warmHomeBlockingAddSeries(resolvedKeys, repo, deadline, localSeries, item)
            if (warmHomeBlockingExpired(deadline) || localSeries.size >= 6) break
        }

        // If no TMDB movie matched locally, up to 10 items are taken straight from the local
        // candidates: the peekFresh movies first, then the repo list. Items with no logo, no URL
        // or an adult flag are skipped, and duplicates are removed by WarmHomeMovieKey. An
        // exception keeps whatever was added before it.
        if (localMovies.isEmpty()) {
            runCatching {
                (
                    (VxCoreStartupPreloader.peekFresh()?.movies.orEmpty()) +
                    repo.listHomeMovieCandidates(24)
                )
                    .asSequence()
                    .filterNot { item ->
                        item.logo.isBlank() ||
                        item.url.isBlank() ||
                        AdultContentManager.isAdultHistoryContent(item.nome, item.category)
                    }
                    .distinctBy(WarmHomeMovieKey)
                    .take(10)
                    .forEach { item ->
                        localMovies.add(localMovieToShelf(item, "Recomendado"))
                    }
            }
        }

        // Same fallback for series: each item needs a logo and a seriesId, and at most 6 are
        // taken.
        if (localSeries.isEmpty()) {
            runCatching {
                (
                    (VxCoreStartupPreloader.peekFresh()?.series.orEmpty()) +
                    repo.listHomeSeriesCandidates(24)
                )
                    .asSequence()
                    .filterNot { item ->
                        item.logo.isBlank() ||
                        AdultContentManager.isAdultHistoryContent(item.nome, item.category)
                    }
                    .filterNot { item ->
                        item.seriesId.isBlank()
                    }
                    .distinctBy(WarmHomeSeriesKey)
                    .take(6)
                    .forEach { item ->
                        localSeries.add(localSeriesToShelf(item, "Em alta"))
                    }
            }
        }

        // Featured needs items that can open: movies must have a playback URL and series a catalog
        // id.
        val movieFeatured = localMovies
            .filter { it.playbackUrl.isNotBlank() }
        val seriesFeatured = localSeries
            .filter { it.catalogId.isNotBlank() }
        // Movies and series alternate, for at most 5 items.
        var featured = interleave(movieFeatured, seriesFeatured, 5)
            .take(5)

        // Tops up with the remaining local items and then the cached featured items, skipping any
        // that cannot open. seen.add returns false for a key already present, so the filter drops
        // repeats.
        if (featured.size < 5) {
            val seen = featured.map { item ->
                "${item.mediaType}|${item.tmdbId}|${normalize(item.title)}"
            }.toMutableSet()

            val extra = (localMovies + localSeries + cachedFeatured)
                .filter { item ->
                    if (item.playbackUrl.isBlank() && item.catalogId.isBlank()) {
                        false
                    } else {
                        val key = "${item.mediaType}|${item.tmdbId}|${normalize(item.title)}"
                        seen.add(key)
                    }
                }
            featured = (featured + extra).take(5)
        }

        // Each of up to 5 featured items is enriched in parallel on the network pool and awaited
        // in order. Items that time out are dropped. Only items with a backdrop, logo, overview,
        // year and category survive, and at most 3 are kept. Past the deadline this block is
        // skipped, and featured stays unenriched with up to 5 items.
        if (System.currentTimeMillis() < deadline && featured.isNotEmpty()) {
            val enriched = featured.take(5).map { item ->
                homeNetworkExecutor.submit<TmdbShelfItem> {
                    enrichFeaturedFromTmdb(item)
                }
            }.mapNotNull { future ->
                awaitFeaturedEnrichment(future, deadline)
            }

            // Só mantém destaques com arte e metadados completos do TMDB.
            featured = enriched
                .filter { item ->
                    item.backdropUrl.isNotBlank() &&
                        item.logoUrl.isNotBlank() &&
                        item.overview.isNotBlank() &&
                        item.year.isNotBlank() &&
                        item.category.isNotBlank()
                }
                .take(3)
        }

        // Keys of the final featured items, so the recommended shelf does not repeat them.
        val seenRecommendation = featured.map { item ->
            "${item.mediaType}|${item.tmdbId}|${normalize(item.title)}"
        }.toSet()

        // Interleaves up to 20 items, removes those already featured, and keeps 14.
        val recommended = interleave(localMovies, localSeries, 20)
            .filterNot { item ->
                "${item.mediaType}|${item.tmdbId}|${normalize(item.title)}" in seenRecommendation
            }
            .take(14)

        // If nothing survives, the plain concatenation is tried with the same filter, without
        // interleave's de-duplication or its 20-item cap.
        val recommendedFallback = if (recommended.isEmpty()) {
            (localMovies + localSeries)
                .filterNot { item ->
                    "${item.mediaType}|${item.tmdbId}|${normalize(item.title)}" in seenRecommendation
                }
                .take(14)
        } else {
            recommended
        }

        // Only non-empty lists are written, so a run that found nothing leaves the stored shelves
        // in place.
        if (featured.isNotEmpty()) {
            Premium4HomeCache.putFeatured(context, featured)
        }

        if (recommendedFallback.isNotEmpty()) {
            Premium4HomeCache.putRecommended(context, recommendedFallback)
        }

        // The first movie becomes the trending_movie tile, the first series the trending_series
        // tile, and the second movie the releases tile.
        localMovies.firstOrNull()?.let {
            Premium4HomeCache.putAll(context, mapOf("trending_movie" to it))
        }

        localSeries.firstOrNull()?.let {
            Premium4HomeCache.putAll(context, mapOf("trending_series" to it))
        }

        localMovies.getOrNull(1)?.let {
            Premium4HomeCache.putAll(context, mapOf("releases" to it))
        }

        // Prefetches images of the new shelves with whatever time is left before the deadline.
        preloadHomeAssets(
            context = context,
            featured = featured,
            recommended = recommendedFallback,
            deadline = deadline
        )

        // Same readiness rule as the cache paths above: an openable featured item and a non-empty
        // recommended shelf.
        return featured.any { it.playbackUrl.isNotBlank() || it.catalogId.isNotBlank() } &&
            recommendedFallback.isNotEmpty()
    }


    /**
     * Measures elapsed time from a start time. For example, started = 1,000 and maxWaitMs = 7,200
     * means expired from 8,200 onward.
     */
    internal fun ensureReadyBlockingExpired(started: Long, maxWaitMs: Long): Boolean =
        System.currentTimeMillis() - started >= maxWaitMs

    /**
     * Compares against the absolute deadline computed in warmHomeBlocking.
     */
    private fun warmHomeBlockingExpired(deadline: Long): Boolean =
        System.currentTimeMillis() >= deadline

    /**
     * Skips the item when the deadline has passed or its key was already tried, so a title that
     * appears in both trending and popular is resolved only once. Items with no local match are
     * dropped.
     */
    private fun warmHomeBlockingAddMovie(
        resolvedKeys: LinkedHashSet<String>,
        repo: IPTVRepo,
        deadline: Long,
        output: MutableList<TmdbShelfItem>,
        item: TmdbShelfItem
    ) {
        if (warmHomeBlockingExpired(deadline)) return
        val key = "movie|${item.tmdbId}|${normalize(item.title)}"
        if (!resolvedKeys.add(key)) return
        resolveLocalMovie(repo, item)?.let(output::add)
    }

    /**
     * The series key has no media-type prefix; it is just the tmdbId and the normalized title.
     */
    private fun warmHomeBlockingAddSeries(
        resolvedKeys: LinkedHashSet<String>,
        repo: IPTVRepo,
        deadline: Long,
        output: MutableList<TmdbShelfItem>,
        item: TmdbShelfItem
    ) {
        if (warmHomeBlockingExpired(deadline)) return
        val key = "${item.tmdbId}|${normalize(item.title)}"
        if (!resolvedKeys.add(key)) return
        resolveLocalSeries(repo, item)?.let(output::add)
    }

    /**
     * True when the item cannot yet show as a full hero. That means a blank title, a backdrop not
     * hosted on the TMDB image host (for example, a catalog logo copied in by the resolve
     * methods), a missing tmdbId, or a blank logo, overview, year or category.
     */
    private fun needsTmdbVisualRefresh(item: TmdbShelfItem): Boolean {
        if (item.title.isBlank()) return true
        if (!item.backdropUrl.contains("image.tmdb.org", ignoreCase = true)) return true

        return item.tmdbId <= 0 ||
            item.logoUrl.isBlank() ||
            item.overview.isBlank() ||
            item.year.isBlank() ||
            item.category.isBlank()
    }

    /**
     * Takes items index by index, movie first and then series, de-duplicating on media type,
     * tmdbId and normalized title, and stops at limit. Example: movies [A, B, C], series [X],
     * limit 3 gives A, X, B.
     */
    private fun interleave(
        movies: List<TmdbShelfItem>,
        series: List<TmdbShelfItem>,
        limit: Int
    ): List<TmdbShelfItem> {
        val out = ArrayList<TmdbShelfItem>(limit)
        val seen = LinkedHashSet<String>()
        val max = maxOf(movies.size, series.size)

        fun add(item: TmdbShelfItem?) {
            if (item == null || out.size >= limit) return
            val key = "${item.mediaType}|${item.tmdbId}|${normalize(item.title)}"
            if (seen.add(key)) out.add(item)
        }

        for (index in 0 until max) {
            add(movies.getOrNull(index))
            add(series.getOrNull(index))
            if (out.size >= limit) break
        }

        return out
    }

    /**
     * Collects up to four image URLs for each of the first 3 featured items, and the first
     * non-blank poster or catalog logo for each of the first 6 recommended items. The URLs are
     * de-duplicated in insertion order, and at most 14 are downloaded one at a time. The deadline
     * is checked only between downloads, so a download that has started runs to completion.
     */
    private fun preloadHomeAssets(
        context: Context,
        featured: List<TmdbShelfItem>,
        recommended: List<TmdbShelfItem>,
        deadline: Long
    ) {
        val urls = LinkedHashSet<String>()

        featured.take(3).forEach { item ->
            listOf(item.backdropUrl, item.posterUrl, item.logoUrl, item.catalogLogo)
                .filter { it.isNotBlank() }
                .forEach(urls::add)
        }

        recommended.take(6).forEach { item ->
            listOf(item.posterUrl, item.catalogLogo)
                .firstOrNull { it.isNotBlank() }
                ?.let(urls::add)
        }

        for (url in urls.take(14)) {
            if (System.currentTimeMillis() >= deadline) break
            preloadGlideBlocking(context, url)
        }
    }

    /**
     * An item that already has a playback URL is returned unchanged. Otherwise the peekFresh
     * movies are checked first: an exact tmdbId match wins, otherwise the best title scoring at
     * least 78. Failing that, up to three title variants are searched in the repo, returning at
     * the first tmdbId match. Last, the best title scoring at least 48 is used, or null if none
     * reaches it.
     */
    private fun resolveLocalMovie(repo: IPTVRepo, item: TmdbShelfItem): TmdbShelfItem? {
        if (item.playbackUrl.isNotBlank()) return item

        val candidates = ArrayList<MovieItem>()

        fun add(source: MovieItem?) {
            if (source == null || source.url.isBlank()) return
            if (AdultContentManager.isAdultHistoryContent(source.nome, source.category)) return

            // Duplicate candidates are detected by movieId, falling back to URL and then name when
            // those are blank.
            val key = source.movieId.ifBlank { source.url }.ifBlank { source.nome }

            if (candidates.none {
                val candidateKey = it.movieId.ifBlank { it.url }.ifBlank { it.nome }
                candidateKey == key
            }) {
                candidates.add(source)
            }
        }

        VxCoreStartupPreloader.peekFresh()
            ?.movies
            ?.forEach(::add)

        // The tmdbId > 0 check stops an item whose id is 0 from matching local entries that also
        // have no id.
        val exact = candidates.firstOrNull {
            item.tmdbId > 0 && it.tmdbId == item.tmdbId
        } ?: candidates.maxByOrNull { titleMatchScore(item.title, it.nome) }
            ?.takeIf { titleMatchScore(item.title, it.nome) >= 78 }

        if (exact != null) {
            return resolveLocalMovieResolved(item, exact)
        }

        // Each query adds to the same candidate list, so later checks and the final scoring see
        // the results of every earlier query.
        titleCandidates(item.title).take(3).forEach { query ->
            add(runCatching { repo.getMovieByNameLike(query) }.getOrNull())
            runCatching { repo.searchMoviesIndexedPaged(query, 0, 24) }
                .getOrDefault(emptyList())
                .forEach(::add)

            candidates.firstOrNull {
                item.tmdbId > 0 && it.tmdbId == item.tmdbId
            }?.let {
                return resolveLocalMovieResolved(item, it)
            }
        }

        val best = candidates.maxByOrNull { titleMatchScore(item.title, it.nome) }
            ?.takeIf { titleMatchScore(item.title, it.nome) >= 48 }
            ?: return null

        return resolveLocalMovieResolved(item, best)
    }

    /**
     * TMDB fields are kept, and gaps are filled from the local movie. The catalog id, playback URL
     * and catalog logo always come from the local item. The rating comes from the local item only
     * when TMDB's is not positive, and a null local rating gives 0.
     */
    private fun resolveLocalMovieResolved(item: TmdbShelfItem, local: MovieItem): TmdbShelfItem {
        val resolvedCategory = item.category.ifBlank { local.category }
        val resolvedCatalogId = local.movieId
        val resolvedPlayback = local.url
        val resolvedLogo = normalizePosterUrl(local.logo)

        return item.copy(
            posterUrl = item.posterUrl.ifBlank { normalizePosterUrl(local.logo) },
            backdropUrl = item.backdropUrl.ifBlank { normalizePosterUrl(local.logo) },
            category = resolvedCategory,
            voteAverage = item.voteAverage
                .takeIf { it > 0f }
                ?: (local.tmdb_rating ?: 0f),
            catalogId = resolvedCatalogId,
            playbackUrl = resolvedPlayback,
            catalogLogo = resolvedLogo
        )
    }

    /**
     * An item that already has a catalog id is returned unchanged. Series are matched by title
     * only, with no tmdbId check. The peekFresh candidates need a score of at least 74; after the
     * repo searches, the best needs at least 43.
     */
    private fun resolveLocalSeries(repo: IPTVRepo, item: TmdbShelfItem): TmdbShelfItem? {
        if (item.catalogId.isNotBlank()) return item

        val candidates = ArrayList<SeriesItem>()

        fun add(source: SeriesItem?) {
            if (source == null || source.seriesId.isBlank()) return
            if (AdultContentManager.isAdultHistoryContent(source.nome, source.category)) return

            if (candidates.none { it.seriesId == source.seriesId }) {
                candidates.add(source)
            }
        }

        VxCoreStartupPreloader.peekFresh()
            ?.series
            ?.forEach(::add)

        // The run block executes only when the first pick fails. If it also yields null, the
        // method returns null.
        val best = candidates.maxByOrNull { titleMatchScore(item.title, it.nome) }
            ?.takeIf { titleMatchScore(item.title, it.nome) >= 74 }
            ?: run {
                titleCandidates(item.title).take(3).forEach { query ->
                    add(runCatching { repo.getSeriesByNameLike(query) }.getOrNull())
                    runCatching { repo.searchSeriesIndexedPaged(query, 0, 28) }
                        .getOrDefault(emptyList())
                        .forEach(::add)
                }

                candidates.maxByOrNull { titleMatchScore(item.title, it.nome) }
                    ?.takeIf { titleMatchScore(item.title, it.nome) >= 43 }
            }
            ?: return null

        return resolveLocalSeriesResolved(item, best)
    }

    /**
     * Same merge as for movies, but with no playback URL; the series id becomes the catalog id.
     */
    private fun resolveLocalSeriesResolved(item: TmdbShelfItem, local: SeriesItem): TmdbShelfItem {
        val resolvedCategory = item.category.ifBlank { local.category }
        val resolvedCatalogId = local.seriesId
        val resolvedLogo = normalizePosterUrl(local.logo)

        return item.copy(
            posterUrl = item.posterUrl.ifBlank { normalizePosterUrl(local.logo) },
            backdropUrl = item.backdropUrl.ifBlank { normalizePosterUrl(local.logo) },
            category = resolvedCategory,
            voteAverage = item.voteAverage
                .takeIf { it > 0f }
                ?: (local.tmdb_rating ?: 0f),
            catalogId = resolvedCatalogId,
            catalogLogo = resolvedLogo
        )
    }

    /**
     * The local logo fills the poster, backdrop and catalog logo. The subtitle comes from the
     * caller.
     */
    private fun localMovieToShelf(item: MovieItem, subtitle: String): TmdbShelfItem =
        TmdbShelfItem(
            title = item.nome,
            subtitle = subtitle,
            posterUrl = normalizePosterUrl(item.logo),
            backdropUrl = normalizePosterUrl(item.logo),
            mediaType = "movie",
            targetSection = "movies",
            tmdbId = item.tmdbId,
            category = item.category,
            voteAverage = item.tmdb_rating ?: 0f,
            catalogId = item.movieId,
            playbackUrl = item.url,
            catalogLogo = normalizePosterUrl(item.logo)
        )

    /**
     * No tmdbId or playback URL is set, since series open through their catalog id.
     */
    private fun localSeriesToShelf(item: SeriesItem, subtitle: String): TmdbShelfItem =
        TmdbShelfItem(
            title = item.nome,
            subtitle = subtitle,
            posterUrl = normalizePosterUrl(item.logo),
            backdropUrl = normalizePosterUrl(item.logo),
            mediaType = "tv",
            targetSection = "series",
            category = item.category,
            voteAverage = item.tmdb_rating ?: 0f,
            catalogId = item.seriesId,
            catalogLogo = normalizePosterUrl(item.logo)
        )

    /**
     * Builds query variants: the full title, the parts before ':', '-' and '(', and the normalized
     * title. The set removes exact repeats before trimming. Example: "Dune: Part Two" gives "Dune:
     * Part Two", "Dune", "dune part two".
     */
    private fun titleCandidates(title: String): List<String> {
        val raw = title.trim()
        if (raw.isBlank()) return emptyList()

        return linkedSetOf(
            raw,
            raw.substringBefore(':'),
            raw.substringBefore('-'),
            raw.substringBefore('('),
            normalize(raw)
        ).map { it.trim() }.filter { it.isNotBlank() }
    }

    /**
     * Exact normalized equality scores 100. One title containing the other adds 76. The share of
     * the remote title's words (three letters or more) that also appear locally adds that fraction
     * × 60, and two or more shared words add 12. The total is capped at 100. Example: "dune part
     * two" vs "dune" gives 76 + (1/3 × 60 = 20) = 96. Another: "the batman" vs "batman" gives 76 +
     * 30 = 106, capped to 100.
     */
    private fun titleMatchScore(source: String, target: String): Int {
        val remote = normalize(source)
        val local = normalize(target)

        if (remote.isBlank() || local.isBlank()) return 0
        if (remote == local) return 100

        var score = 0

        if (remote.contains(local) || local.contains(remote)) {
            score += 76
        }

        val remoteWords = remote.split(' ').filter { it.length >= 3 }.toSet()
        val localWords = local.split(' ').filter { it.length >= 3 }.toSet()

        if (remoteWords.isNotEmpty() && localWords.isNotEmpty()) {
            val common = remoteWords.intersect(localWords).size
            score += ((common.toFloat() / remoteWords.size.toFloat()) * 60).toInt()

            if (common >= 2) score += 12
        }

        return score.coerceAtMost(100)
    }

    /**
     * Synchronous readiness check. It can count up to ten tiles: two TMDB tiles, SNES, football,
     * five catalog sections and the catalog grid. It returns true at four or more, and marks the
     * home ready whatever the count.
     */
    fun ensureReadyBlocking(
        context: Context,
        repo: IPTVRepo,
        maxWaitMs: Long = 7_200L
    ): Boolean {
        val appContext = context.applicationContext
        // Despite its name, this holds the start time. expired() compares the elapsed time with
        // maxWaitMs.
        val deadline = System.currentTimeMillis()

        runCatching { HomeDiskCache.restoreToMemory(appContext) }
        runCatching { Premium4HomeCache.restoreToMemory(appContext, true) }

        fun expired() = System.currentTimeMillis() - deadline >= maxWaitMs

        var readyHomeTiles = 0

        // The four tile checks share one runCatching, so an exception in one skips the checks
        // after it.
        runCatching {
            if (!expired() && ensureHomeTile(
                    context = appContext,
                    repo = repo,
                    sectionKey = "trending_movie",
                    url = "https://api.themoviedb.org/3/trending/movie/week?api_key=${AppGeneralConfig.tmdbApiKey()}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false",
                    fallbackSection = "movies"
                )
            ) readyHomeTiles++

            if (!expired() && ensureHomeTile(
                    context = appContext,
                    repo = repo,
                    sectionKey = "trending_series",
                    url = "https://api.themoviedb.org/3/trending/tv/week?api_key=${AppGeneralConfig.tmdbApiKey()}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false",
                    fallbackSection = "series"
                )
            ) readyHomeTiles++

            if (!expired() && ensureSnesTile(appContext, repo)) {
                readyHomeTiles++
            }

            if (!expired() && ensureFootballTile(appContext, repo)) {
                readyHomeTiles++
            }
        }

        // For each section: preload it synchronously, then try to put the first 13 images in the
        // poster disk cache. The section counts as ready if any image was cached or any item has
        // an image URL. An exception skips only that section.
        for (category in listOf("MOVIES", "SERIES", "KIDS", "ANIME", "NOVELAS")) {
            if (expired()) break
            try {
                Premium4CatalogHubCache.preloadSectionSync(appContext, repo, category, false)
                val items = Premium4CatalogHubCache.get(appContext, category)
                var imageReady = false
                items.take(13).forEachIndexed { index, item ->
                    val url = Premium4CatalogHubCache.imageUrl(item)
                    if (url.isNotBlank() &&
                        PosterDiskCache.preloadBlocking(appContext, url, Premium4CatalogHubCache.imageCacheKey(category, index, item))
                    ) {
                        imageReady = true
                    }
                }
                if (imageReady || items.any { Premium4CatalogHubCache.imageUrl(it).isNotBlank() }) {
                    readyHomeTiles++
                }
            } catch (_: Exception) {
            }
        }

        // The grid counts as one tile when at least 12 of its images were warmed.
        val gridWarmed = runCatching {
            preloadCatalogGridCardsBlocking(appContext, repo, EnsureReadyWarmedGridExpired(deadline, maxWaitMs))
        }.getOrDefault(0) >= 12
        if (gridWarmed) readyHomeTiles++

        runCatching {
            HomeWarmCache.markHomeReady("premium_4")
        }

        return readyHomeTiles >= 4
    }

    /**
     * Gathers logos from up to 48 movies, 48 series, 28 kids movies, 28 kids series, and 48 of the
     * first 180 home series that pass PreloadGridAnimeCandidateFilter. The logos are sanitized,
     * normalized and de-duplicated. At most 180 are downloaded, stopping as soon as expired() is
     * true. Returns how many images were warmed.
     */
    private fun preloadCatalogGridCardsBlocking(
        context: Context,
        repo: IPTVRepo,
        expired: () -> Boolean
    ): Int {
        val urls = LinkedHashSet<String>()

        fun add(url: String?) {
            if (expired()) return
            RemoteImageFailureGuard.sanitize(url.orEmpty())
                .let(::normalizePosterUrl)
                .takeIf { it.isNotBlank() }
                ?.let(urls::add)
        }

        runCatching {
            repo.listAllMoviesIndexedPaged(0, 48).forEach { add(it.logo) }
        }
        runCatching {
            repo.listAllSeriesIndexedPaged(0, 48).forEach { add(it.logo) }
        }
        runCatching {
            repo.listKidsMoviesIndexedPaged(0, 28).forEach { add(it.logo) }
        }
        runCatching {
            repo.listKidsSeriesIndexedPaged(0, 28).forEach { add(it.logo) }
        }
        runCatching {
            repo.listHomeSeriesCandidates(180)
                .asSequence()
                .filter(PreloadGridAnimeCandidateFilter)
                .take(48)
                .forEach { add(it.logo) }
        }

        var warmed = 0
        urls
            .asSequence()
            .take(180)
            .forEachIndexed { index, url ->
                if (expired()) return warmed
                val diskOk = runCatching {
                    // The cache key combines the item's position with the URL's hashCode.
                    PosterDiskCache.preloadBlocking(context, url, "premium4_grid_${index}_${url.hashCode()}")
                }.getOrDefault(false)
                // Glide runs even when the disk preload succeeded. Either success counts the URL
                // once.
                val glideOk = runCatching { preloadGlideBlocking(context, url) }.getOrDefault(false)
                if (diskOk || glideOk) warmed++
            }

        return warmed
    }

    /**
     * Matches substrings of the normalized text, so accents and case do not matter. Example:
     * "Animação Japonesa" normalizes to "animacao japonesa" and matches.
     */
    internal fun isAnimeCandidate(value: String): Boolean {
        val text = normalize(value)
        if (text.isBlank()) return false
        return text.contains("anime") ||
            text.contains("animes") ||
            text.contains("animacao japonesa") ||
            text.contains("japones") ||
            text.contains("japanese") ||
            text.contains("naruto") ||
            text.contains("dragon ball") ||
            text.contains("one piece")
    }

    /**
     * Picks the shelf item from the first source that yields one: the stored repo shelf, the
     * memory cache, a live TMDB fetch, then a local catalog item. The chosen item is written back
     * to the repo and the memory cache, and its image is prefetched. Returns false only when no
     * source gives an item or the item has no image URL.
     */
    private fun ensureHomeTile(
        context: Context,
        repo: IPTVRepo,
        sectionKey: String,
        url: String,
        fallbackSection: String
    ): Boolean {
        // Takes the first stored item that has a poster or a backdrop.
        val cached = runCatching {
            repo.getTmdbHomeShelf(sectionKey)
                .firstOrNull { it.posterUrl.isNotBlank() || it.backdropUrl.isNotBlank() }
        }.getOrNull()

        val shelfItem = cached
            ?: runCatching { Premium4HomeCache.get(sectionKey, true) }.getOrNull()
            ?: fetchHomeTiles(url, fallbackSection, limit = 6).firstOrNull()
            ?: localHomeFallback(repo, fallbackSection)
            ?: return false

        runCatching { repo.saveTmdbHomeShelf(sectionKey, listOf(shelfItem)) }
        runCatching { Premium4HomeCache.putAll(context, mapOf(sectionKey to shelfItem)) }

        // Glide is tried only when the disk preload fails. The result is true whenever a URL
        // exists, even if both downloads fail.
        val imageUrl = shelfItem.posterUrl.ifBlank { shelfItem.backdropUrl }
        val diskReady = PosterDiskCache.preloadBlocking(context, imageUrl, homeImageKey(shelfItem))
        if (!diskReady && imageUrl.isNotBlank()) preloadGlideBlocking(context, imageUrl)
        return imageUrl.isNotBlank()
    }

    /**
     * Uses cached games that have covers, otherwise fetches from the network. Stores up to 18
     * games in the repo and 12 in memory, then prefetches the first cover.
     */
    private fun ensureSnesTile(context: Context, repo: IPTVRepo): Boolean {
        val cached = runCatching { repo.getRetroGamesHomeCache().filter { it.cover.isNotBlank() } }
            .getOrDefault(emptyList())
        val games = cached.ifEmpty { fetchSnesGames(context) }
        if (games.isEmpty()) return false
        runCatching { repo.saveRetroGamesHomeCache(games.take(18)) }
        runCatching { HomeMemoryCache.putRetroHomeGames(games.take(12)) }
        val cover = games.firstOrNull { it.cover.isNotBlank() }?.cover.orEmpty()
        if (cover.isNotBlank()) preloadGlideBlocking(context, cover)
        return cover.isNotBlank() || games.firstOrNull()?.title?.isNotBlank() == true
    }

    /**
     * Refreshes the football cards when due, otherwise reads the cached payload. Up to three image
     * URLs from the payload are prefetched, and a non-blank payload counts as ready.
     */
    private fun ensureFootballTile(context: Context, repo: IPTVRepo): Boolean {
        val payload = runCatching { FootballCardsCacheSync.refreshHomeCardsIfDue(context, repo, false) }
            .getOrNull()
            ?: runCatching { repo.getFootballHomeCardsCache(true) }.getOrNull()
            ?: return false
        firstFootballImageUrls(payload).take(3).forEach { preloadGlideBlocking(context, it) }
        return payload.isNotBlank()
    }

    /**
     * Blocks the calling thread until Glide has downloaded the URL into its cache. get() waits
     * with no timeout. The target is cleared in finally whether or not the download succeeded, and
     * any failure returns false.
     */
    private fun preloadGlideBlocking(context: Context, url: String): Boolean {
        val clean = RemoteImageFailureGuard.sanitize(url.trim())
        if (clean.isBlank()) return false
        return runCatching {
            Glide.with(context.applicationContext)
                .downloadOnly()
                .load(clean)
                .submit()
                .let { future ->
                    try {
                        future.get()
                    } finally {
                        Glide.with(context.applicationContext).clear(future)
                    }
                }
            true
        }.getOrDefault(false)
    }

    private fun submitHomeFetch(
        url: String,
        fallbackSection: String,
        limit: Int
    ): Future<List<TmdbShelfItem>> =
        homeNetworkExecutor.submit<List<TmdbShelfItem>> {
            fetchHomeTiles(url, fallbackSection, limit)
        }

    /**
     * Returns the fetched list or an empty one. If the deadline has passed and the fetch is still
     * running, it is cancelled. A fetch that is already done returns its result even after the
     * deadline. Otherwise it waits for the remaining time, at least 1 ms; for example, a deadline
     * 300 ms away waits at most 300 ms. A timeout cancels the fetch, and any other error gives an
     * empty list.
     */
    private fun awaitHomeFetch(
        future: Future<List<TmdbShelfItem>>,
        deadline: Long
    ): List<TmdbShelfItem> {
        val remaining = deadline - System.currentTimeMillis()

        if (remaining <= 0L && !future.isDone) {
            future.cancel(true)
            return emptyList()
        }

        return try {
            when {
                future.isDone -> future.get()
                else -> future.get(remaining.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            }
        } catch (_: TimeoutException) {
            future.cancel(true)
            emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Same wait rule as awaitHomeFetch, but returns null, so the caller's mapNotNull drops items
     * that were late or failed.
     */
    private fun awaitFeaturedEnrichment(
        future: Future<TmdbShelfItem>,
        deadline: Long
    ): TmdbShelfItem? {
        val remaining = deadline - System.currentTimeMillis()

        if (remaining <= 0L && !future.isDone) {
            future.cancel(true)
            return null
        }

        return try {
            when {
                future.isDone -> future.get()
                else -> future.get(remaining.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            }
        } catch (_: TimeoutException) {
            future.cancel(true)
            null
        } catch (_: Throwable) {
            null
        }
    }


    /**
     * Returns the response body, or "" on any failure. A body is accepted when the HTTP status is
     * successful, the body is non-blank, and the JSON check below passes; the optional
     * acceptSuccess predicate then has the final say, and a predicate that throws rejects the
     * body.
     */
    private fun tmdbGet(
        url: String,
        acceptSuccess: (String.() -> Boolean)? = null
    ): String {
        return runCatching {
            http.newCall(
                Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("User-Agent", "MegaFlix-Home/1.0")
                    .build()
            ).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A body that does not parse as JSON passes this check. It fails when "success" is
                // false, or when status_code is non-zero together with a non-blank status_message.
                // Example: {"status_code":7} alone passes.
                val jsonSuccess = runCatching {
                    val json = JSONObject(raw)
                    (!json.has("success") || json.optBoolean("success", true)) &&
                        (json.optInt("status_code", 0) == 0 ||
                            json.optString("status_message", "").isBlank())
                }.getOrDefault(true)

                when {
                    response.isSuccessful && raw.isNotBlank() && jsonSuccess -> {
                        if (acceptSuccess == null || runCatching { raw.acceptSuccess() }.getOrDefault(false)) {
                            raw
                        } else {
                            ""
                        }
                    }
                    else -> ""
                }
            }
        }.getOrElse { "" }
    }

    /**
     * The type is "tv" when mediaType or targetSection says so. Without an id, the title is
     * searched and the first result's id is taken. The details call appends images. In the
     * returned copy, the poster is w500; the backdrop is the original size, or falls back to the
     * poster at w1280. Newlines in the overview become spaces, at most three genres are joined,
     * the year is the first four characters of the date, and the rating is clamped to 0–10. Any
     * failure returns the source unchanged.
     */
    private fun enrichFeaturedFromTmdb(source: TmdbShelfItem): TmdbShelfItem {
        return runCatching {
            val type = if (source.mediaType.equals("tv", true) || source.targetSection.equals("series", true)) "tv" else "movie"
            var tmdbId = source.tmdbId
            if (tmdbId <= 0 && source.title.isNotBlank()) {
                val query = URLEncoder.encode(source.title.trim(), "UTF-8")
                val searchRaw = tmdbGet(
                    "https://api.themoviedb.org/3/search/$type" + "?api_key=${AppGeneralConfig.tmdbApiKey()}&language=" +
                        "${AppLanguageManager.tmdbLanguage()}&query=$query&include_adult=false",
                    EnrichFeaturedSearchBodyCheck
                )
                if (searchRaw.isNotBlank()) {
                    val array = JSONObject(searchRaw).optJSONArray("results")
                    // Only the first search result is used, with no check that its title matches.
                    tmdbId = array?.optJSONObject(0)?.optInt("id", 0) ?: 0
                }
            }
            if (tmdbId <= 0) return@runCatching source

            val detailsRaw = tmdbGet(
                "https://api.themoviedb.org/3/$type/$tmdbId" + "?api_key=${AppGeneralConfig.tmdbApiKey()}&language=" +
                    "${AppLanguageManager.tmdbLanguage()}&append_to_response=images&include_image_language=${AppLanguageManager.tmdbImageLanguages()}",
                EnrichFeaturedDetailsBodyCheck
            )
            if (detailsRaw.isBlank()) return@runCatching source
            val details = JSONObject(detailsRaw)
            val backdrop = details.optString("backdrop_path", "").trim()
            val poster = details.optString("poster_path", "").trim()
            val releaseDate = details.optString(if (type == "tv") "first_air_date" else "release_date", "")
            val category = buildList {
                details.optJSONArray("genres")?.let { array ->
                    for (index in 0 until minOf(array.length(), 3)) {
                        array.optJSONObject(index)?.optString("name", "")?.trim()
                            ?.takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
            }.joinToString(", ")
            val logo = selectTmdbLogoUrl(details.optJSONObject("images"))
            source.copy(
                posterUrl = poster.takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/w500$it" }
                    ?: source.posterUrl,
                backdropUrl = when {
                    backdrop.isNotBlank() -> "https://image.tmdb.org/t/p/original$backdrop"
                    poster.isNotBlank() -> "https://image.tmdb.org/t/p/w1280$poster"
                    else -> source.backdropUrl
                },
                overview = details.optString("overview", "").trim().replace("\n", " ").ifBlank { source.overview },
                tmdbId = tmdbId,
                logoUrl = logo.ifBlank { source.logoUrl },
                category = category.ifBlank { source.category },
                year = releaseDate.take(4).takeIf { it.length == 4 }.orEmpty().ifBlank { source.year },
                voteAverage = details.optDouble("vote_average", source.voteAverage.toDouble())
                    .toFloat()
                    .coerceIn(0f, 10f)
            )
        }.getOrElse { source }
    }

    /**
     * Goes through the preferred-language list in order. For each entry, it scans the logos and
     * returns the first one with a non-blank path whose iso_639_1 code equals that entry; an entry
     * that is blank accepts any logo. The path is built at w500. Returns "" when nothing matches
     * or there are no logos.
     */
    private fun selectTmdbLogoUrl(images: JSONObject?): String {
        val logos = images?.optJSONArray("logos") ?: return ""
        for (language in listOf("", "", "")) {
            for (index in 0 until logos.length()) {
                val logo = logos.optJSONObject(index) ?: continue
                val iso = logo.optString("iso_639_1", "")
                val path = logo.optString("file_path", "")
                if (path.isBlank()) continue
                if (language.isBlank() || iso == language) {
                    return "https://image.tmdb.org/t/p/w500$path"
                }
            }
        }
        return ""
    }

    /**
     * Parses TMDB "results". Adult entries and entries with no title or no images are skipped. An
     * entry is "tv" when it has first_air_date or name. Duplicates are removed by media type and
     * lowercased title. Stops at limit. A blank response from tmdbGet fails to parse as a
     * JSONObject and ends in an empty list.
     */
    private fun fetchHomeTiles(
        url: String,
        fallbackSection: String,
        limit: Int
    ): List<TmdbShelfItem> {
        return try {
            val response = JSONObject(tmdbGet(url, FetchHomeTilesBodyCheck))
            val array = response.optJSONArray("results") ?: JSONArray()
            val list = ArrayList<TmdbShelfItem>()
            val seen = linkedSetOf<String>()

            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                if (item.optBoolean("adult", false)) continue

                val mediaType = when {
                    item.has("first_air_date") || item.has("name") -> "tv"
                    else -> "movie"
                }

                val title = item.optString(
                    if (mediaType == "tv") "name" else "title"
                ).ifBlank { item.optString("name") }.ifBlank {
                    item.optString("title")
                }.trim()

                val poster = item.optString("poster_path").trim()
                val backdrop = item.optString("backdrop_path").trim()

                // && binds tighter than ||, so the entry is skipped when the title is blank or
                // when both images are blank.
                if (title.isBlank() || poster.isBlank() && backdrop.isBlank()) continue

                val key = "$mediaType|${title.lowercase(Locale.ROOT)}"
                if (!seen.add(key)) continue

                val date = item.optString(if (mediaType == "tv") "first_air_date" else "release_date")

                list.add(
                    TmdbShelfItem(
                        title = title,
                        subtitle = fallbackSection,
                        posterUrl = when {
                            // A missing poster falls back to the backdrop at w780. Likewise, a
                            // missing backdrop below falls back to the poster at w780.
                            poster.isNotBlank() -> "https://image.tmdb.org/t/p/w500$poster"
                            else -> "https://image.tmdb.org/t/p/w780$backdrop"
                        },
                        backdropUrl = when {
                            backdrop.isNotBlank() -> "https://image.tmdb.org/t/p/w1280$backdrop"
                            else -> "https://image.tmdb.org/t/p/w780$poster"
                        },
                        overview = item.optString("overview"),
                        mediaType = mediaType,
                        targetSection = if (mediaType == "tv") "series" else "movies",
                        tmdbId = item.optInt("id", 0),
                        category = resolveGenre(mediaType, item.optJSONArray("genre_ids")),
                        year = date.take(4).takeIf { it.length == 4 }.orEmpty(),
                        voteAverage = item.optDouble("vote_average", 0.0).toFloat().coerceIn(0f, 10f)
                    )
                )

                if (list.size >= limit) break
            }

            list
        } catch (_: Exception) {
            emptyList()
        }
    }


    /**
     * Maps the first three genre ids through the movie or TV table, skipping unknown ids and
     * repeats. Example (TV): [18, 99999, 35] gives "Drama, Comédia". An empty result becomes
     * "Série" or "Filme".
     */
    private fun resolveGenre(mediaType: String, genreIds: JSONArray?): String {
        val movieGenres = mapOf(
            28 to "Ação", 12 to "Aventura", 16 to "Animação", 35 to "Comédia",
            80 to "Crime", 99 to "Documentário", 18 to "Drama",
            10751 to "Família", 14 to "Fantasia", 27 to "Terror",
            9648 to "Mistério", 10749 to "Romance", 878 to "Ficção científica",
            53 to "Suspense"
        )

        val tvGenres = mapOf(
            10759 to "Ação e aventura", 16 to "Animação", 35 to "Comédia",
            80 to "Crime", 99 to "Documentário", 18 to "Drama",
            10751 to "Família", 10762 to "Kids", 9648 to "Mistério",
            10764 to "Reality", 10765 to "Sci-Fi e fantasia", 10766 to "Novela"
        )

        val source = if (mediaType == "tv") tvGenres else movieGenres
        val names = buildList {
            genreIds?.let { array ->
                for (index in 0 until minOf(array.length(), 3)) {
                    source[array.optInt(index, 0)]?.let { name ->
                        if (!contains(name)) add(name)
                    }
                }
            }
        }
        return names.joinToString(", ").ifBlank { if (mediaType == "tv") "Série" else "Filme" }
    }

    /**
     * Fetches the images endpoint on its own and picks a logo with the same language rule as
     * selectTmdbLogoUrl. An id of zero or less, or any failure, returns "".
     */
    private fun fetchTmdbLogoUrl(mediaType: String, tmdbId: Int): String {
        if (tmdbId <= 0) return ""
        return runCatching {
            val type = if (mediaType == "tv") "tv" else "movie"
            val response = JSONObject(
                tmdbGet(
                    "https://api.themoviedb.org/3/$type/$tmdbId/images?api_key=${AppGeneralConfig.tmdbApiKey()}&include_image_language=${AppLanguageManager.tmdbImageLanguages()}",
                    FetchTmdbLogoUrlBodyCheck
                )
            )
            val logos = response.optJSONArray("logos") ?: return ""
            val preferredLanguages = listOf("", "", "")
            for (language in preferredLanguages) {
                for (index in 0 until logos.length()) {
                    val logo = logos.optJSONObject(index) ?: continue
                    val lang = logo.optString("iso_639_1")
                    val path = logo.optString("file_path")
                    if (path.isBlank()) continue
                    if (language.isBlank() || lang == language) {
                        return "https://image.tmdb.org/t/p/w500$path"
                    }
                }
            }
            ""
        }.getOrDefault("")
    }

    /**
     * Takes the first local series with a logo, or the first local movie with both a logo and a
     * URL, that is not flagged adult. The peekFresh items are checked before the repo list. Any
     * exception gives null.
     */
    private fun localHomeFallback(repo: IPTVRepo, fallbackSection: String): TmdbShelfItem? {
        return try {
            if (fallbackSection == "series") {
                val local = (VxCoreStartupPreloader.peekFresh()?.series.orEmpty() + repo.listHomeSeriesCandidates(60))
                    .firstOrNull { it.logo.isNotBlank() && !AdultContentManager.isAdultHistoryContent(it.nome, it.category) }
                local?.let { localSeriesToShelf(it, fallbackSection) }
            } else {
                val local = (VxCoreStartupPreloader.peekFresh()?.movies.orEmpty() + repo.listHomeMovieCandidates(60))
                    .firstOrNull { it.logo.isNotBlank() && it.url.isNotBlank() && !AdultContentManager.isAdultHistoryContent(it.nome, it.category) }
                local?.let { localMovieToShelf(it, fallbackSection) }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Queries the games API for each listed platform, with the API token header, and returns the
     * first non-empty list. Entries need a title and a slug. The rating is parsed from a string,
     * and anything non-numeric becomes 0. Network or parse failures move on to the next platform,
     * ending in an empty list.
     */
    private fun fetchSnesGames(context: Context): List<RetroHomeGameItem> {
        val vxBase = AppConfig.getGamesApiBaseUrl(context)
        val platforms = listOf("snes")
        platforms.forEach { platform ->
            val url = "$vxBase/api/games?page=1&limit=18&sort=download_count&order=desc&platform=${
                URLEncoder.encode(platform, "UTF-8")
            }"
            val raw = runCatching {
                val request = Request.Builder().url(url)
                    .header("User-Agent", "TheFullTV-RetroGames/2.0")
                    .header("X-API-Token", RetroApiSmartCache.apiToken())
                    .build()
                http.newCall(request).execute().use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
            }.getOrDefault("")
            if (raw.isBlank()) return@forEach
            val json = runCatching {
                // Accepts either a top-level array or an object holding its list under "data" or
                // "items". Any other shape gives an empty array.
                if (raw.trimStart().startsWith("[")) JSONArray(raw) else JSONObject(raw).optJSONArray("data") ?: JSONObject(raw).optJSONArray("items") ?: JSONArray()
            }.getOrDefault(JSONArray())
            val list = buildList {
                for (index in 0 until json.length()) {
                    val item = json.optJSONObject(index) ?: continue
                    val title = item.optString("title", "Jogo").trim()
                    val slug = item.optString("slug", "").trim()
                    val cover = item.optString("cover_image", item.optString("cover", "")).trim()
                    if (title.isBlank() || slug.isBlank()) continue
                    add(RetroHomeGameItem(
                        title,
                        cover,
                        item.optString("platform", platform).ifBlank { "SNES" },
                        slug,
                        item.optString("genre", ""),
                        item.optString("release_year", item.optString("year", "")),
                        item.optString("rating", "0").toFloatOrNull() ?: 0f
                    ))
                }
            }
            if (list.isNotEmpty()) return list
        }
        return emptyList()
    }

    /**
     * Collects the team, competition and first-channel image URLs from several arrays into one
     * ordered set. The cap of 4 is checked only after each match, so one match can push the set
     * past four. The caller uses only the first three.
     */
    private fun firstFootballImageUrls(jsonStr: String): List<String> {
        val out = linkedSetOf<String>()
        fun add(url: String?) {
            RemoteImageFailureGuard.sanitize(url.orEmpty())
                .takeIf { it.isNotBlank() }?.let(out::add)
        }
        fun JSONArray?.scan(limit: Int) {
            if (this == null) return
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                add(item.optString("img_time1_url", item.optString("", item.optString("escudo_casa", ""))))
                add(item.optString("img_time2_url", item.optString("", item.optString("escudo_fora", ""))))
                add(item.optString("img_competicao_url", item.optString("logo_liga", "")))
                item.optJSONArray("canais")?.optJSONObject(0)?.let { add(it.optString("img").ifBlank { it.optString("imgUrl", "") }) }
                if (out.size >= limit) return
            }
        }
        runCatching {
            val trimmed = jsonStr.trim()
            // A parse failure is swallowed, and whatever URLs were collected before it are kept.
            if (trimmed.startsWith("[")) JSONArray(trimmed).scan(4) else {
                val root = JSONObject(trimmed)
                root.optJSONArray("jogos").scan(4)
                root.optJSONArray("data").scan(4)
                root.optJSONArray("items").scan(4)
                root.optJSONArray("ao_vivo").scan(4)
                root.optJSONObject("hoje")?.optJSONArray("jogos").scan(4)
                root.optJSONObject("amanha")?.optJSONArray("jogos").scan(4)
            }
        }
        return out.toList()
    }

    /**
     * Lowercases and trims the title and the poster (or backdrop) URL, so the key is independent
     * of case.
     */
    fun homeImageKey(item: TmdbShelfItem): String {
        val source = item.posterUrl.ifBlank { item.backdropUrl }.trim().lowercase(Locale.ROOT)
        return "premium4_home_${item.title.trim().lowercase(Locale.ROOT)}_$source"
    }

    /**
     * Uses the backdrop first and adds the tmdbId. The URL is reduced to its hashCode, which keeps
     * the key short.
     */
    fun heroImageKey(item: TmdbShelfItem): String {
        val source = item.backdropUrl.ifBlank { item.posterUrl }.trim().lowercase(Locale.ROOT)
        return "premium4_hero_${item.tmdbId}_${item.title.trim().lowercase(Locale.ROOT)}_${source.hashCode()}"
    }

    /**
     * Escapes spaces as %20. Absolute URLs are kept, and protocol-relative ones get https. A
     * root-relative path is appended to the panel base, and any other relative path is joined to
     * it with '/'. Example: "/img/a b.jpg" gives panel base + "/img/a%20b.jpg". Without a panel
     * base, the value is returned as is.
     */
    private fun normalizePosterUrl(raw: String?): String {
        val base = (raw ?: "").trim().replace(" ", "%20")
        if (base.isBlank()) return ""
        val panelBase = com.pribenia.flix.VxEndpointRuntime.PANEL_BASE.ifBlank {
            com.pribenia.flix.VxEndpointRuntime.BASE
        }.trimEnd(*charArrayOf())
        return when {
            base.startsWith("http://", true) || base.startsWith("https://", true) -> base
            base.startsWith("//") -> "https:$base"
            base.startsWith("/") && panelBase.isNotBlank() -> panelBase + base
            panelBase.isNotBlank() -> "$panelBase/${base.trimStart(*charArrayOf())}"
            else -> base
        }
    }

    /**
     * NFD splits accented letters so the combining marks can be removed. Every run of
     * non-alphanumeric characters becomes a single space, and the text is lowercased and trimmed.
     * Example: "Pokémon: O Filme!" gives "pokemon o filme". null gives "".
     */
    internal fun normalize(value: String?): String {
        return Normalizer.normalize(value.orEmpty(), Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace(Regex("[^A-Za-z0-9]+"), " ")
            .replace(Regex("\\s+"), " ")
            .lowercase(Locale.ROOT)
            .trim()
    }
}
