/*
 * Reads and writes a JSON programme-guide cache file and maps free-form channel names to the
 * channel ids stored in it. mergeProgramsForChannel replaces one channel's programme list under a
 * compact canonical id. getProgramsForChannels expands the given names into normalized candidates
 * and loads a parsed snapshot of the file. It then resolves an id through an exact-key index, with
 * fuzzy scoring as a fallback, and returns that channel's programmes sorted by start. The parsed
 * snapshot, a name-match cache and a programme cache live in the companion object, shared by every
 * instance under one lock, and a successful write or a changed file clears all three.
 */
package com.pribenia.flix

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer

class EPGCacheRepo(context: Context) {
    /**
     * One programme slot; both the write and read paths drop items whose start is not positive or
     * whose end is not after the start.
     */
    data class EPGItemLocal(
        val title: String?,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * The marker ties the snapshot to one version of the file. exactIndex maps "r:" and "c:" keys
     * to channel ids.
     */
    private data class CacheSnapshot(
        val marker: String,
        val channels: List<ChannelMeta>,
        val programmesByChannel: JSONObject,
        val exactIndex: Map<String, String>
    )

    /**
     * Name variants of one cached channel, all compared against the candidate names during fuzzy
     * scoring.
     */
    private data class ChannelMeta(
        val id: String,
        val name: String,
        val nameNorm: String,
        val baseNorm: String
    )

    private val appContext = context.applicationContext

    fun mergeProgramsForChannel(channelName: String, items: List<EPGItemLocal>) {
        // Blank names and empty lists return before the file is touched, so they cannot clear a
        // channel's programmes.
        if (channelName.isBlank() || items.isEmpty()) return
        val cacheFile = EPGCacheService.epgCacheFile(appContext)
        synchronized(cacheLock) {
            // An unreadable or corrupt file is treated as empty, so the write below replaces its
            // previous content.
            val root = try {
                if (cacheFile.exists()) JSONObject(cacheFile.readText()) else JSONObject()
            } catch (_: Exception) {
                JSONObject()
            }
            val channels = root.optJSONArray("channels") ?: JSONArray().also { root.put("channels", it) }
            val programmes = root.optJSONObject("programmes_by_channel") ?: JSONObject().also { root.put("programmes_by_channel", it) }
            // Canonical id example: "BR: Globo HD" loses the "BR: " prefix and the trailing " HD"
            // to become "Globo", then lowercases to compact "globo". A name made only of stop
            // words, such as "TV Live", yields a blank id and nothing is written.
            val canonicalId = normalizeNameForMatch(normalizeBaseName(normalizeChannelNameEPGJS(channelName))).optString("compact")
            if (canonicalId.isBlank()) return

            // A linear scan by id, so a channel entry is added once; an existing entry keeps its
            // original name fields.
            var channelExists = false
            for (i in 0 until channels.length()) {
                val item = channels.optJSONObject(i) ?: continue
                if (item.optString("id") == canonicalId) {
                    channelExists = true
                    break
                }
            }
            if (!channelExists) {
                channels.put(
                    JSONObject()
                        .put("id", canonicalId)
                        .put("name", channelName)
                        .put("name_norm", normalizeChannelNameEPGJS(channelName))
                        .put("base_norm", canonicalId)
                )
            }

            // The channel's previous programme array is replaced entirely, not combined item by
            // item with what was stored.
            val arr = JSONArray()
            items.filter { it.startTime > 0L && it.endTime > it.startTime }
                .sortedBy { it.startTime }
                .forEach {
                    arr.put(
                        JSONObject()
                            .put("title", it.title ?: "")
                            .put("startTime", it.startTime)
                            .put("endTime", it.endTime)
                    )
                }
            programmes.put(canonicalId, arr)
            root.put("generated_at", System.currentTimeMillis())
            // Keeps any source already recorded in the file and only defaults it when absent.
            root.put("source", root.optString("source", "node_api"))

            try {
                cacheFile.parentFile?.mkdirs()
                cacheFile.writeText(root.toString())
                // The in-memory state is cleared only after a successful write, so the next read
                // re-parses the new file.
                memorySnapshot = null
                matchCache.clear()
                programCache.clear()
            } catch (_: Exception) {
                // Write failures are ignored.
            }
        }
    }

    fun getProgramsForChannel(channelName: String): List<EPGItemLocal> {
        return getProgramsForChannels(listOf(channelName))
    }

    fun getProgramsForChannels(channelNames: List<String>): List<EPGItemLocal> {
        // Insertion order is kept, so the trimmed raw name is tried before its normalized forms
        // during exact lookup.
        val candidateSet = LinkedHashSet<String>()
        channelNames.forEach { raw ->
            val clean = raw.trim()
            if (clean.isBlank()) return@forEach
            candidateSet.add(clean)
            normalizeChannelNameEPGJS(clean).takeIf { it.isNotBlank() }?.let { candidateSet.add(it) }
            normalizeBaseName(clean).takeIf { it.isNotBlank() }?.let { candidateSet.add(it) }
        }
        if (candidateSet.isEmpty()) return emptyList()

        val snapshot = loadSnapshot() ?: return emptyList()
        // Example: "Globo HD" gives candidates "Globo HD" and "Globo", both compacting to "globo",
        // so the signature is "globo". Spellings that compact alike share one match-cache entry.
        val signature = candidateSet.map { normalizeNameForMatch(it).optString("compact") }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("|")

        // Misses are cached as null too (hence containsKey), so an unknown name is not re-scored
        // on every call until the caches are cleared.
        val channelId = synchronized(cacheLock) {
            if (matchCache.containsKey(signature)) matchCache[signature]
            else resolveChannelId(snapshot, candidateSet.toList()).also { matchCache[signature] = it }
        } ?: return emptyList()

        // The key includes the file marker, so lists parsed from an older file version are never
        // served.
        val programKey = "${snapshot.marker}|$channelId"
        synchronized(cacheLock) {
            // A copy is returned so callers cannot mutate the cached list.
            programCache[programKey]?.let { return ArrayList(it) }
        }

        val src = snapshot.programmesByChannel.optJSONArray(channelId) ?: JSONArray()
        val out = ArrayList<EPGItemLocal>(src.length())
        for (i in 0 until src.length()) {
            val obj = src.optJSONObject(i) ?: continue
            // Several field spellings are accepted. Values below 10^10 are taken as seconds, so
            // 1700000000 becomes 1700000000000 ms.
            val startMs = normalizeEpochMillis(firstPositiveLong(obj.opt("startTime"), obj.opt("start_time"), obj.opt("start")))
            val endMs = normalizeEpochMillis(firstPositiveLong(obj.opt("endTime"), obj.opt("end_time"), obj.opt("stop"), obj.opt("end")))
            if (startMs <= 0L || endMs <= startMs) continue
            out.add(
                EPGItemLocal(
                    title = obj.optString("title", obj.optString("name", "")),
                    startTime = startMs,
                    endTime = endMs
                )
            )
        }
        // The filter repeats the check above; the sort puts programmes in start order.
        val cleaned = out.filter { it.startTime > 0L && it.endTime > it.startTime }.sortedBy { it.startTime }
        synchronized(cacheLock) {
            programCache[programKey] = cleaned
        }
        return ArrayList(cleaned)
    }

    private fun loadSnapshot(): CacheSnapshot? {
        val file = EPGCacheService.epgCacheFile(appContext)
        // A missing file, or one of two bytes or fewer such as "{}", counts as no cache.
        if (!file.exists() || file.length() <= 2L) return null
        // Path, modification time and length together detect a rewritten file without re-reading
        // it.
        val marker = "${file.absolutePath}|${file.lastModified()}|${file.length()}"
        synchronized(cacheLock) {
            memorySnapshot?.let { snap ->
                if (snap.marker == marker) return snap
            }
            val root = try {
                JSONObject(file.readText())
            } catch (_: Exception) {
                return null
            }
            val channelsArr = root.optJSONArray("channels") ?: JSONArray()
            val programmesByChannel = root.optJSONObject("programmes_by_channel") ?: JSONObject()
            val channels = ArrayList<ChannelMeta>(channelsArr.length())
            val exact = LinkedHashMap<String, String>(channelsArr.length() * 5)
            for (i in 0 until channelsArr.length()) {
                val obj = channelsArr.optJSONObject(i) ?: continue
                val id = obj.optString("id", "").trim()
                if (id.isBlank()) continue
                // Name falls back to display_name, then to the id itself.
                val name = obj.optString("name", obj.optString("display_name", id)).trim()
                val nameNorm = obj.optString("name_norm", normalizeChannelNameEPGJS(name)).trim()
                // A stored base_norm is preferred; mergeProgramsForChannel writes the canonical id
                // there.
                val baseNorm = obj.optString("base_norm", normalizeNameForMatch(normalizeBaseName(name)).optString("compact")).trim()
                channels.add(ChannelMeta(id = id, name = name, nameNorm = nameNorm, baseNorm = baseNorm))
                // indexKey uses putIfAbsent, so when two channels share a key the one earlier in
                // the file wins.
                indexKey(exact, id, id)
                indexKey(exact, name, id)
                indexKey(exact, obj.optString("display_name", ""), id)
                indexKey(exact, nameNorm, id)
                indexKey(exact, baseNorm, id)
            }
            return CacheSnapshot(
                marker = marker,
                channels = channels,
                programmesByChannel = programmesByChannel,
                exactIndex = exact
            ).also {
                memorySnapshot = it
                matchCache.clear()
                programCache.clear()
            }
        }
    }

    // Indexes a name under "r:" (raw lowercase) and "c:" (compact form) keys.
    private fun indexKey(map: LinkedHashMap<String, String>, raw: String?, id: String) {
        val value = raw?.trim().orEmpty()
        if (value.isBlank() || id.isBlank()) return
        val rawKey = "r:${value.lowercase()}"
        map.putIfAbsent(rawKey, id)
        val compact = normalizeNameForMatch(value).optString("compact")
        if (compact.isNotBlank()) {
            val compactKey = "c:$compact"
            map.putIfAbsent(compactKey, id)
        }
    }

    /**
     * The exact keys of each candidate are tried first, in candidate order. Only if none hits is
     * every channel fuzzy-scored, and a best score below 48 means no match.
     */
    private fun resolveChannelId(snapshot: CacheSnapshot, candidates: List<String>): String? {
        candidates.forEach { candidate ->
            lookupKeys(candidate).forEach { key ->
                snapshot.exactIndex[key]?.let { return it }
            }
        }

        var best: String? = null
        var bestScore = 0
        for (meta in snapshot.channels) {
            var score = 0
            for (candidate in candidates) {
                score = maxOf(
                    score,
                    scoreMatch(candidate, meta.name),
                    scoreMatch(candidate, meta.nameNorm),
                    scoreMatch(candidate, meta.baseNorm),
                    scoreMatch(candidate, meta.id)
                )
                // A score of 100 is the maximum, so later candidates cannot raise it. Because only
                // a strictly higher score replaces the best, ties go to the earlier channel.
                if (score >= 100) break
            }
            if (score > bestScore) {
                bestScore = score
                best = meta.id
            }
        }
        return if (best != null && bestScore >= 48) best else null
    }

    /**
     * Example: "BR: Globo HD" gives "r:br: globo hd", "c:globo" and "r:globo". The second
     * "c:globo" is dropped by the set.
     */
    private fun lookupKeys(value: String): List<String> {
        val clean = value.trim()
        if (clean.isBlank()) return emptyList()
        val out = LinkedHashSet<String>()
        out.add("r:${clean.lowercase()}")
        normalizeNameForMatch(clean).optString("compact").takeIf { it.isNotBlank() }?.let { out.add("c:$it") }
        normalizeChannelNameEPGJS(clean).takeIf { it.isNotBlank() }?.let { cleaned ->
            out.add("r:${cleaned.lowercase()}")
            normalizeNameForMatch(cleaned).optString("compact").takeIf { it.isNotBlank() }?.let { out.add("c:$it") }
        }
        return out.toList()
    }

    /**
     * Returns the first value that parses to a positive long. Fractional numbers are truncated and
     * non-numeric strings are skipped; 0 means none was found.
     */
    private fun firstPositiveLong(vararg values: Any?): Long {
        values.forEach { value ->
            val parsed = when (value) {
                is Number -> value.toLong()
                is String -> value.trim().toLongOrNull() ?: 0L
                else -> 0L
            }
            if (parsed > 0L) return parsed
        }
        return 0L
    }

    /**
     * Case is kept. Example: "01 - ESPN 2 (Alt)" loses the "01 - " prefix and the " (Alt)" suffix
     * to give "ESPN 2".
     */
    private fun normalizeChannelNameEPGJS(nome: String): String {
        var name = decodeXmlEntities(nome.trim())
        name = name.replace(Regex("^\\s*(?:\\[[^]]+]|(?:BR|BRA|BRASIL))\\s*[:|\\-]\\s*", RegexOption.IGNORE_CASE), "")
        name = name.replace(Regex("^\\d+\\s*[-:]\\s*"), "")
        name = name.replace(Regex("\\s*[\\(\\[]\\s*(alt|backup|op\\s*\\d+|opc\\s*\\d+|op\\d+)\\s*[\\)\\]]\\s*$", RegexOption.IGNORE_CASE), "")
        name = name.replace(Regex("\\s+(sd|hd|fhd|uhd|4k|8k|1080p?|720p?|480p?|h\\.?\\s*d\\.?|f\\.?\\s*h\\.?\\s*d\\.?)\\s*$", RegexOption.IGNORE_CASE), "")
        // Filler words become spaces, not empty strings, so neighbouring words stay apart; "Canal
        // Brasil TV" ends as "Brasil".
        name = name.replace(Regex("\\b(tv|canal|channel|ao\\s*vivo|aovivo|live)\\b", RegexOption.IGNORE_CASE), " ")
        name = name.replace(Regex("[|_/\\\\\\-\\.\\(\\)\\[\\]]+"), " ")
        name = name.replace(Regex("\\s+"), " ").trim()
        return name
    }

    /**
     * Unlike the trailing-only rule above, resolution tokens are removed anywhere in the name.
     */
    private fun normalizeBaseName(name: String): String {
        var base = normalizeChannelNameEPGJS(name)
        base = base.replace(Regex("\\b(UHD|FHD|HD|SD|4K|8K|1080P?|720P?|480P?)\\b", RegexOption.IGNORE_CASE), " ")
        base = base.replace(Regex("\\s+"), " ").trim()
        return base
    }

    /**
     * Returns "compact" (tokens joined without spaces) and "tokens". Example: "Récord News 2"
     * loses its accent, drops the one-character "2" and gives compact "recordnews".
     */
    private fun normalizeNameForMatch(s: String): JSONObject {
        var value = s.lowercase()
        value = normalizeChannelNameEPGJS(value)
        value = Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
        value = value.replace(Regex("[^a-z0-9 ]"), " ")
        value = value.replace(Regex("\\s+"), " ").trim()
        val stop = setOf("tv", "canal", "channel", "ao", "aovivo", "vivo", "live", "br", "bra", "brazil", "brasil", "oficial", "online")
        val tokens = value.split(" ").filter { it.isNotBlank() && it.length > 1 && it !in stop }
        return JSONObject()
            .put("compact", tokens.joinToString(""))
            .put("tokens", JSONArray(tokens))
    }

    private fun scoreMatch(a: String, b: String): Int {
        val aObj = normalizeNameForMatch(a)
        val bObj = normalizeNameForMatch(b)
        val aC = aObj.optString("compact", "")
        val bC = bObj.optString("compact", "")
        if (aC.isBlank() || bC.isBlank()) return 0
        if (aC == bC) return 100
        // A prefix relation scores from 80 to 98 by length ratio; "hbo" against "hbofamily" gives
        // 80 + (3/9)*18 = 86.
        if (aC.startsWith(bC) || bC.startsWith(aC)) {
            val shorter = minOf(aC.length, bC.length).toDouble()
            val longer = maxOf(aC.length, bC.length).toDouble()
            return maxOf(80, minOf(98, (80 + (shorter / longer) * 18).toInt()))
        }

        val aTokens = LinkedHashSet<String>()
        val bTokens = LinkedHashSet<String>()
        val aArr = aObj.optJSONArray("tokens") ?: JSONArray()
        val bArr = bObj.optJSONArray("tokens") ?: JSONArray()
        for (i in 0 until aArr.length()) aArr.optString(i).takeIf { it.isNotBlank() }?.let { aTokens.add(it) }
        for (i in 0 until bArr.length()) bArr.optString(i).takeIf { it.isNotBlank() }?.let { bTokens.add(it) }
        val overlap = aTokens.count { it in bTokens }
        val unionSize = (aTokens + bTokens).size.takeIf { it > 0 } ?: 0
        val overlapRatio = if (unionSize == 0) 0.0 else overlap.toDouble() / unionSize.toDouble()
        val containsScore = if (aC.contains(bC) || bC.contains(aC)) 0.75 else 0.0
        val minLen = minOf(aC.length, bC.length)
        var prefix = 0
        while (prefix < minLen && aC[prefix] == bC[prefix]) prefix++
        val prefixRatio = if (minLen == 0) 0.0 else prefix.toDouble() / minLen.toDouble()
        // The penalty runs from 1.0 for equal lengths down to 0.8 as the length gap nears the
        // longer length.
        val lengthPenalty = 1.0 - (kotlin.math.abs(aC.length - bC.length).toDouble() / kotlin.math.max(1.0, maxOf(aC.length, bC.length).toDouble())) * 0.2
        // Example: "foxsports" against "foxnews" has token overlap 1/3, no containment and prefix
        // 3/7. With penalty 1 - (2/9)*0.2, the score is (23.3 + 0 + 4.3) * 0.956, which truncates
        // to 26, below the 48 threshold.
        val score = ((overlapRatio * 70.0) + (containsScore * 20.0) + (prefixRatio * 10.0)) * lengthPenalty
        return score.toInt().coerceIn(0, 100)
    }

    private fun decodeXmlEntities(s: String): String {
        return s.replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
    }

    // Positive values below 10^10 are treated as seconds.
    private fun normalizeEpochMillis(value: Long): Long = if (value in 1L..9999999999L) value * 1000L else value

    companion object {
        /**
         * Shared by every instance and replaced only under cacheLock; the field is volatile so
         * threads see the newest reference.
         */
        @Volatile
        private var memorySnapshot: CacheSnapshot? = null

        private val cacheLock = Any()
        /**
         * Access-ordered map capped at 320 entries, evicting the least recently used signature.
         * Values may be null for cached misses.
         */
        private val matchCache = object : LinkedHashMap<String, String?>(320, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String?>?): Boolean = size > 320
        }
        /**
         * Same 320-entry LRU policy, keyed by "marker|channelId".
         */
        private val programCache = object : LinkedHashMap<String, List<EPGItemLocal>>(320, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<EPGItemLocal>>?): Boolean = size > 320
        }

        /**
         * Lets other code drop all parsed and cached state, for example after changing the cache
         * file itself.
         */
        fun invalidateMemoryCache() {
            synchronized(cacheLock) {
                memorySnapshot = null
                matchCache.clear()
                programCache.clear()
            }
        }
    }
}
