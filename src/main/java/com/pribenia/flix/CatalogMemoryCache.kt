/*
 * Keeps recently loaded catalog lists in one process-wide LRU map of at most 72 entries, each
 * tagged with an account scope and a creation time. get returns a list only while its scope
 * matches the current preferences and it is at most five minutes old, and otherwise removes it.
 * put stores a copy and hands back the caller's list. A single lock guards all map access, and
 * warmAfterIndex runs a fixed set of repository queries on a low-priority daemon thread.
 */
package com.pribenia.flix

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object CatalogMemoryCache {
    private data class CacheEntry(
        val scope: String,
        val createdAt: Long,
        val values: List<Any>
    )

    private const val TTL_MS = 5L * 60L * 1000L
    private const val MAX_ENTRIES = 72
    private val lock = Any()
    /**
     * Access order makes every lookup a structural change, so reads need the lock too; the map
     * drops the least recently used key when a put brings size to 73.
     */
    private val pages = object : LinkedHashMap<String, CacheEntry>(MAX_ENTRIES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?): Boolean {
            return size > MAX_ENTRIES
        }
    }
    private val warmer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "catalog-memory-warmer").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }
    private val warming = AtomicBoolean(false)

    // Entries are only valid for the server/account they were cached under.
    private fun scope(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val generation = prefs.getLong("server_generation", 0L)
        val namespace = prefs.getString("active_server_namespace", "default").orEmpty()
        val host = prefs.getString("host", "").orEmpty().trim().lowercase()
        val user = prefs.getString("user", "").orEmpty().trim().lowercase()
        // Example: generation 3, namespace "default", host " Host.Local " and user "U1" give
        // "3|default|host.local|u1".
        return "$generation|$namespace|$host|$user"
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(context: Context, key: String): List<T>? {
        val now = System.currentTimeMillis()
        val currentScope = scope(context)
        synchronized(lock) {
            val entry = pages[key] ?: return null
            // Example: an entry created at 1,000 ms is still served at 301,000 ms (age exactly
            // 300,000) but removed at 301,001 ms.
            if (entry.scope != currentScope || now - entry.createdAt > TTL_MS) {
                pages.remove(key)
                return null
            }
            // Type erasure means this checks only that the value is a List, not its element type.
            return entry.values as? List<T>
        }
    }

    fun <T> put(context: Context, key: String, values: List<T>): List<T> {
        // The copy is stored, so later changes to the caller's list do not reach the cache.
        val copy = ArrayList(values)
        synchronized(lock) {
            pages[key] = CacheEntry(scope(context), System.currentTimeMillis(), copy.map { it as Any })
        }
        return values
    }

    fun clear() {
        synchronized(lock) { pages.clear() }
    }

    /** Drops the pages whose key matches (one screen's pages, e.g. MoviesPrefixMatcher). */
    fun clear(keyMatches: (String) -> Boolean) {
        synchronized(lock) { pages.keys.removeAll(keyMatches) }
    }

    fun warmAfterIndex(context: Context) {
        // Only one warm-up is queued at a time; calls made while one is running return at once.
        if (!warming.compareAndSet(false, true)) return
        val app = context.applicationContext
        warmer.execute {
            try {
                val repo = IPTVRepo(app)
                // Each query is wrapped on its own, so one failure does not skip the rest.
                runCatching { repo.listLiveCategoriesFast() }
                runCatching { repo.listIndexedMovieCategoriesFast() }
                runCatching { repo.listIndexedSeriesCategoriesFast() }
                runCatching { repo.listLiveFastPaged("", 0, 36) }
                runCatching { repo.listAllMoviesIndexedPaged(0, 36) }
                runCatching { repo.listAllSeriesIndexedPaged(0, 36) }
            } finally {
                // Resetting in finally lets a later call start a new warm-up even if the task
                // threw.
                warming.set(false)
            }
        }
    }
}
