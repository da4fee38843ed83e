/*
 * Fetches Xtream EPG data for live channels and caches it per stream id for ten minutes, scoped to
 * the server base plus user. Now/next requests go through fetchInternal, which merges duplicates
 * by RequestKey and queues them; drainQueue dispatches at most MAX_ACTIVE at once, and each
 * dispatch tries candidate ids with a GET, then a POST, then the next candidate. completeRequest
 * caches the outcome, hands it to every waiting callback and drains again. Full guides use a
 * separate sequential candidate loop and are stored flagged as full. All shared state is guarded
 * by lock, and a generation counter bumped on scope change or clearCache keeps older results out
 * of the caches.
 */
package com.pribenia.flix

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Gerencia guias EPG Xtream com cache LRU, fila em background e parse em JSONArray. */
object EpgManager {
    private const val TAG = "EpgManager"
    /**
     * Freshness window in milliseconds (ten minutes) used by isFresh for both caches.
     */
    private const val CACHE_TTL_MS = 600_000L
    /**
     * Cap on short EPG dispatches running at once, counted by activeRequests; full guide loads do
     * not count against it.
     */
    private const val MAX_ACTIVE = 4

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards every mutable field below; transport calls and callbacks run outside it.
     */
    private val lock = Any()
    private val queue = ArrayDeque<EpgRequest>()
    /**
     * Mirrors the keys in queue so a duplicate request joins pendingCallbacks instead of being
     * queued twice.
     */
    private val queuedKeys = LinkedHashSet<RequestKey>()
    /**
     * Keys currently dispatched; only presence is consulted, the Boolean value is never read.
     */
    private val inFlight = LinkedHashMap<RequestKey, Boolean>()
    /**
     * Callbacks waiting on a key, including the first requester once its request has been
     * dispatched.
     */
    private val pendingCallbacks = LinkedHashMap<RequestKey, MutableList<(FetchSnapshot?) -> Unit>>()
    /**
     * Access-ordered (third argument true), so iteration starts at the least recently read or
     * written stream, which trimCachesLocked evicts first.
     */
    private val cache = LinkedHashMap<Int, CacheState>(180, 0.75f, true)
    /**
     * Same ordering as cache; holds either a full guide or the listings from a short EPG reply.
     */
    private val guideCache = LinkedHashMap<Int, GuideCacheState>(180, 0.75f, true)

    private var activeRequests = 0
    /**
     * Bumped on scope change and clearCache; work tagged with an older value is neither cached nor
     * merged with new work.
     */
    private var cacheGeneration = 0L
    /**
     * "base|user" string from makeScope; blank until the first scoped call or after clearCache.
     */
    private var cacheScope = ""

    /**
     * Timestamps are epoch seconds, fetchedAt is milliseconds, and currentStart/currentEnd are the
     * "HH:mm" text from formatTs.
     */
    data class EpgEntry(
        val currentProgram: String?,
        val nextProgram: String?,
        val currentStart: String,
        val currentEnd: String,
        val startTimestamp: Long,
        val stopTimestamp: Long,
        val fetchedAt: Long
    )

    /**
     * Timestamps are epoch seconds; title may hold Base64 text, so readers pass it through
     * decodeTitle.
     */
    data class EpgListing(
        val id: String? = null,
        val epgId: String? = null,
        val title: String? = null,
        val start: String? = null,
        val end: String? = null,
        val description: String? = null,
        val startTimestamp: Long = 0L,
        val stopTimestamp: Long = 0L,
        val nowPlaying: Int = 0,
        val hasArchive: Int = 0
    )

    data class ShortEpgResponse(val epgListings: List<EpgListing>? = null)

    private data class CacheState(val entry: EpgEntry, val fetchedAt: Long)

    /**
     * isFull is true only for guides stored by acceptFullGuide; completeRequest stores short
     * replies with false.
     */
    private data class GuideCacheState(
        val listings: List<EpgListing>,
        val fetchedAt: Long,
        val isFull: Boolean = false
    )

    /** Resultado de uma consulta: entrada atual e listagens. */
    internal data class FetchSnapshot(
        val entry: EpgEntry?,
        val listings: List<EpgListing>
    )

    /**
     * strong is true when the id came from a stream/stream_id query or a /live/ path, false for
     * the looser fallback patterns.
     */
    private data class UrlStreamId(val id: Int, val strong: Boolean)
    /**
     * Including generation means requests made before and after a clear never share waiting
     * callbacks.
     */
    private data class RequestKey(val scope: String, val streamId: Int, val generation: Long)

    private data class EpgRequest(
        val channel: LiveItem,
        val dns: String,
        val user: String,
        val pass: String,
        val scope: String,
        val generation: Long,
        val callback: (FetchSnapshot?) -> Unit
    ) {
        /**
         * Computed once at construction, so the key stays fixed even if the channel's fields are
         * later seen differently.
         */
        val streamId: Int = resolveStreamId(channel)
        val key: RequestKey = RequestKey(scope, streamId, generation)
    }

