/*
 * Keeps six home-screen sections in process memory, each as a value, a load timestamp and a
 * loaded-once flag, with its own time-to-live. Writes go through the synchronized put methods,
 * which cap lists and hold the rule that a timestamp of 0 means nothing is stored. Reads use
 * either the fresh getters, which return null once an entry is older than its TTL, or the stale
 * getters, which ignore age. Two in-flight flags let callers claim a single fetch at a time for
 * recent movies and the hero. clearExpired, trimForLowRam and clear drop or shrink entries, and
 * every field is volatile so unlocked reads see the latest write.
 */
package com.pribenia.flix

object HomeMemoryCache {

    /**
     * Times are in milliseconds: 30L * 60 * 1000 is 1,800,000 ms (30 minutes), and retro games get
     * 60 minutes.
     */
    private const val MEM_TTL_TOP10_MOVIES_MS = 30L * 60 * 1000
    private const val MEM_TTL_TOP10_SERIES_MS = 30L * 60 * 1000
    private const val MEM_TTL_JOGOS_PREMIUM2_MS = 30L * 60 * 1000
    private const val MEM_TTL_RECENT_ADDED_MS = 30L * 60 * 1000
    private const val MEM_TTL_PREMIUM3_HERO_MS = 30L * 60 * 1000
    private const val MEM_TTL_RETRO_HOME_GAMES_MS = 60L * 60 * 1000

    private const val MAX_TOP10_MOVIES = 10
    private const val MAX_TOP10_SERIES = 10
    private const val MAX_JOGOS_PREMIUM2 = 18
    private const val MAX_RECENT_ADDED = 6
    private const val MAX_RETRO_HOME_GAMES = 24

    /**
     * Used only by trimForLowRam; the movie, series and recent limits equal the normal caps, so
     * only sports games (18 to 8) and retro games (24 to 8) actually shrink.
     */
    private const val LOW_RAM_TOP10_MOVIES = 10
    private const val LOW_RAM_TOP10_SERIES = 10
    private const val LOW_RAM_JOGOS_PREMIUM2 = 8
    private const val LOW_RAM_RECENT_ADDED = 6
    private const val LOW_RAM_RETRO_HOME_GAMES = 8

    /**
     * A null value means the section is absent, because puts never store an empty list.
     */
    @Volatile var top10Movies: List<MovieItem>? = null
        private set
    @Volatile var top10Series: List<SeriesItem>? = null
        private set
    @Volatile var jogosPremium2: List<SportGameItem>? = null
        private set
    @Volatile var recentAddedMovies: List<MovieItem>? = null
        private set
    @Volatile var premium3Hero: Premium3HeroData? = null
        private set
    @Volatile var retroHomeGames: List<RetroHomeGameItem>? = null
        private set

    /**
     * Load time in epoch milliseconds; 0 marks an empty section and always fails isFresh.
     */
    @Volatile var top10MoviesAt = 0L
        private set
    @Volatile var top10SeriesAt = 0L
        private set
    @Volatile var jogosPremium2At = 0L
        private set
    @Volatile var recentAddedMoviesAt = 0L
        private set
    @Volatile var premium3HeroAt = 0L
        private set
    @Volatile var retroHomeGamesAt = 0L
        private set

    /**
     * Set by a put that kept data and cleared by a put of empty input or by clear; clearExpired
     * leaves these flags untouched.
     */
    @Volatile var top10MoviesLoadedOnce = false
        private set
    @Volatile var top10SeriesLoadedOnce = false
        private set
    @Volatile var jogosPremium2LoadedOnce = false
        private set
    @Volatile var recentAddedMoviesLoadedOnce = false
        private set
    @Volatile var premium3HeroLoadedOnce = false
        private set
    @Volatile var retroHomeGamesLoadedOnce = false
        private set

    /**
     * Claimed by the tryBegin methods and released by the end methods or by clear.
     */
    @Volatile private var recentAddedFetchInFlight = false
    @Volatile private var premium3HeroFetchInFlight = false

    /**
     * loadedAt defaults to construction time, but freshness is judged by premium3HeroAt, which
     * comes from the loadedAt argument of putPremium3Hero and not from this field.
     */
    data class Premium3HeroData(
        val movieId: String,
        val movieName: String,
        val displayTitle: String,
        val starsText: String,
        val overview: String,
        val backdropUrl: String,
        val posterUrl: String = "",
        val loadedAt: Long = System.currentTimeMillis()
    )

    private fun now(): Long = System.currentTimeMillis()

    private fun isFresh(at: Long, ttl: Long): Boolean {
        if (at <= 0L) return false
        /**
         * The age must lie in 0..ttl inclusive, so a load time in the future gives a negative age
         * and counts as stale. With a 30-minute TTL, an entry aged 1,800,000 ms is still fresh and
         * one aged 1,800,001 ms is not.
         */
        val age = now() - at
        return age in 0..ttl
    }

