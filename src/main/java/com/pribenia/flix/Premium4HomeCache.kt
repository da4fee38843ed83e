/*
 * Keeps home-screen shelf data in memory and mirrors it as JSON into a private SharedPreferences
 * file. The data sits in three sections, each with its own timestamp: a map of single items keyed
 * by section name, a featured list and a recommended list. Writers merge or replace one section,
 * stamp it with the current time, then persist the whole state. Readers get copies only while the
 * section's stamp is inside a six-hour fresh window, or a seven-day window when stale data is
 * allowed. restoreToMemory reads disk at most once until clear resets its flag, keeping the newer
 * copy of each section, and the has* checks read the volatile fields without taking the lock.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Premium4HomeCache {
    private const val PREF = "premium4_home_cache"
    private const val KEY_AT = "at"
    private const val KEY_ITEMS_AT = "items_at"
    private const val KEY_FEATURED_AT = "featured_at"
    private const val KEY_RECOMMENDED_AT = "recommended_at"
    private const val KEY_FEATURED = "featured_items"
    private const val KEY_RECOMMENDED = "recommended_items"

    /**
     * Each key is both a section name in the items map and the preference key holding that
     * section's JSON; persist and restoreToMemory handle only these five, so an item put under any
     * other key lives in memory only.
     */
    private const val KEY_TRENDING_MOVIE = "trending_movie"
    private const val KEY_TRENDING_SERIES = "trending_series"
    private const val KEY_RELEASES = "releases"
    private const val KEY_KIDS = "kids"
    private const val KEY_NOVELAS = "novelas"

    const val SECTION_TRENDING_MOVIE = KEY_TRENDING_MOVIE
    const val SECTION_TRENDING_SERIES = KEY_TRENDING_SERIES
    const val SECTION_RELEASES = KEY_RELEASES
    const val SECTION_KIDS = KEY_KIDS
    const val SECTION_NOVELAS = KEY_NOVELAS

    /**
     * 6 h is 21,600,000 ms and marks data as fresh; 7 days is 604,800,000 ms and is the outer
     * limit for usable stale data and for clearExpired.
     */
    private const val FRESH_TTL_MS = 6 * 60 * 60 * 1000L
    private const val STALE_TTL_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * Writers assign a new collection instead of mutating the current one, so a reader holding the
     * old reference keeps a consistent snapshot; a timestamp is 0 while its section has never been
     * written or was cleared.
     */
    @Volatile private var items: MutableMap<String, TmdbShelfItem> = linkedMapOf()
    @Volatile private var featured: List<TmdbShelfItem> = emptyList()
    @Volatile private var recommended: List<TmdbShelfItem> = emptyList()
    @Volatile private var itemsAt = 0L
    @Volatile private var featuredAt = 0L
    @Volatile private var recommendedAt = 0L
    /**
     * Set by restoreToMemory and reset only by clearMemory, so repeated restore calls do nothing
     * until clear runs.
     */
    @Volatile private var diskRestoreCompleted = false

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun now() = System.currentTimeMillis()
    /**
     * A stamp counts only if it is positive and the elapsed time is from 0 to ttl inclusive, so a
     * zero stamp or one in the future (device clock moved back) reads as expired; a stamp 7 hours
     * old gives 25,200,000 ms, outside the fresh window but inside the stale one.
     */
    private fun isWithin(ts: Long, ttl: Long) = ts > 0L && now() - ts in 0..ttl

    /**
     * True when at least one section is non-empty and was written within the last six hours.
     */
    fun hasFreshData(): Boolean {
        val freshItems = items.isNotEmpty() && isWithin(itemsAt, FRESH_TTL_MS)
        val freshFeatured = featured.isNotEmpty() && isWithin(featuredAt, FRESH_TTL_MS)
        val freshRecommended = recommended.isNotEmpty() && isWithin(recommendedAt, FRESH_TTL_MS)
        return freshItems || freshFeatured || freshRecommended
    }

    /**
     * Stricter than hasFreshData: featured and recommended must both be fresh, recommended must be
     * non-empty, and at least one featured item must carry a playback URL or catalog id.
     */
    fun hasFreshResolvedHomeData(): Boolean {
        val hasResolvedPrincipal = featured.any { it.playbackUrl.isNotBlank() || it.catalogId.isNotBlank() }
        return hasResolvedPrincipal &&
            recommended.isNotEmpty() &&
            isWithin(featuredAt, FRESH_TTL_MS) &&
            isWithin(recommendedAt, FRESH_TTL_MS)
    }

    /**
     * Same test as hasFreshData but with the seven-day window.
     */
    fun hasUsableHomeData(): Boolean {
        val usableItems = items.isNotEmpty() && isWithin(itemsAt, STALE_TTL_MS)
        val usableFeatured = featured.isNotEmpty() && isWithin(featuredAt, STALE_TTL_MS)
        val usableRecommended = recommended.isNotEmpty() && isWithin(recommendedAt, STALE_TTL_MS)
        return usableItems || usableFeatured || usableRecommended
    }

    /**
     * Needs a featured item with a title and some artwork, plus either recommended or items as row
     * content, all within seven days.
     */
    fun hasInstantVisualSnapshot(): Boolean {
        val hasHero = isWithin(featuredAt, STALE_TTL_MS) && featured.any {
            it.title.isNotBlank() && (it.backdropUrl.isNotBlank() || it.posterUrl.isNotBlank())
        }
        val hasRows = (isWithin(recommendedAt, STALE_TTL_MS) && recommended.isNotEmpty()) ||
            (isWithin(itemsAt, STALE_TTL_MS) && items.isNotEmpty())
        return hasHero && hasRows
    }

    @Synchronized
    fun putAll(context: Context, map: Map<String, TmdbShelfItem>) {
        // An empty map is ignored so it cannot refresh itemsAt without adding content.
        if (map.isEmpty()) return
        val merged = linkedMapOf<String, TmdbShelfItem>()
        // Existing entries survive only while the section is within seven days; incoming entries
        // overwrite them key by key, and carried-over entries get the new shared timestamp too.
        if (isWithin(itemsAt, STALE_TTL_MS)) merged.putAll(items)
        merged.putAll(map)
        items = merged
        itemsAt = now()
        persist(context)
    }

    @Synchronized
    fun putFeatured(context: Context, list: List<TmdbShelfItem>) {
        // Featured keeps at most 6 items after sanitizing; if nothing survives, the previous list
        // and its stamp stay untouched.
        val clean = sanitize(list, 6)
        if (clean.isEmpty()) return
        featured = clean
        featuredAt = now()
        persist(context)
    }

    @Synchronized
    fun putRecommended(context: Context, list: List<TmdbShelfItem>) {
        // Same rule as putFeatured with a cap of 18.
        val clean = sanitize(list, 18)
        if (clean.isEmpty()) return
        recommended = clean
        recommendedAt = now()
        persist(context)
    }

    @Synchronized
    fun get(sectionKey: String, allowStale: Boolean = false): TmdbShelfItem? {
        // Defaults to fresh-only, unlike getFeatured and getRecommended, and the age check covers
        // the whole items section rather than each entry.
        val ttl = if (allowStale) STALE_TTL_MS else FRESH_TTL_MS
        if (!isWithin(itemsAt, ttl)) return null
        return items[sectionKey]
    }

    @Synchronized
    fun getFeatured(allowStale: Boolean = true): List<TmdbShelfItem> {
        val ttl = if (allowStale) STALE_TTL_MS else FRESH_TTL_MS
        if (!isWithin(featuredAt, ttl)) return emptyList()
        // Returns a copy so callers cannot change the cached list.
        return ArrayList(featured)
    }

    @Synchronized
    fun getRecommended(allowStale: Boolean = true): List<TmdbShelfItem> {
        val ttl = if (allowStale) STALE_TTL_MS else FRESH_TTL_MS
        if (!isWithin(recommendedAt, ttl)) return emptyList()
        return ArrayList(recommended)
    }

    @Synchronized
    fun getAll(allowStale: Boolean = false): Map<String, TmdbShelfItem> {
        val ttl = if (allowStale) STALE_TTL_MS else FRESH_TTL_MS
        if (!isWithin(itemsAt, ttl)) return emptyMap()
        return LinkedHashMap(items)
    }

    @Synchronized
    fun restoreToMemory(context: Context, allowStale: Boolean = true) {
        if (diskRestoreCompleted) return
        val p = prefs(context)
        // A missing per-section stamp falls back to the combined KEY_AT value, which persist
        // writes as the newest of the three stamps.
        val legacyAt = p.getLong(KEY_AT, 0L)
        val diskItemsAt = p.getLong(KEY_ITEMS_AT, legacyAt)
        val diskFeaturedAt = p.getLong(KEY_FEATURED_AT, legacyAt)
        val diskRecommendedAt = p.getLong(KEY_RECOMMENDED_AT, legacyAt)
        val ttl = if (allowStale) STALE_TTL_MS else FRESH_TTL_MS

        val restoredItems = linkedMapOf<String, TmdbShelfItem>()
        // Disk data outside the chosen window is not decoded at all.
        if (isWithin(diskItemsAt, ttl)) {
            listOf(KEY_TRENDING_MOVIE, KEY_TRENDING_SERIES, KEY_RELEASES, KEY_KIDS, KEY_NOVELAS).forEach { key ->
                decode(p.getString(key, null).orEmpty())?.let { restoredItems[key] = it }
            }
        }
        val restoredFeatured = if (isWithin(diskFeaturedAt, ttl)) {
            decodeList(p.getString(KEY_FEATURED, null).orEmpty(), 6)
        } else emptyList()
        val restoredRecommended = if (isWithin(diskRecommendedAt, ttl)) {
            decodeList(p.getString(KEY_RECOMMENDED, null).orEmpty(), 18)
        } else emptyList()

        // Disk wins when memory is empty, out of window, or not newer; otherwise memory stays, so
        // memory at t=100 and disk at t=90, both in window, keeps memory. If disk gives nothing
        // and memory is out of window, the section is emptied with a zero stamp. Featured and
        // recommended follow the same rule.
        if (restoredItems.isNotEmpty() && (items.isEmpty() || !isWithin(itemsAt, ttl) || diskItemsAt >= itemsAt)) {
            items = restoredItems
            itemsAt = diskItemsAt
        } else if (!isWithin(itemsAt, ttl)) {
            items = linkedMapOf()
            itemsAt = 0L
        }

        if (restoredFeatured.isNotEmpty() && (featured.isEmpty() || !isWithin(featuredAt, ttl) || diskFeaturedAt >= featuredAt)) {
            featured = restoredFeatured
            featuredAt = diskFeaturedAt
        } else if (!isWithin(featuredAt, ttl)) {
            featured = emptyList()
            featuredAt = 0L
        }

        if (restoredRecommended.isNotEmpty() && (recommended.isEmpty() || !isWithin(recommendedAt, ttl) || diskRecommendedAt >= recommendedAt)) {
            recommended = restoredRecommended
            recommendedAt = diskRecommendedAt
        } else if (!isWithin(recommendedAt, ttl)) {
            recommended = emptyList()
            recommendedAt = 0L
        }
        // Marked done even when nothing was restored, so a later call with a wider window does not
        // reread disk.
        diskRestoreCompleted = true
    }

    @Synchronized
    fun clearExpired(context: Context) {
        var changed = false
        if (!isWithin(itemsAt, STALE_TTL_MS) && items.isNotEmpty()) {
            items = linkedMapOf()
            itemsAt = 0L
            changed = true
        }
        if (!isWithin(featuredAt, STALE_TTL_MS) && featured.isNotEmpty()) {
            featured = emptyList()
            featuredAt = 0L
            changed = true
        }
        if (!isWithin(recommendedAt, STALE_TTL_MS) && recommended.isNotEmpty()) {
            recommended = emptyList()
            recommendedAt = 0L
            changed = true
        }
        if (changed) persist(context)
    }

    @Synchronized
    fun clear(context: Context) {
        clearMemory()
        // apply writes asynchronously; the reset restore flag lets a later restoreToMemory read
        // the emptied file.
        prefs(context).edit().clear().apply()
    }

    @Synchronized
    private fun persist(context: Context) {
        val editor = prefs(context).edit()
            .putLong(KEY_AT, maxOf(itemsAt, featuredAt, recommendedAt))
            .putLong(KEY_ITEMS_AT, itemsAt)
            .putLong(KEY_FEATURED_AT, featuredAt)
            .putLong(KEY_RECOMMENDED_AT, recommendedAt)
        // Sections absent from memory are removed from disk so a later restore cannot bring them
        // back.
        listOf(KEY_TRENDING_MOVIE, KEY_TRENDING_SERIES, KEY_RELEASES, KEY_KIDS, KEY_NOVELAS).forEach { key ->
            items[key]?.let { editor.putString(key, encode(it).toString()) } ?: editor.remove(key)
        }
        if (featured.isNotEmpty()) editor.putString(KEY_FEATURED, encodeList(featured).toString()) else editor.remove(KEY_FEATURED)
        if (recommended.isNotEmpty()) editor.putString(KEY_RECOMMENDED, encodeList(recommended).toString()) else editor.remove(KEY_RECOMMENDED)
        editor.apply()
    }

    @Synchronized
    private fun clearMemory() {
        items = linkedMapOf()
        featured = emptyList()
        recommended = emptyList()
        itemsAt = 0L
        featuredAt = 0L
        recommendedAt = 0L
        diskRestoreCompleted = false
    }

    /**
     * Keeps items with a title and a poster or backdrop, then drops duplicates by mediaType,
     * tmdbId and trimmed title, case-insensitively, keeping the first: "Movie|12|Dune " and
     * "movie|12|dune" collide. The limit applies after deduplication.
     */
    private fun sanitize(source: List<TmdbShelfItem>, limit: Int): List<TmdbShelfItem> {
        val seen = linkedSetOf<String>()
        return source
            .filter { it.title.isNotBlank() && (it.posterUrl.isNotBlank() || it.backdropUrl.isNotBlank()) }
            .filter { seen.add("${it.mediaType.lowercase()}|${it.tmdbId}|${it.title.trim().lowercase()}") }
            .take(limit)
    }

    private fun encodeList(list: List<TmdbShelfItem>): JSONArray = JSONArray().apply {
        list.forEach { put(encode(it)) }
    }

    /**
     * Stops once limit items decode, skips elements that are not objects or fail to decode, and
     * returns an empty list if the array itself cannot be parsed.
     */
    private fun decodeList(raw: String, limit: Int): List<TmdbShelfItem> {
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    if (size >= limit) break
                    decode(array.optJSONObject(i)?.toString().orEmpty())?.let { add(it) }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun encode(item: TmdbShelfItem): JSONObject = JSONObject()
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
        .put("catalogId", item.catalogId)
        .put("playbackUrl", item.playbackUrl)
        .put("catalogLogo", item.catalogLogo)

    /**
     * Missing fields get defaults: empty strings, "movie" media type, "movies" section and zero
     * numbers; voteAverage narrows from Double to Float.
     */
    private fun decode(raw: String): TmdbShelfItem? {
        if (raw.isBlank()) return null
        return try {
            val o = JSONObject(raw)
            TmdbShelfItem(
                title = o.optString("title", ""),
                subtitle = o.optString("subtitle", ""),
                posterUrl = o.optString("posterUrl", ""),
                backdropUrl = o.optString("backdropUrl", ""),
                overview = o.optString("overview", ""),
                mediaType = o.optString("mediaType", "movie"),
                targetSection = o.optString("targetSection", "movies"),
                tmdbId = o.optInt("tmdbId", 0),
                logoUrl = o.optString("logoUrl", ""),
                category = o.optString("category", ""),
                year = o.optString("year", ""),
                voteAverage = o.optDouble("voteAverage", 0.0).toFloat(),
                continuePosition = o.optLong("continuePosition", 0L),
                continueDuration = o.optLong("continueDuration", 0L),
                catalogId = o.optString("catalogId", ""),
                playbackUrl = o.optString("playbackUrl", ""),
                catalogLogo = o.optString("catalogLogo", "")
            )
        } catch (_: Exception) {
            null
        }
    }
}