    /**
     * Examples: ".../live/u/p/1234.ts" gives (1234, strong), "?stream_id=55" gives (55, strong),
     * ".../987.m3u8" gives (987, weak); blank or no positive match gives (0, false).
     */
    private fun extractStreamIdInfo(rawUrl: String?): UrlStreamId {
        val value = rawUrl?.trim().orEmpty()
        if (value.isBlank()) return UrlStreamId(0, false)
        val liveRegexes = listOf(
            Regex("""[?&](?:stream|stream_id)=([0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""/(?:live)/[^/]+/[^/]+/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""", RegexOption.IGNORE_CASE)
        )
        for (pattern in liveRegexes) {
            val id = pattern.find(value)?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (id != null && id > 0) return UrlStreamId(id, true)
        }
        // Looser matches: an id= query or any trailing numeric path segment.
        val fallbackRegexes = listOf(
            Regex("""[?&]id=([0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""")
        )
        for (pattern in fallbackRegexes) {
            val id = pattern.find(value)?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (id != null && id > 0) return UrlStreamId(id, false)
        }
        return UrlStreamId(0, false)
    }

    private fun extractStreamIdFromUrl(rawUrl: String?): Int = extractStreamIdInfo(rawUrl).id
    /**
     * Order: a stored streamId that is not the internal hash id, then the id parsed from the URL,
     * then a numeric epgChannelId, else 0 which callers treat as unusable.
     */
    fun resolveStreamId(channel: LiveItem): Int {
        if (channel.streamId > 0 && !isGeneratedFallbackStreamId(channel, channel.streamId)) {
            return channel.streamId
        }

        extractStreamIdInfo(channel.url).takeIf { it.id > 0 }?.let { return it.id }

        channel.epgChannelId.trim().toIntOrNull()?.takeIf { it > 0 }?.let { return it }

        return 0
    }

    /**
     * Itens podem conter um `streamId` gerado a partir do hash da URL (ou do nome, sem URL).
     * Isso serve apenas como identificador interno e não deve ser usado como stream Xtream real.
     */
    private fun isGeneratedFallbackStreamId(channel: LiveItem, candidate: Int): Boolean {
        if (candidate <= 0) return false
        val stableSource = channel.url.trim().ifBlank { channel.nome.trim() }
        if (stableSource.isBlank()) return false
        // Recreates the internal id: hash of the trimmed URL (or name when the URL is blank) with
        // the sign bit cleared and at least 1.
        val generated = (stableSource.hashCode() and 0x7fffffff).coerceAtLeast(1)
        return candidate == generated
    }

    /**
     * Ordered, duplicate-free ids to try; for example streamId 0, URL ".../live/u/p/77.ts" and
     * epgChannelId "77" yield just [77].
     */
    private fun epgStreamCandidates(channel: LiveItem): List<Int> {
        val values = LinkedHashSet<Int>()

        // Primeiro o streamId salvo/importado, quando válido e não for id interno hash.
        if (channel.streamId > 0 && !isGeneratedFallbackStreamId(channel, channel.streamId)) {
            addCandidate(values, channel.streamId)
        }

        // Depois o stream_id extraído da URL.
        val parsed = extractStreamIdInfo(channel.url)
        addCandidate(values, parsed.id)

        // Depois o epgChannelId numérico.
        addCandidate(values, channel.epgChannelId.trim().toIntOrNull())

        // Último recurso: o streamId bruto, mesmo que gerado por hash.
        addCandidate(values, channel.streamId)
        return values.toList()
    }

    private fun addCandidate(values: MutableSet<Int>, candidate: Int?) {
        if (candidate != null && candidate > 0) values.add(candidate)
    }
    /**
     * Lowercasing both parts makes the same server and user in different case map to one scope.
     */
    private fun makeScope(dns: String, user: String): String {
        val base = XtreamEndpoint.normalizeBase(dns).lowercase()
        val normalizedUser = user.trim().lowercase()
        return "$base|$normalizedUser"
    }

    /**
     * Switching to a different non-blank scope discards the queue, waiting callback lists,
     * in-flight marks and both caches and bumps the generation; a blank scope leaves state
     * untouched but is still returned.
     */
    private fun ensureScope(dns: String, user: String): String {
        val nextScope = makeScope(dns, user)
        synchronized(lock) {
            if (nextScope.isNotBlank() && cacheScope != nextScope) {
                cacheScope = nextScope
                cacheGeneration++
                queue.clear()
                queuedKeys.clear()
                inFlight.clear()
                pendingCallbacks.clear()
                cache.clear()
                guideCache.clear()
                activeRequests = 0
            }
        }
        return nextScope
    }

