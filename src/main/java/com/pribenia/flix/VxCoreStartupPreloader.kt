/*
 * Builds a short-lived in-memory snapshot of home-screen catalog data on one background thread, so
 * screens can read it without waiting on the repository. start checks the snapshot's freshness and
 * an atomic running flag before doing any work. It then warms caches and publishes a partial
 * snapshot with movies, series and categories. Next it replaces that with a fuller snapshot that
 * adds kids, anime and novelas, and finally downloads a capped set of posters. peekFresh hands out
 * the snapshot only within its time-to-live, and clear drops it.
 */
package com.pribenia.flix

import android.content.Context
import com.bumptech.glide.Glide
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object VxCoreStartupPreloader {

    /**
     * The snapshot lives for 3 minutes, which is 180,000 ms.
     */
    private const val SNAPSHOT_TTL_MS = 3 * 60_000L

    data class Snapshot(
        val movies: List<MovieItem>,
        val series: List<SeriesItem>,
        val kids: List<KidsContentAdapter.Item>,
        val anime: List<SeriesItem>,
        val novelas: List<SeriesItem>,
        val movieCategories: List<String>,
        val seriesCategories: List<String>,
        val createdAt: Long = System.currentTimeMillis()
    ) {
        fun isFresh(now: Long = System.currentTimeMillis()): Boolean {
            // A createdAt of zero or less is never fresh, and a negative age from a clock that
            // moved backwards is stale too. Example: created at 1,000 and checked at 181,000 gives
            // age 180,000, still fresh; one ms later it is stale.
            return createdAt > 0L && now - createdAt in 0..SNAPSHOT_TTL_MS
        }
    }

    /**
     * The executor thread writes this and callers on other threads read it; volatile makes each
     * newly assigned snapshot visible to them.
     */
    @Volatile
    private var snapshot: Snapshot? = null

    /**
     * A single thread runs preloads one after another; it is a daemon at slightly below normal
     * priority.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "vx-core-startup-preload").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }

    /**
     * Only the caller that wins compareAndSet schedules work, and finally resets it, so at most
     * one preload is queued or running.
     */
    private val running = AtomicBoolean(false)

    fun start(context: Context, repo: IPTVRepo, profile: TvPerformanceProfile, force: Boolean = false) {
        val appContext = context.applicationContext
        // force bypasses only the freshness check; a preload already in progress still causes this
        // call to return.
        if (!force && snapshot?.isFresh() == true) return
        if (!running.compareAndSet(false, true)) return

        executor.execute {
            runCatching {
                HomeDiskCache.restoreToMemory(appContext)
            }
            try {
                runCatching { HomeMemoryCache.clearExpired() }
                runCatching { HomeWarmCache.clearExpired() }
                runCatching { repo.getFootballHomeCardsCache(allowStale = true) }
                runCatching { HomeDiskCache.loadGamesJson(appContext) }
                runCatching {
                    Glide.with(appContext)
                        .load(R.drawable.fut)
                        .thumbnail(0.10f)
                        .preload()
                }

                // The profile's page size caps every list in the snapshot.
                val maxItems = profile.catalogWarmPageSize
                val movieCategories = runCatching { repo.listCatalogMovieCategoriesIndexedOnly() }.getOrDefault(emptyList())
                val seriesCategories = runCatching { repo.listCatalogSeriesCategoriesIndexedOnly() }.getOrDefault(emptyList())
                // The recent-ordered page is tried first; an empty or failed result falls back to
                // the plain paged query.
                val movies = runCatching { repo.listAllMoviesIndexedPagedRecent(offset = 0, limit = maxItems) }
                    .getOrDefault(emptyList())
                    .ifEmpty { runCatching { repo.listAllMoviesIndexedPaged(offset = 0, limit = maxItems) }.getOrDefault(emptyList()) }
                val series = runCatching { repo.listAllSeriesIndexedPagedRecent(offset = 0, limit = maxItems) }
                    .getOrDefault(emptyList())
                    .ifEmpty { runCatching { repo.listAllSeriesIndexedPaged(offset = 0, limit = maxItems) }.getOrDefault(emptyList()) }
                // This early snapshot lets peekFresh serve movies and series before the slower
                // kids, anime and novelas queries finish; the later snapshot gets a new createdAt.
                snapshot = Snapshot(
                    movies = movies,
                    series = series,
                    kids = emptyList(),
                    anime = emptyList(),
                    novelas = emptyList(),
                    movieCategories = movieCategories,
                    seriesCategories = seriesCategories
                )

                // The budget is split with movies taking the larger half, e.g. maxItems 25 gives
                // 13 movies and 12 series, so the fetches together never exceed maxItems.
                val kidsMoviesFetched = runCatching { repo.listKidsMoviesIndexedPaged(0, (maxItems + 1) / 2) }.getOrDefault(emptyList())
                val kidsSeriesFetched = runCatching { repo.listKidsSeriesIndexedPaged(0, maxItems / 2) }.getOrDefault(emptyList())
                val kids = ArrayList<KidsContentAdapter.Item>(maxItems)
                val max = maxOf(kidsMoviesFetched.size, kidsSeriesFetched.size)
                // Items alternate movie, series, movie, series; once the shorter list runs out,
                // the longer one continues alone.
                for (i in 0 until max) {
                    kidsMoviesFetched.getOrNull(i)?.let { kids.add(KidsContentAdapter.Item.Movie(it)) }
                    kidsSeriesFetched.getOrNull(i)?.let { kids.add(KidsContentAdapter.Item.Series(it)) }
                    if (kids.size >= maxItems) break
                }
                val anime = runCatching { repo.listAnimeSeriesIndexedPaged(0, maxItems) }.getOrDefault(emptyList())
                val novelas = runCatching { repo.listPremium4NovelasIndexedPaged(0, maxItems) }.getOrDefault(emptyList())

                val warmSnapshot = Snapshot(
                    movies = movies,
                    series = series,
                    kids = kids,
                    anime = anime,
                    novelas = novelas,
                    movieCategories = movieCategories,
                    seriesCategories = seriesCategories
                )
                snapshot = warmSnapshot
                // This runs on the preload thread, so running stays true until the poster
                // downloads end.
                preloadSmallPosterWindow(appContext, warmSnapshot, profile.posterPreloadCount)
            } catch (_: Throwable) {
            } finally {
                // Without this reset, every later start call would return early forever.
                running.set(false)
            }
        }
    }

    fun peekFresh(): Snapshot? {
        return snapshot?.takeIf { it.isFresh() }
    }

    fun clear() {
        snapshot = null
    }

    private fun collectSeriesCategories(repo: IPTVRepo, categories: List<String>, limit: Int): List<SeriesItem> {
        // The result holds at most limit items, taken from the first five categories, and is
        // deduplicated by seriesId or, if that is blank, by the normalized name.
        if (categories.isEmpty() || limit <= 0) return emptyList()
        val result = ArrayList<SeriesItem>(limit)
        val keys = HashSet<String>()
        categories.take(5).forEach { category ->
            val remaining = limit - result.size
            if (remaining <= 0) return@forEach
            val items = runCatching { repo.listSeriesByCategoryIndexedPaged(category, 0, remaining) }
                .getOrDefault(emptyList())
            items.forEach { item ->
                val key = item.seriesId.ifBlank { normalize(item.nome) }
                if (key.isNotBlank() && keys.add(key)) result.add(item)
            }
        }
        return result.take(limit)
    }

    private fun preloadSmallPosterWindow(context: Context, snapshot: Snapshot, limit: Int) {
        if (limit <= 0) return
        // The sequence is lazy: URLs in the order movies, series, kids are sanitized, blank ones
        // dropped and duplicates removed, and only the first limit are produced.
        val urls = sequence {
            snapshot.movies.forEach { yield(it.logo) }
            snapshot.series.forEach { yield(it.logo) }
            snapshot.kids.forEach { item ->
                yield(
                    when (item) {
                        is KidsContentAdapter.Item.Movie -> item.item.logo
                        is KidsContentAdapter.Item.Series -> item.item.logo
                        is KidsContentAdapter.Item.Live -> item.item.logo
                    }
                )
            }
        }
            .map { RemoteImageFailureGuard.sanitize(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .take(limit)
        urls.forEach { url ->
            runCatching {
                val target = Glide.with(context.applicationContext)
                    .downloadOnly()
                    .load(url)
                    .submit()
                try {
                    // get blocks until the download completes or fails, so posters load one at a
                    // time, and clear releases the target even on failure; runCatching keeps one
                    // bad URL from stopping the rest.
                    target.get()
                } finally {
                    Glide.with(context.applicationContext).clear(target)
                }
            }
        }
    }

    private fun isAnimeCategory(value: String): Boolean {
        val normalized = normalize(value)
        // The match is on the normalized text, so case and accents do not matter.
        return normalized.contains("anime") ||
            normalized.contains("crunchyroll") ||
            normalized.contains("otaku")
    }

    private fun normalize(value: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which the \p{Mn}
        // pattern removes, so "Animé" becomes "anime".
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
        return normalized.trim()
    }
}