    // Empty input is stored as null; otherwise a capped copy is kept.
    private fun <T> sanitizeList(list: List<T>?, maxSize: Int): List<T>? {
        if (list.isNullOrEmpty()) return null
        // For example, 25 retro games with a cap of 24 keep the first 24, in order.
        return ArrayList(list.take(maxSize))
    }

    /**
     * Each put replaces its section wholesale under the object lock, so value, timestamp and flag
     * change together, and null or empty input empties the section.
     */
    @Synchronized
    fun putTop10Movies(list: List<MovieItem>?, loadedAt: Long = now()) {
        top10Movies = sanitizeList(list, MAX_TOP10_MOVIES)
        // A timestamp is kept only when data was stored, and it is raised to at least 1 so that a
        // load time of 0 or below cannot pass for the empty marker.
        top10MoviesAt = loadedAt.takeIf { !top10Movies.isNullOrEmpty() }?.coerceAtLeast(1L) ?: 0L
        top10MoviesLoadedOnce = !top10Movies.isNullOrEmpty()
    }

    @Synchronized
    fun putTop10Series(list: List<SeriesItem>?, loadedAt: Long = now()) {
        top10Series = sanitizeList(list, MAX_TOP10_SERIES)
        top10SeriesAt = loadedAt.takeIf { !top10Series.isNullOrEmpty() }?.coerceAtLeast(1L) ?: 0L
        top10SeriesLoadedOnce = !top10Series.isNullOrEmpty()
    }

    @Synchronized
    fun putJogosPremium2(list: List<SportGameItem>?, loadedAt: Long = now()) {
        jogosPremium2 = sanitizeList(list, MAX_JOGOS_PREMIUM2)
        jogosPremium2At = loadedAt.takeIf { !jogosPremium2.isNullOrEmpty() }?.coerceAtLeast(1L) ?: 0L
        jogosPremium2LoadedOnce = !jogosPremium2.isNullOrEmpty()
    }

    @Synchronized
    fun putRecentAddedMovies(list: List<MovieItem>?, loadedAt: Long = now()) {
        recentAddedMovies = sanitizeList(list, MAX_RECENT_ADDED)
        recentAddedMoviesAt = loadedAt.takeIf { !recentAddedMovies.isNullOrEmpty() }?.coerceAtLeast(1L) ?: 0L
        recentAddedMoviesLoadedOnce = !recentAddedMovies.isNullOrEmpty()
    }

    @Synchronized
    fun putPremium3Hero(data: Premium3HeroData?, loadedAt: Long = now()) {
        premium3Hero = data
        // Unlike the list sections, a non-null hero is stored as given, with no cap.
        premium3HeroAt = if (data != null) loadedAt.coerceAtLeast(1L) else 0L
        premium3HeroLoadedOnce = data != null
    }

    @Synchronized
    fun putRetroHomeGames(list: List<RetroHomeGameItem>?, loadedAt: Long = now()) {
        retroHomeGames = sanitizeList(list, MAX_RETRO_HOME_GAMES)
        retroHomeGamesAt = loadedAt.takeIf { !retroHomeGames.isNullOrEmpty() }?.coerceAtLeast(1L) ?: 0L
        retroHomeGamesLoadedOnce = !retroHomeGames.isNullOrEmpty()
    }

    /**
     * A section is fresh only when it holds data and its timestamp is within that section's TTL.
     */
    fun hasFreshTop10Movies(): Boolean = !top10Movies.isNullOrEmpty() && isFresh(top10MoviesAt, MEM_TTL_TOP10_MOVIES_MS)
    fun hasFreshTop10Series(): Boolean = !top10Series.isNullOrEmpty() && isFresh(top10SeriesAt, MEM_TTL_TOP10_SERIES_MS)
    fun hasFreshJogosPremium2(): Boolean = !jogosPremium2.isNullOrEmpty() && isFresh(jogosPremium2At, MEM_TTL_JOGOS_PREMIUM2_MS)
    fun hasFreshRecentAddedMovies(): Boolean = !recentAddedMovies.isNullOrEmpty() && isFresh(recentAddedMoviesAt, MEM_TTL_RECENT_ADDED_MS)
    fun hasFreshPremium3Hero(): Boolean = premium3Hero != null && isFresh(premium3HeroAt, MEM_TTL_PREMIUM3_HERO_MS)
    fun hasFreshRetroHomeGames(): Boolean = !retroHomeGames.isNullOrEmpty() && isFresh(retroHomeGamesAt, MEM_TTL_RETRO_HOME_GAMES_MS)

    /**
     * True as soon as any one section is fresh; the checks stop at the first hit.
     */
    fun hasAnyWarmData(): Boolean =
        hasFreshTop10Movies() || hasFreshTop10Series() || hasFreshJogosPremium2() || hasFreshRecentAddedMovies() || hasFreshPremium3Hero() || hasFreshRetroHomeGames()