    /**
     * May also rebuild and store an entry from a fresh cached guide, via getCachedEpgLocked.
     */
    fun getCachedEpg(streamId: Int): EpgEntry? {
        if (streamId <= 0) return null
        return synchronized(lock) { getCachedEpgLocked(streamId) }
    }

    /** Retorna o guia em cache (completo ou curto), se ainda válido. */
    fun getCachedGuide(streamId: Int): List<EpgListing>? {
        if (streamId <= 0) return null
        return synchronized(lock) { getCachedGuideLocked(streamId) }
    }

    /** Retorna o guia em cache somente se ele foi carregado pelo loader completo. */
    private fun getCachedFullGuide(streamId: Int): List<EpgListing>? {
        if (streamId <= 0) return null
        return synchronized(lock) {
            val coatedState = guideCache[streamId] ?: return null
            if (!isFresh(coatedState.fetchedAt)) {
                guideCache.remove(streamId)
                return null
            }
            coatedState.listings.takeIf { coatedState.isFull }
        }
    }

    /**
     * onResult is only called when an entry exists; a failed or empty fetch produces no callback.
     */
    fun fetchEpgAsync(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (EpgEntry) -> Unit
    ) {
        // Run before the cache lookup so a scope change wipes the other account's data first.
        ensureScope(dns, user)
        val streamId = resolveStreamId(channel)
        getCachedEpg(streamId)?.let { cached ->
            postResult { onResult(cached) }
            return
        }
        fetchInternal(channel, dns, user, pass) { snapshot ->
            snapshot?.entry?.let(onResult)
        }
    }

    fun fetchGuideAsync(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (List<EpgListing>?) -> Unit
    ) {
        ensureScope(dns, user)
        val streamId = resolveStreamId(channel)
        // Only a fresh full guide satisfies this; a cached short guide still triggers the full
        // loader.
        getCachedFullGuide(streamId)?.let { cached ->
            postResult(EpgGuideCachedDelivery(onResult, cached))
            return
        }
        fetchFullGuideInternal(channel, dns, user, pass) { listings ->
            onResult(listings)
        }
    }

    /**
     * Carrega o guia completo e também a entrada curta atual (agora/próximo).
     */
    fun fetchGuideAndEntryAsync(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (List<EpgListing>?, EpgEntry?) -> Unit
    ) {
        // The cached shortcut needs both a fresh full guide and an entry; otherwise the full guide
        // is loaded first.
        ensureScope(dns, user)
        val streamId = resolveStreamId(channel)
        val cachedFullGuide = getCachedFullGuide(streamId)
        val cachedEpg = getCachedEpg(streamId)
        if (cachedFullGuide != null && cachedEpg != null) {
            postResult(EpgGuideAndEntryCachedDelivery(onResult, cachedFullGuide, cachedEpg))
            return
        }

        fetchFullGuideInternal(channel, dns, user, pass) { guide ->
            val finalGuide = guide ?: emptyList()
            // acceptFullGuide stores an entry built from the guide, so this usually hits and skips
            // the short EPG request.
            val cachedEntry = getCachedEpg(streamId)
            if (cachedEntry != null) {
                postResult { onResult(finalGuide, cachedEntry) }
                return@fetchFullGuideInternal
            }
            // Falls back to the short EPG queue when the guide yielded no current entry.
            fetchInternal(channel, dns, user, pass) { snapshot ->
                val entry = snapshot?.entry
                postResult { onResult(finalGuide, entry) }
            }
        }
    }

    /**
     * Bypasses the queue, the duplicate merging and MAX_ACTIVE; each call runs its own candidate
     * loop.
     */
    private fun fetchFullGuideInternal(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (List<EpgListing>?) -> Unit
    ) {
        val streamId = resolveStreamId(channel)
        // Missing id or credentials end the call with an empty result.
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postResult(EpgFullGuideEmpty(onResult))
            return
        }

        getCachedFullGuide(streamId)?.let { cached ->
            postResult(EpgFullGuideCachedDelivery(onResult, cached))
            return
        }

