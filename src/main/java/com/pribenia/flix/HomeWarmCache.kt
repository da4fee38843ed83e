/*
 * Process-wide, in-memory cache of two theme values (theme and themeApi), the theme for which home
 * was marked ready, and a premium_3 above-the-fold ready time, each with its own expiry. Writers
 * are synchronized and normalize input to a fixed set of lowercase theme ids, storing timestamp 0
 * when the value is rejected. Readers are not synchronized; they rely on @Volatile fields and
 * check freshness against the wall clock on every read. clearExpired and clear reset entries to
 * the null/0 state that the freshness checks treat as absent.
 */
package com.pribenia.flix

object HomeWarmCache {

    /**
     * 10*60*1000 = 600000 ms for both theme entries; home-ready lasts 300000 ms.
     */
    private const val THEME_TTL_MS = 10 * 60 * 1000L
    private const val THEME_API_TTL_MS = 10 * 60 * 1000L
    private const val HOME_READY_TTL_MS = 5 * 60 * 1000L

    // Validade da marca de prontidão do conteúdo above-the-fold do tema premium 3.
    private const val PREMIUM3_ABOVE_FOLD_TTL_MS = 30 * 60 * 1000L

    /**
     * Private setters route every write through the synchronized methods, which set each value
     * together with its timestamp.
     */
    @Volatile
    var theme: String? = null
        private set

    @Volatile
    var themeAt: Long = 0L
        private set

    @Volatile
    var themeApi: String? = null
        private set

    @Volatile
    var themeApiAt: Long = 0L
        private set

    @Volatile
    var homeReadyTheme: String? = null
        private set

    @Volatile
    var homeReadyAt: Long = 0L
        private set

    @Volatile
    var premium3AboveFoldReadyAt: Long = 0L
        private set

    private fun now(): Long = System.currentTimeMillis()

    /**
     * A timestamp of 0 or less means never set; a negative age, from the clock moving backwards,
     * also counts as stale. Example: stamped at 1000 with TTL 600000, it stays fresh through now =
     * 601000.
     */
    private fun isFresh(timestamp: Long, ttlMs: Long): Boolean {
        if (timestamp <= 0L) return false

        val age = now() - timestamp
        return age in 0..ttlMs
    }

    private fun normalizeTheme(value: String?): String? {
        // Trims and lowercases, so " Premium_3 " becomes "premium_3"; null or any id outside the
        // list gives null.
        val raw = value?.trim()?.lowercase() ?: return null

        return when (raw) {
            "web",
            "classic",
            "premium",
            "premium_2",
            "premium_3",
            "premium_4" -> raw

            else -> null
        }
    }

    @Synchronized
    fun putTheme(value: String?) {
        theme = normalizeTheme(value)
        // Rejected or null input stores null with timestamp 0, clearing the entry instead of
        // keeping the previous value.
        themeAt = if (theme.isNullOrBlank()) 0L else now()
    }

    @Synchronized
    fun putThemeApi(value: String?) {
        themeApi = normalizeTheme(value)
        themeApiAt = if (themeApi.isNullOrBlank()) 0L else now()
    }

    @Synchronized
    fun markHomeReady(themeValue: String?) {
        val normalized = normalizeTheme(themeValue)

        homeReadyTheme = normalized
        homeReadyAt = if (normalized.isNullOrBlank()) 0L else now()
    }

    fun hasFreshTheme(): Boolean {
        return !theme.isNullOrBlank() && isFresh(themeAt, THEME_TTL_MS)
    }

    fun hasFreshThemeApi(): Boolean {
        return !themeApi.isNullOrBlank() && isFresh(themeApiAt, THEME_API_TTL_MS)
    }

    /**
     * With no argument, or one that normalizes to null, only freshness is checked; otherwise the
     * normalized argument must equal the stored theme.
     */
    fun hasFreshHomeReady(themeValue: String? = null): Boolean {
        if (homeReadyTheme.isNullOrBlank()) return false
        if (!isFresh(homeReadyAt, HOME_READY_TTL_MS)) return false

        val expected = normalizeTheme(themeValue)

        if (expected != null && expected != homeReadyTheme) {
            return false
        }

        return true
    }

    fun getThemeOrNull(): String? {
        return if (hasFreshTheme()) theme else null
    }

    fun getThemeApiOrNull(): String? {
        return if (hasFreshThemeApi()) themeApi else null
    }

    fun getHomeReadyThemeOrNull(): String? {
        return if (hasFreshHomeReady()) homeReadyTheme else null
    }

    @Synchronized
    fun markPremium3AboveFoldReady() {
        // Not tied to any theme value; it only stamps the current time.
        premium3AboveFoldReadyAt = now()
    }

    fun hasFreshPremium3AboveFoldReady(): Boolean {
        return isFresh(premium3AboveFoldReadyAt, PREMIUM3_ABOVE_FOLD_TTL_MS)
    }

    @Synchronized
    fun clearExpired() {
        // Each entry is reset on its own freshness check, so one expired entry does not clear the
        // others.
        if (!hasFreshTheme()) {
            theme = null
            themeAt = 0L
        }

        if (!hasFreshThemeApi()) {
            themeApi = null
            themeApiAt = 0L
        }

        if (!hasFreshHomeReady()) {
            homeReadyTheme = null
            homeReadyAt = 0L
        }

        if (!hasFreshPremium3AboveFoldReady()) {
            premium3AboveFoldReadyAt = 0L
        }
    }

    @Synchronized
    fun clear() {
        theme = null
        themeAt = 0L

        themeApi = null
        themeApiAt = 0L

        homeReadyTheme = null
        homeReadyAt = 0L

        premium3AboveFoldReadyAt = 0L
    }
}
