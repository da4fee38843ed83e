/*
 * Keeps recently used game catalog results in memory, keyed by platform slug and search text, and
 * drops the least recently read or written entry once more than ten are held. Every public method
 * synchronizes on the object, so get, put, remove and clear never interleave across threads. put
 * ignores empty lists and caps long ones, and each entry records when it was written so callers
 * can judge its age with ageMs.
 */
package com.pribenia.flix

// Cache en memoria (LRU) de catálogos por plataforma y búsqueda.
object RetroRomMemoryStore {

    private const val MAX_CATALOGS = 10
    private const val MAX_ITEMS_PER_CATALOG = 640

    data class CacheEntry(
        val items: List<RetroCatalogGameItem>,
        val updatedAt: Long
    ) {
        /**
         * The result is clamped at zero, so a timestamp later than now (updatedAt 5000, now 4000)
         * reports age 0 rather than -1000.
         */
        fun ageMs(now: Long = System.currentTimeMillis()): Long = (now - updatedAt).coerceAtLeast(0L)
    }

    /**
     * With access order set to true, every get or put moves the entry to the end, so the eldest
     * entry is the least recently used. removeEldestEntry runs after each insert and drops that
     * entry once size reaches 11.
     */
    private val catalogs = object : LinkedHashMap<String, CacheEntry>(MAX_CATALOGS, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?): Boolean {
            return size > MAX_CATALOGS
        }
    }

    /**
     * Trimming and lowercasing both parts makes " NES " and "nes" share one entry. The NUL
     * separator keeps slug and query apart, so ("a","bc") and ("ab","c") give different keys.
     */
    private fun key(platformSlug: String, query: String): String {
        val slug = platformSlug.trim().lowercase()
        val search = query.trim().lowercase()
        return "$slug\u0000$search"
    }

    @Synchronized
    fun get(platformSlug: String, query: String): CacheEntry? = catalogs[key(platformSlug, query)]

    @Synchronized
    fun put(
        platformSlug: String,
        query: String,
        items: List<RetroCatalogGameItem>,
        updatedAt: Long = System.currentTimeMillis()
    ) {
        // An empty list is never stored and leaves any existing entry for that key untouched.
        if (items.isEmpty()) return
        // Lists longer than 640 keep only their first 640 items. Shorter lists go through toList,
        // so the cache holds its own list rather than the caller's.
        val safeItems = if (items.size > MAX_ITEMS_PER_CATALOG) items.take(MAX_ITEMS_PER_CATALOG) else items.toList()
        // updatedAt is raised to at least 1, so a zero or negative time is stored as 1.
        catalogs[key(platformSlug, query)] = CacheEntry(safeItems, updatedAt.coerceAtLeast(1L))
    }

    @Synchronized
    fun remove(platformSlug: String, query: String) {
        catalogs.remove(key(platformSlug, query))
    }

    @Synchronized
    fun clear() {
        catalogs.clear()
    }
}