        // Captured before any network call so acceptFullGuide can reject a guide that arrives
        // after a clear or scope change.
        val generation = synchronized(lock) { cacheGeneration }
        val candidates = epgStreamCandidates(channel).ifEmpty { listOf(streamId) }
        fetchFullGuideCandidate(dns, user, pass, onResult, streamId, generation, candidates, 0)
    }

    /** Valida, guarda em cache e publica o guia completo encontrado. */
    private fun acceptFullGuide(
        streamId: Int,
        generation: Long,
        onResult: (List<EpgListing>?) -> Unit,
        listings: List<EpgListing>,
        source: String
    ): Boolean {
        // A false return sends the caller on to the next candidate.
        if (listings.isEmpty()) return false

        // Drops zero or negative spans and duplicates with the same start, stop and decoded title,
        // then sorts with EpgListingStartOrder.
        val cleanRows = listings
            .filter { it.stopTimestamp > it.startTimestamp }
            .distinctBy { "${it.startTimestamp}|${it.stopTimestamp}|${decodeTitle(it.title).orEmpty()}" }
            .sortedWith(EpgListingStartOrder())

        if (cleanRows.isEmpty()) return false

        synchronized(lock) {
            // A guide from an older generation is neither cached nor delivered here.
            if (generation != cacheGeneration) return false
            val now = System.currentTimeMillis()
            // Stored under the primary id even when another candidate answered, so later lookups
            // by resolveStreamId find it.
            guideCache[streamId] = GuideCacheState(cleanRows, now, isFull = true)
            // The now/next entry is cached too, with the same timestamp as the guide.
            buildEntry(cleanRows)?.let { entry -> cache[streamId] = CacheState(entry, now) }
            trimCachesLocked()
        }

        Log.d(TAG, "Guia completo ok stream=$streamId fonte=$source itens=${cleanRows.size}")
        postResult { onResult(cleanRows) }
        return true
    }

    /**
     * Busca o guia completo via get_simple_data_table, tentando cada stream candidato em ordem.
     */
    private fun fetchFullGuideCandidate(
        dns: String,
        user: String,
        pass: String,
        onResult: (List<EpgListing>?) -> Unit,
        primaryStreamId: Int,
        generation: Long,
        candidates: List<Int>,
        index: Int
    ) {
        // Running past the last candidate or meeting a non-positive id ends with an empty result.
        val streamId = candidates.getOrNull(index)
        if (streamId == null || streamId <= 0) {
            postResult(EpgFullGuideEmpty(onResult))
            return
        }
        val cleanDns = dns.trim()
        val cleanUser = user.trim()
        val cleanPass = pass.trim()

        // Each candidate triggers the next from inside the transport callback, so candidates are
        // tried one after another, never in parallel.
        EpgTransport.get(cleanDns, cleanUser, cleanPass, "get_simple_data_table", streamId) { direct ->
            val listings = if (direct.successful) {
                parseSnapshot(direct.body)?.listings.orEmpty()
            } else {
                emptyList()
            }
            if (!acceptFullGuide(primaryStreamId, generation, onResult, listings, "simple_data_okhttp_direct")) {
                // The reason only feeds the warning log.
                val reason = when {
                    direct.error != null -> "okhttp_${direct.error}"
                    !direct.successful -> "okhttp_http_${direct.code}"
                    else -> "okhttp_vazio"
                }
                Log.w(TAG, "Guia completo sem dados stream=$streamId motivo=$reason")
                if (index + 1 < candidates.size) {
                    fetchFullGuideCandidate(
                        dns, user, pass, onResult,
                        primaryStreamId, generation, candidates, index + 1
                    )
                } else {
                    postResult(EpgFullGuideEmpty(onResult))
                }
            }
        }
    }
    /**
     * Callers pass listings sorted with EpgListingStartOrder; "next" below depends on that order.
     */
    fun buildEntry(listings: List<EpgListing>): EpgEntry? {
        val unique = listings
            .filter { it.stopTimestamp > it.startTimestamp }
            .distinctBy { "${it.startTimestamp}|${it.stopTimestamp}|${decodeTitle(it.title).orEmpty()}" }
        if (unique.isEmpty()) return null

        val now = nowSeconds()
        // Picks the listing whose inclusive span contains now, else the one starting nearest to
        // now; with starts at 100 and 500 and now at 420, the second one is chosen.
        val current = unique.firstOrNull { now in it.startTimestamp..it.stopTimestamp }
            ?: unique.minByOrNull { kotlin.math.abs(it.startTimestamp - now) }
            ?: return null
        // First later-starting listing in list order; null when current is the last.
        val next = unique.firstOrNull { it !== current && it.startTimestamp > current.startTimestamp }

        return EpgEntry(
            currentProgram = decodeTitle(current.title),
            nextProgram = decodeTitle(next?.title),
            currentStart = formatTs(current.startTimestamp),
            currentEnd = formatTs(current.stopTimestamp),
            startTimestamp = current.startTimestamp,
            stopTimestamp = current.stopTimestamp,
            fetchedAt = System.currentTimeMillis()
        )
    }

    /**
     * Example: start 1000, stop 4600, now 2800 gives 1800 of 3600 seconds, so 0.5; before start it
     * is 0, after stop 1.
     */
    fun getProgramProgress(entry: EpgEntry?): Float {
        if (entry == null) return 0f
        // At least 1 so a zero-length span cannot divide by zero.
        val total = (entry.stopTimestamp - entry.startTimestamp).coerceAtLeast(1L)
        val elapsed = (nowSeconds() - entry.startTimestamp).coerceIn(0L, total)
        return (elapsed.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    }

    fun decodeTitle(raw: String?): String? {
        val clean = raw?.trim().orEmpty()
        if (clean.isBlank()) return null

        // Line breaks are removed because wrapped Base64 would otherwise fail looksLikeBase64.
        val compact = clean.replace("\n", "").replace("\r", "")
        val decoded = if (looksLikeBase64(compact)) {
            runCatching {
                // Restores missing padding: a 10-character value is padded to 12 with '='.
                val padded = compact.padEnd(((compact.length + 3) / 4) * 4, '=')
                String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8).trim()
            }.getOrDefault("")
        } else ""

        // Plain titles of 8 or more characters can fit the Base64 alphabet. The readability check
        // lets those keep their raw text when the decoded bytes are mostly control or replacement
        // characters.
        val result = if (decoded.isNotBlank() && isReadable(decoded)) decoded else clean
        return result.trim().ifBlank { null }
    }

    /**
     * Input is epoch seconds; output is "HH:mm" in the device's zone and locale, or "" for zero,
     * negative or failing input.
     */
    fun formatTs(timestampSeconds: Long): String {
        if (timestampSeconds <= 0L) return ""
        return runCatching {
            // A new formatter per call, so no SimpleDateFormat instance is shared between threads.
            SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }
                .format(timestampSeconds * 1000L)
        }.getOrDefault("")
    }

    /**
     * Resolves from cache when possible, otherwise queues one request per key and attaches extra
     * callers to it; onResult always gets a result, null on failure.
     */
    internal fun fetchInternal(
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onResult: (FetchSnapshot?) -> Unit
    ) {
        val streamId = resolveStreamId(channel)
        val scope = ensureScope(dns, user)
        if (streamId <= 0 || scope.isBlank() || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postResult(EpgInternalEmptyDelivery(onResult))
            return
        }

        // The cache check and the queueing happen under one lock hold, so two callers cannot both
        // miss and queue the same key.
        synchronized(lock) {
            val cachedEpg = getCachedEpgLocked(streamId)
            val cachedGuide = getCachedGuideLocked(streamId)
            // Either a fresh entry or a fresh guide is enough to answer without a request.
            if (cachedEpg != null || cachedGuide != null) {
                postResult(EpgInternalFreshDelivery(onResult, cachedEpg, cachedGuide))
                return
            }

            val key = RequestKey(scope, streamId, cacheGeneration)
            // A key already queued or in flight gets the callback attached instead of a second
            // request.
            if (key in inFlight || key in queuedKeys) {
                pendingCallbacks.getOrPut(key) { mutableListOf() }.add(onResult)
                return
            }
            queuedKeys.add(key)
            queue.addLast(EpgRequest(channel, dns.trim(), user.trim(), pass.trim(), scope, cacheGeneration, onResult))
        }
        // Called after the lock is released because drainQueue takes the lock itself and then
        // starts network work.
        drainQueue()
    }

    /**
     * Decisions are made under the lock, but callbacks are posted and requests dispatched only
     * after it is released.
     */
    private fun drainQueue() {
        val toDispatch = mutableListOf<EpgRequest>()
        val toPost = mutableListOf<Pair<(FetchSnapshot?) -> Unit, FetchSnapshot?>>()

        synchronized(lock) {
            while (activeRequests < MAX_ACTIVE && queue.isNotEmpty()) {
                val request = queue.removeFirst()
                val streamId = request.streamId
                val key = request.key
                queuedKeys.remove(key)

                // Requests with no id or from an older generation are answered with null, together
                // with any callbacks waiting on their key.
                if (streamId <= 0 || request.generation != cacheGeneration) {
                    toPost.add(request.callback to null)
                    pendingCallbacks.remove(key)?.forEach { toPost.add(it to null) }
                    continue
                }

                // Can happen when the same key was queued again while an earlier request was
                // already running.
                if (key in inFlight) {
                    pendingCallbacks.getOrPut(key) { mutableListOf() }.add(request.callback)
                    continue
                }

                val cachedEpg = getCachedEpgLocked(streamId)
                val cachedGuide = getCachedGuideLocked(streamId)
                // On a miss the requester's callback joins the waiting list, so completeRequest
                // delivers to it with everyone else.
                if (cachedEpg == null && cachedGuide == null) {
                    inFlight[key] = true
                    activeRequests++
                    pendingCallbacks.getOrPut(key) { mutableListOf() }.add(request.callback)
                    toDispatch.add(request)
                    continue
                }

                // The cache may have been filled while this request sat in the queue; it is then
                // answered without a fetch.
                val snapshot = FetchSnapshot(cachedEpg, cachedGuide.orEmpty())
                toPost.add(request.callback to snapshot)
                pendingCallbacks.remove(key)?.forEach { toPost.add(it to snapshot) }
            }
        }

        toPost.forEach { (callback, snapshot) -> postResult { callback(snapshot) } }
        toDispatch.forEach { dispatch(it) }
    }

    private fun dispatch(req: EpgRequest) {
        val key = req.key
        // Falls back to the key's id when no candidate could be derived.
        val candidates = epgStreamCandidates(req.channel).ifEmpty { listOf(key.streamId) }
        dispatchCandidate(req, key, candidates, 0)
    }

    /**
     * For each candidate: GET get_short_epg, then the POST variant, then the next candidate; past
     * the end the request completes with null.
     */
    private fun dispatchCandidate(req: EpgRequest, key: RequestKey, candidates: List<Int>, index: Int) {
        val streamId = candidates.getOrNull(index)
        if (streamId == null || streamId <= 0) {
            completeRequest(key, null)
            return
        }

        // Tenta get_short_epg via GET; sem dados, tenta o POST do short EPG antes do próximo candidato.
        EpgTransport.get(req.dns, req.user, req.pass, "get_short_epg", streamId) { direct ->
            val snapshot = if (direct.successful) parseSnapshot(direct.body) else null
            if (!dispatchCompleteIfValid(streamId, key, snapshot, "okhttp_direct")) {
                val reason = when {
                    direct.error != null -> "short_${direct.error}"
                    !direct.successful -> "short_http_${direct.code}"
                    else -> "short_vazio"
                }
                dispatchRequestPostFallback(req, streamId, key, index, candidates, reason)
            }
        }
    }

    /**
     * The log reason joins the GET and POST reasons, for example "short_http_404|post_vazio".
     */
    private fun dispatchTryNext(
        streamId: Int?,
        index: Int,
        candidates: List<Int>,
        req: EpgRequest,
        key: RequestKey,
        reason: String
    ) {
        Log.w(TAG, "EPG sem dados stream=$streamId motivo=$reason")
        val next = index + 1
        if (next < candidates.size) {
            dispatchCandidate(req, key, candidates, next)
        } else {
            completeRequest(key, null)
        }
    }

    private fun dispatchCompleteIfValid(
        streamId: Int?,
        key: RequestKey,
        snapshot: FetchSnapshot?,
        source: String
    ): Boolean {
        // A reply counts when it has a current entry or at least one listing.
        val valid = snapshot?.entry != null || !snapshot?.listings.isNullOrEmpty()
        if (!valid) return false
        Log.d(TAG, "EPG ok stream=$streamId fonte=$source itens=${snapshot?.listings?.size ?: 0}")
        completeRequest(key, snapshot)
        return true
    }

    private fun dispatchRequestPostFallback(
        req: EpgRequest,
        streamId: Int,
        key: RequestKey,
        index: Int,
        candidates: List<Int>,
        errorReason: String
    ) {
        EpgTransport.postShortEpg(req.dns, req.user, req.pass, streamId) { postResult ->
            val snapshot = if (postResult.successful) parseSnapshot(postResult.body) else null
            if (!dispatchCompleteIfValid(streamId, key, snapshot, "post_okhttp_direct")) {
                val reason = when {
                    postResult.error != null -> "post_${postResult.error}"
                    !postResult.successful -> "post_http_${postResult.code}"
                    else -> "post_vazio"
                }
                dispatchTryNext(streamId, index, candidates, req, key, "$errorReason|$reason")
            }
        }
    }

    /**
     * Converts the other EpgListing type, taking the numeric timestamp first and the text field
     * second, and drops rows without a positive span.
     */
    private fun normalizeApiListing(input: com.pribenia.flix.EpgListing): EpgListing? {
        val startTs = firstTimestampSeconds(input.startTimestamp, input.start)
        val stopTs = firstTimestampSeconds(input.stopTimestamp, input.end)
        if (startTs <= 0L || stopTs <= startTs) return null
        return EpgListing(
            id = input.id,
            epgId = input.epgId,
            title = input.title,
            start = input.start,
            end = input.end,
            description = input.description,
            startTimestamp = startTs,
            stopTimestamp = stopTs,
            nowPlaying = input.nowPlaying ?: 0,
            hasArchive = input.hasArchive ?: 0
        )
    }

    /**
     * Finishes a key: frees its slot, caches the result if still current, answers every waiting
     * callback with the same snapshot, then drains the queue.
     */
    private fun completeRequest(key: RequestKey, snapshot: FetchSnapshot?) {
        val waiting = synchronized(lock) {
            // The slot is released only if the key was still registered, and the count never drops
            // below zero.
            if (inFlight.remove(key) != null) {
                activeRequests = (activeRequests - 1).coerceAtLeast(0)
            }
            // Results for an older generation still reach their callbacks but are not cached.
            if (key.generation == cacheGeneration) {
                // The entry keeps its own fetchedAt, so its freshness starts when it was built.
                snapshot?.entry?.let { entry -> cache[key.streamId] = CacheState(entry, entry.fetchedAt) }
                snapshot?.listings?.takeIf { it.isNotEmpty() }?.let { listings ->
                    val existing = guideCache[key.streamId]
                    // Não sobrescreve um guia completo já validado/fresco com short EPG parcial.
                    if (existing == null || !existing.isFull || !isFresh(existing.fetchedAt)) {
                        guideCache[key.streamId] = GuideCacheState(listings, System.currentTimeMillis(), isFull = false)
                    }
                }
                trimCachesLocked()
            }
            // The waiting list is removed under the lock and invoked outside it; null means every
            // candidate failed.
            pendingCallbacks.remove(key).orEmpty()
        }
        if (waiting.isNotEmpty()) postResult { waiting.forEach { it(snapshot) } }
        // Draining here lets queued requests use the freed slot.
        drainQueue()
    }

    /**
     * Returns null for a blank body or one with neither valid listings nor a buildable entry.
     */
    private fun parseSnapshot(body: String): FetchSnapshot? {
        if (body.isBlank()) return null
        val listings = parseShortEpgResponse(body).epgListings
            .orEmpty()
            .filter { it.stopTimestamp > it.startTimestamp }
            .sortedWith(EpgListingStartOrder())
        val entry = buildEntry(listings)
        if (listings.isEmpty() && entry == null) return null
        return FetchSnapshot(entry, listings)
    }

    /**
     * Accepts a JSON object or a bare array; any other text or a parse error yields an empty list
     * rather than an exception.
     */
    private fun parseShortEpgResponse(body: String): ShortEpgResponse {
        val text = body.trim()
        if (text.isBlank()) return ShortEpgResponse(emptyList())
        return runCatching {
            when {
                text.startsWith("{") -> {
                    val root = JSONObject(text)
                    val array = findListingsArray(root) ?: JSONArray()
                    ShortEpgResponse(parseListingsArray(array))
                }
                text.startsWith("[") -> ShortEpgResponse(parseListingsArray(JSONArray(text)))
                else -> ShortEpgResponse(emptyList())
            }
        }.getOrElse { ShortEpgResponse(emptyList()) }
    }

    /**
     * Looks through the known keys in order up to three levels deep; an object of objects such as
     * {"epg_listings":{"0":{...},"1":{...}}} becomes an array of two.
     */
    private fun findListingsArray(root: JSONObject, depth: Int = 0): JSONArray? {
        if (depth > 3) return null
        listOf("epg_listings", "epgListings", "listings", "data", "epg").forEach { key ->
            if (!root.has(key) || root.isNull(key)) return@forEach
            val value = root.opt(key)
            when (value) {
                is JSONArray -> return value
                is JSONObject -> {
                    findListingsArray(value, depth + 1)?.let { return it }
                    val converted = JSONArray()
                    val keys = value.keys()
                    while (keys.hasNext()) {
                        val k = keys.next().orEmpty()
                        val obj = value.opt(k)
                        if (obj is JSONObject) converted.put(obj)
                    }
                    if (converted.length() > 0) return converted
                }
            }
        }
        return null
    }

    /**
     * Rows without an object, a positive start or a stop after start are skipped.
     */
    private fun parseListingsArray(array: JSONArray): List<EpgListing> {
        val out = LinkedHashMap<String, EpgListing>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // Each time accepts the snake_case field, the camelCase one, then the plain text
            // field.
            val startTs = firstTimestampSeconds(obj.opt("start_timestamp"), obj.opt("startTimestamp"), obj.opt("start"))
            val stopTs = firstTimestampSeconds(obj.opt("stop_timestamp"), obj.opt("stopTimestamp"), obj.opt("end"))
            if (startTs <= 0L || stopTs <= startTs) continue

            val listing = EpgListing(
                id = optString(obj, "id", "listing_id"),
                epgId = optString(obj, "epg_id", "epgId"),
                title = optString(obj, "title", "name", "program"),
                start = optString(obj, "start", "start_time"),
                end = optString(obj, "end", "stop", "stop_time"),
                description = optString(obj, "description", "desc", "plot"),
                startTimestamp = startTs,
                stopTimestamp = stopTs,
                nowPlaying = firstInt(obj, "now_playing", "nowPlaying"),
                hasArchive = firstInt(obj, "has_archive", "hasArchive")
            )
            val key = "${listing.startTimestamp}|${listing.stopTimestamp}|${decodeTitle(listing.title).orEmpty()}"
            // A repeated start|stop|title key replaces the earlier value but keeps its original
            // position in the map.
            out[key] = listing
        }
        return out.values.toList()
    }

    /**
     * An entry rebuilt from a fresh guide wins, so now/next moves forward as time passes;
     * otherwise a fresh stored entry is used and a stale one evicted.
     */
    private fun getCachedEpgLocked(streamId: Int): EpgEntry? {
        rebuildEntryFromGuideLocked(streamId)?.let { return it }

        val state = cache[streamId] ?: return null
        if (!isFresh(state.fetchedAt)) {
            cache.remove(streamId)
            return null
        }
        return state.entry
    }

    /** Recalcula a entrada atual a partir do guia em cache e a guarda no cache de entradas. */
    private fun rebuildEntryFromGuideLocked(streamId: Int): EpgEntry? {
        val state = guideCache[streamId] ?: return null
        if (!isFresh(state.fetchedAt)) {
            guideCache.remove(streamId)
            return null
        }
        val entry = buildEntry(state.listings) ?: return null
        cache[streamId] = CacheState(entry, state.fetchedAt)
        return entry
    }

    private fun getCachedGuideLocked(streamId: Int): List<EpgListing>? {
        val state = guideCache[streamId] ?: return null
        if (!isFresh(state.fetchedAt)) {
            guideCache.remove(streamId)
            return null
        }
        return state.listings
    }

    /**
     * Also resets the scope, so the next scoped call sets it again without another wipe.
     */
    fun clearCache() {
        synchronized(lock) {
            cacheGeneration++
            queue.clear()
            queuedKeys.clear()
            inFlight.clear()
            pendingCallbacks.clear()
            cache.clear()
            guideCache.clear()
            activeRequests = 0
            cacheScope = ""
        }
    }

    /**
     * Evicts from the front of each access-ordered map until at most maxItems remain, dropping the
     * least recently used streams.
     */
    private fun trimCachesLocked(maxItems: Int = 240) {
        while (cache.size > maxItems) {
            val iterator = cache.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
        while (guideCache.size > maxItems) {
            val iterator = guideCache.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
    }

    private fun isFresh(fetchedAt: Long): Boolean {
        // A zero or negative timestamp always counts as stale.
        if (fetchedAt <= 0L) return false
        return System.currentTimeMillis() - fetchedAt <= CACHE_TTL_MS
    }

    /**
     * Returns the first value that parses to a positive number of seconds, else 0.
     */
    private fun firstTimestampSeconds(vararg values: Any?): Long {
        values.forEach { value -> parseTimestampSeconds(value).takeIf { it > 0L }?.let { return it } }
        return 0L
    }

    /**
     * Handles numbers, numeric strings and several date-time text patterns read in the device's
     * zone; anything unparseable gives 0.
     */
    private fun parseTimestampSeconds(value: Any?): Long {
        if (value == null) return 0L
        val raw = when (value) {
            is Number -> value.toLong()
            else -> value.toString().trim()
        }
        if (raw is Long) return normalizeEpochSeconds(raw)
        val text = raw as String
        if (text.isBlank()) return 0L
        text.toLongOrNull()?.let { return normalizeEpochSeconds(it) }
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm"
        )
        for (pattern in patterns) {
            runCatching {
                SimpleDateFormat(pattern, Locale.getDefault()).apply {
                    timeZone = TimeZone.getDefault()
                    // Lenient parsing also accepts out-of-range fields by rolling them over.
                    isLenient = true
                }.parse(text)?.time?.takeIf { it > 0L }?.let { return it / 1000L }
            }
        }
        return 0L
    }

    /**
     * Values above 9_999_999_999 are taken as milliseconds: 12_000_000_000 becomes 12_000_000
     * seconds.
     */
    private fun normalizeEpochSeconds(value: Long): Long = if (value > 9_999_999_999L) value / 1000L else value

    /**
     * Needs at least 8 characters of the Base64 alphabet with up to two trailing '='; unpadded
     * text passes and is padded in decodeTitle.
     */
    private fun looksLikeBase64(value: String): Boolean {
        if (value.length < 8) return false
        return Regex("^[A-Za-z0-9+/]*={0,2}$").matches(value)
    }

    /**
     * At least 80% of characters must be printable or common whitespace; a 10-character string
     * needs 8.
     */
    private fun isReadable(value: String): Boolean {
        if (value.isBlank()) return false
        val readable = value.count { c -> c == '\n' || c == '\r' || c == '\t' || (!Character.isISOControl(c) && c != '\uFFFD') }
        return readable >= value.length * 0.8f
    }

    /**
     * Returns the first key with a non-blank value, so "title" wins over "name" and "program".
     */
    private fun optString(obj: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.optString(key).trim()
                if (value.isNotBlank()) return value
                val fallback = obj.opt(key)?.toString()?.trim()
                if (!fallback.isNullOrBlank()) return fallback
            }
        }
        return null
    }

    /**
     * Numbers are truncated to Int; a non-numeric string moves on to the next key; the default is
     * 0.
     */
    private fun firstInt(obj: JSONObject, vararg keys: String): Int {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.opt(key)
                when (value) {
                    is Number -> return value.toInt()
                    is String -> value.trim().toIntOrNull()?.let { return it }
                }
            }
        }
        return 0
    }

    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000L

    private fun postResult(action: () -> Unit) {
        // Runs inline when already on the main thread, otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