    /**
     * These return null both for missing and for expired data, so a caller cannot tell the two
     * cases apart.
     */
    fun getTop10MoviesOrNull(): List<MovieItem>? = if (hasFreshTop10Movies()) top10Movies else null
    fun getTop10SeriesOrNull(): List<SeriesItem>? = if (hasFreshTop10Series()) top10Series else null
    fun getJogosPremium2OrNull(): List<SportGameItem>? = if (hasFreshJogosPremium2()) jogosPremium2 else null
    fun getRecentAddedMoviesOrNull(): List<MovieItem>? = if (hasFreshRecentAddedMovies()) recentAddedMovies else null
    fun getPremium3HeroOrNull(): Premium3HeroData? = if (hasFreshPremium3Hero()) premium3Hero else null
    fun getRetroHomeGamesOrNull(): List<RetroHomeGameItem>? = if (hasFreshRetroHomeGames()) retroHomeGames else null

    /**
     * Returns the held hero whatever its age, until clearExpired or clear removes it.
     */
    fun getPremium3HeroStaleOrNull(): Premium3HeroData? = premium3Hero

    fun getRecentAddedMoviesStaleOrNull(): List<MovieItem>? = recentAddedMovies

    /**
     * The lock makes the check and set atomic, so only one caller gets true. That caller has to
     * call endRecentAddedFetch, or every later attempt returns false until clear runs.
     */
    @Synchronized
    fun tryBeginRecentAddedFetch(): Boolean {
        if (recentAddedFetchInFlight) return false
        recentAddedFetchInFlight = true
        return true
    }

    @Synchronized
    fun endRecentAddedFetch() {
        recentAddedFetchInFlight = false
    }

    /**
     * Same claim-and-release rule as the recent-movies fetch, with its own flag.
     */
    @Synchronized
    fun tryBeginPremium3HeroFetch(): Boolean {
        if (premium3HeroFetchInFlight) return false
        premium3HeroFetchInFlight = true
        return true
    }

    @Synchronized
    fun endPremium3HeroFetch() {
        premium3HeroFetchInFlight = false
    }

    /**
     * Nulls every section that is not fresh, which also removes what the stale getters would
     * return.
     */
    @Synchronized
    fun clearExpired() {
        if (!hasFreshTop10Movies()) {
            top10Movies = null
            top10MoviesAt = 0L
        }
        if (!hasFreshTop10Series()) {
            top10Series = null
            top10SeriesAt = 0L
        }
        if (!hasFreshJogosPremium2()) {
            jogosPremium2 = null
            jogosPremium2At = 0L
        }
        if (!hasFreshRecentAddedMovies()) {
            recentAddedMovies = null
            recentAddedMoviesAt = 0L
        }
        if (!hasFreshPremium3Hero()) {
            premium3Hero = null
            premium3HeroAt = 0L
        }
        if (!hasFreshRetroHomeGames()) {
            retroHomeGames = null
            retroHomeGamesAt = 0L
        }
    }

    /**
     * Shrinks lists without touching timestamps, so trimmed sections keep their original expiry;
     * the hero is not affected.
     */
    @Synchronized
    fun trimForLowRam() {
        top10Movies = top10Movies?.let { ArrayList(it.take(LOW_RAM_TOP10_MOVIES)) }
        top10Series = top10Series?.let { ArrayList(it.take(LOW_RAM_TOP10_SERIES)) }
        jogosPremium2 = jogosPremium2?.let { ArrayList(it.take(LOW_RAM_JOGOS_PREMIUM2)) }
        recentAddedMovies = recentAddedMovies?.let { ArrayList(it.take(LOW_RAM_RECENT_ADDED)) }
        retroHomeGames = retroHomeGames?.let { ArrayList(it.take(LOW_RAM_RETRO_HOME_GAMES)) }
    }

    /**
     * Also resets the in-flight flags, so a fetch still running does not stop the next tryBegin
     * call from succeeding.
     */
    @Synchronized
    fun clear() {
        top10Movies = null
        top10Series = null
        jogosPremium2 = null
        recentAddedMovies = null
        premium3Hero = null
        retroHomeGames = null
        top10MoviesAt = 0L
        top10SeriesAt = 0L
        jogosPremium2At = 0L
        recentAddedMoviesAt = 0L
        premium3HeroAt = 0L
        retroHomeGamesAt = 0L
        top10MoviesLoadedOnce = false
        top10SeriesLoadedOnce = false
        jogosPremium2LoadedOnce = false
        recentAddedMoviesLoadedOnce = false
        premium3HeroLoadedOnce = false
        retroHomeGamesLoadedOnce = false
        recentAddedFetchInFlight = false
        premium3HeroFetchInFlight = false
    }
}
