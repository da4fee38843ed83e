/*
 * Resolves program guide data for a live channel name: what is airing now, what comes next, and a
 * window of nearby programs. Names are reduced to canonical keys and alias lists, then programs
 * are looked up first in the local EPG cache, then in the IPTVRepo database, and last over HTTP,
 * where the JSON is parsed leniently. Built states are kept in one shared, lock-guarded,
 * least-recently-used map of at most 180 entries, with a shorter lifetime for empty results.
 * getChannelState works from a single name, while getBestChannelState merges programs across many
 * candidate names and backs getCurrentOrUpcomingProgram and resolveDisplayState.
 */
package com.pribenia.flix

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object LiveEpgManager {

    /**
     * One program's title and time range, compared directly against System.currentTimeMillis.
     */
    data class ProgramState(
        val title: String,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * The defaults give the empty state returned for blank names or when no programs are found;
     * programs holds at most DISPLAY_WINDOW_ITEMS sorted items.
     */
    data class ChannelState(
        val programs: List<EPGItem> = emptyList(),
        val now: ProgramState? = null,
        val next: ProgramState? = null,
        val fetchedAt: Long = 0L
    )

    /**
     * Keeps its own timestamp: getChannelState stores the time taken before loading, while
     * getBestChannelState stores the time taken after loading.
     */
    private data class CacheEntry(
        val state: ChannelState,
        val fetchedAt: Long
    )

    /**
     * States with programs stay cached for two minutes; empty states expire after 45 seconds, so
     * failed lookups are retried sooner.
     */
    private const val TTL_MS = 120_000L
    private const val EMPTY_TTL_MS = 45_000L
    private const val DISPLAY_WINDOW_ITEMS = 48

    /**
     * The third constructor argument turns on access order, so every get moves an entry to the end
     * and removeEldestEntry evicts the least recently used one once size exceeds 180. Because even
     * reads reorder the map, every access, including lookups, happens inside synchronized(memory).
     */
    private val memory = object : LinkedHashMap<String, CacheEntry>(180, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?): Boolean {
            return size > 180
        }
    }

    /**
     * Strips quality tags, accents, punctuation and case, joins or splits known brand spellings,
     * and drops regional qualifier words. For example, "RecordTV Interior" becomes "recordtv
     * interior", then "record tv interior", then "record tv".
     */
    fun canonicalChannelName(name: String): String {
        var n = normalizeText(cleanQuality(name))
        n = n.replace("recordtv", "record tv")
        n = n.replace("redetv", "rede tv")
        n = n.replace("tvglobo", "tv globo")
        // This rule runs in the opposite direction from the ones above: the split spelling is
        // joined, so "spor tv" and "sportv" end up with the same key.
        n = n.replace("spor tv", "sportv")
        n = n.replace("\\bafilhada\\b".toRegex(), " ")
        n = n.replace("\\bafiliada\\b".toRegex(), " ")
        n = n.replace("\\binterior\\b".toRegex(), " ")
        n = n.replace("\\bregional\\b".toRegex(), " ")
        n = n.replace("\\blocal\\b".toRegex(), " ")
        // Removing the words above leaves double spaces, which are collapsed here.
        n = n.replace("\\s+".toRegex(), " ").trim()
        return n
    }

    /**
     * Returns ordered, deduplicated lookup variants: the raw trimmed name, the canonical form,
     * then forms with "tv" removed or brand spellings swapped. A replacement that matches nothing
     * yields the canonical form again, and the LinkedHashSet drops it. A blank canonical form
     * gives an empty list even when the raw name is not blank. The order matters, because the
     * single-name loaders stop at the first alias that returns programs.
     */
    fun aliases(channelName: String): List<String> {
        val canon = canonicalChannelName(channelName)
        if (canon.isBlank()) return emptyList()
        val out = LinkedHashSet<String>()
        fun add(v: String) {
            val clean = v.trim()
            if (clean.isNotBlank()) out.add(clean)
        }
        add(channelName.trim())
        add(canon)
        // These three drop "tv" in different positions, for example "tv globo" gives "globo" and
        // "record tv" gives "record".
        add(canon.replace(" tv ", " "))
        add(canon.replace("tv ", ""))
        add(canon.replace(" tv", ""))
        add(canon.replace("record tv", "recordtv"))
        add(canon.replace("rede tv", "redetv"))
        add(canon.replace("tv globo", "globo"))
        add(canon.replace("sportv", "spor tv"))
        add(canon.replace("sbt hd", "sbt"))
        add(canon.replace("globo hd", "globo"))
        add(canon.replace("band hd", "band"))
        return out.toList()
    }

    /**
     * Single-name lookup keyed by the canonical name. A cached entry is reused only while it is
     * within its TTL and stateStillUseful still accepts it; otherwise the state is rebuilt and
     * overwrites the entry.
     */
    fun getChannelState(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String
    ): ChannelState {
        val key = canonicalChannelName(channelName)
        if (key.isBlank()) return ChannelState(fetchedAt = System.currentTimeMillis())

        val now = System.currentTimeMillis()
        synchronized(memory) {
            val cached = memory[key]
            // An empty cached state gets the 45-second lifetime. For example, a miss cached at
            // time t is rebuilt after t+45s rather than t+120s.
            val ttl = if (cached?.state?.programs?.isEmpty() == true) EMPTY_TTL_MS else TTL_MS
            if (cached != null && now - cached.fetchedAt <= ttl && stateStillUseful(cached.state, now)) {
                return cached.state
            }
        }

        // Loading runs outside the lock, so slow database or network work does not block other
        // cache users. Two callers with the same key may both load, and the last write wins.
        val state = buildState(
            context = context,
            repo = repo,
            client = client,
            channelName = channelName,
            now = now
        )

        synchronized(memory) {
            // The stamp is the time taken before loading, so the time spent loading counts against
            // the TTL.
            memory[key] = CacheEntry(state, now)
        }
        return state
    }

    /**
     * Usa o nome atual, aliases e todas as opcoes do mesmo canal, priorizando cache local e banco local antes da API.
     * Retorna o melhor estado entre os candidatos: primeiro o programa atual, depois o proximo programa util.
     */
    fun getBestChannelState(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String,
        extraAliases: List<String> = emptyList()
    ): ChannelState {
        // Multi-source lookup that merges results from every candidate name and escalates from
        // cache to database to API only while the result is still not useful.
        val initialCandidates = buildQueryCandidates(channelName, extraAliases)
        if (initialCandidates.isEmpty()) return ChannelState(fetchedAt = System.currentTimeMillis())

        val now = System.currentTimeMillis()
        // Cache keys come from normalizeText on each raw name, not from the canonical form, so
        // "Globo HD" is keyed as "globo hd" here but as "globo" in getChannelState. The canonical
        // form is used only when every normalized name is blank.
        val keys = (listOf(channelName) + extraAliases)
            .map { normalizeText(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .ifEmpty { listOfNotNull(canonicalChannelName(channelName).takeIf { it.isNotBlank() }) }

        synchronized(memory) {
            for (key in keys) {
                val cached = memory[key] ?: continue
                val ttl = if (cached.state.programs.isEmpty()) EMPTY_TTL_MS else TTL_MS
                if (now - cached.fetchedAt <= ttl && stateStillUseful(cached.state, now)) return cached.state
            }
        }

        // Programs gathered in every stage accumulate here, keyed by title and range, so the same
        // program from several sources or candidates is kept once. Each call rebuilds the state
        // from everything collected so far.
        val all = LinkedHashMap<String, EPGItem>()
        fun mergeAndBuild(items: List<EPGItem>): ChannelState {
            for (p in items) {
                if (p.startTime <= 0L || p.endTime <= p.startTime) continue
                all["${p.title}|${p.startTime}|${p.endTime}"] = p
            }
            return buildStateFromPrograms(all.values.sortedWith(EpgStartTimeComparator()), now)
        }

        // Each later source is tried only while there is no current program and no next program
        // starting within 30 minutes.
        var state = mergeAndBuild(loadFromRepoCacheCandidates(context, initialCandidates))
        if (!hasCurrentOrUsefulUpcoming(state, now)) {
            state = mergeAndBuild(loadFromDbCandidates(repo, initialCandidates))
        }
        if (!hasCurrentOrUsefulUpcoming(state, now)) {
            state = mergeAndBuild(loadFromApiCandidates(client, initialCandidates))
        }

        // The result is stored under every key so that a later call with any of these names hits
        // the cache.
        val finalState = state.copy(fetchedAt = System.currentTimeMillis())
        synchronized(memory) {
            val stamp = finalState.fetchedAt
            for (key in keys) memory[key] = CacheEntry(finalState, stamp)
        }
        return finalState
    }

    /**
     * Returns the current program if there is one; otherwise returns the next program only if it
     * starts within upcomingWindowMs. With the default of 10 minutes, a program starting 8 minutes
     * from now is returned and one starting 15 minutes from now gives null.
     */
    fun getCurrentOrUpcomingProgram(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String,
        extraAliases: List<String> = emptyList(),
        upcomingWindowMs: Long = 10 * 60_000L
    ): ProgramState? {
        val state = getBestChannelState(context, repo, client, channelName, extraAliases)
        state.now?.let { return it }

        val now = System.currentTimeMillis()
        return state.next
            ?.takeIf { it.startTime > now && it.startTime - now <= upcomingWindowMs }
    }

    /**
     * Candidatos para consulta EPG.
     * Já mais amplo do que "limpar qualidade", porque playlists misturam prefixos, sufixos e nomes alternativos.
     */
    fun buildQueryCandidates(channelName: String, extraAliases: List<String> = emptyList()): List<String> {
        val out = LinkedHashSet<String>()
        fun add(v: String?) {
            val clean = v?.trim().orEmpty()
            if (clean.isBlank()) return
            out.add(clean)

            val noQuality = cleanQuality(clean)
            if (noQuality.isNotBlank()) out.add(noQuality)

            val canonical = canonicalChannelName(clean)
            if (canonical.isNotBlank()) out.add(canonical)

            aliases(clean).forEach { alias ->
                val trimmed = alias.trim()
                if (trimmed.isNotBlank()) out.add(trimmed)
            }
        }
        fun addCandidates(v: String?) {
            val raw = v?.trim().orEmpty()
            if (raw.isBlank()) return
            add(raw)

            // Removes a leading country tag and its separator, for example "BR: Globo" becomes
            // "Globo" and "[PT] | SIC" becomes "SIC".
            val withoutCountry = raw
                .replace(Regex("^\\s*(?:\\[[^\\]]+\\]|BR|BRA|BRASIL)\\s*[:|\\-]\\s*", RegexOption.IGNORE_CASE), "")
                .trim()
            if (withoutCountry != raw) add(withoutCountry)

            // Runs on the form without the country tag, so "BR: 101 - Globo" becomes "101 - Globo"
            // and then "Globo".
            val withoutEpgCode = withoutCountry
                .replace(Regex("^\\s*\\d{1,4}\\s*[-:]\\s*"), "")
                .trim()
            if (withoutEpgCode != withoutCountry) add(withoutEpgCode)

            // Splits the raw name, not the stripped one, and drops pieces shorter than two
            // characters; "Globo | Globo SP" gives "Globo" and "Globo SP".
            val splitParts = raw.split('|', '/', '\\')
                .map { it.trim() }
                .filter { it.length >= 2 }
            splitParts.forEach { add(it) }

            // Removes a trailing alternate marker such as "(ALT)", "[BACKUP]" or "(OP 2)", so "SBT
            // (OP2)" becomes "SBT".
            raw.replace(Regex("\\s*[\\[(](?:ALT|BACKUP|OPC?\\s*\\d+|OP\\s*\\d+)[\\])]\\s*$", RegexOption.IGNORE_CASE), "")
                .trim()
                .takeIf { it != raw }
                ?.let { add(it) }
        }

        addCandidates(channelName)
        extraAliases.forEach { addCandidates(it) }
        return out.take(24)
    }

    /**
     * Estado para exibição, com programa atual preferencialmente e próximo programa como fallback curto.
     */
    fun resolveDisplayState(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String,
        extraAliases: List<String> = emptyList(),
        upcomingWindowMs: Long = 10 * 60_000L
    ): ChannelState {
        // Like getCurrentOrUpcomingProgram, but returns the whole state. A next program starting
        // within the window is copied into now, so the display shows it as current; next and
        // programs are left as they are.
        val state = getBestChannelState(context, repo, client, channelName, extraAliases)
        if (state.now != null) return state

        val now = System.currentTimeMillis()
        val next = state.next?.takeIf { it.startTime > now && it.startTime - now <= upcomingWindowMs }
        return if (next == null) state else state.copy(now = next)
    }

    /**
     * The 30-minute window is wider than the 10-minute default used for display, so a program
     * starting 20 minutes from now ends the escalation even though display callers do not show it
     * by default.
     */
    private fun hasCurrentOrUsefulUpcoming(state: ChannelState, now: Long): Boolean {
        if (state.now != null) return true
        val next = state.next ?: return false
        return next.startTime > now && next.startTime - now <= 30 * 60_000L
    }

    /**
     * One batch query with all candidates; a failure becomes an empty list, null titles become "",
     * and the description is left empty.
     */
    private fun loadFromRepoCacheCandidates(context: Context, candidates: List<String>): List<EPGItem> {
        val cacheRepo = EPGCacheRepo(context)
        val local = try { cacheRepo.getProgramsForChannels(candidates) } catch (_: Exception) { emptyList() }
        return local
            .map { EPGItem(it.title ?: "", it.startTime, it.endTime, "") }
            .filter(ValidEpgItemFilter)
    }

    private fun loadFromDbCandidates(repo: IPTVRepo, candidates: List<String>): List<EPGItem> {
        return try {
            repo.listEPGByChannels(candidates)
        } catch (_: Exception) {
            emptyList()
        }.filter(ValidEpgItemFilter)
    }

    /**
     * Sends one API lookup per distinct canonical name and returns the first non-empty result.
     * After 8 distinct names have been queried without success it stops. Each lookup may itself
     * try several aliases.
     */
    private fun loadFromApiCandidates(client: OkHttpClient, candidates: List<String>): List<EPGItem> {
        val queried = LinkedHashSet<String>()
        for (candidate in candidates) {
            val clean = candidate.trim()
            if (clean.isBlank()) continue
            val canonical = canonicalChannelName(clean)
            if (canonical.isBlank() || !queried.add(canonical)) continue

            val list = loadFromApi(client, clean)
            if (list.isNotEmpty()) return list
            if (queried.size >= 8) break
        }
        return emptyList()
    }

    /**
     * Unlike getBestChannelState, the first source that returns anything is used on its own and
     * nothing is merged; the list is sorted before filtering.
     */
    private fun buildState(
        context: Context,
        repo: IPTVRepo,
        client: OkHttpClient,
        channelName: String,
        now: Long
    ): ChannelState {
        val programs = loadFromRepoCache(context, channelName)
            .ifEmpty { loadFromDb(repo, channelName) }
            .ifEmpty { loadFromApi(client, channelName) }
            .sortedWith(EpgStartTimeComparator())
            .filter(ValidEpgItemFilter)

        return buildStateFromPrograms(programs, now)
    }

    /**
     * Expects allPrograms to be sorted by start time. The current program is the first whose range
     * holds now, with the start included and the end excluded. The next program is the first one
     * starting at or after the current one ends, or, if there is no current program or no such
     * follower, the first one starting after now. The window starts six items before the current
     * program, or six before the item just ahead of next. For example, a current program at index
     * 20 gives the window from index 14 through 61.
     */
    private fun buildStateFromPrograms(allPrograms: List<EPGItem>, now: Long): ChannelState {
        if (allPrograms.isEmpty()) {
            return ChannelState(fetchedAt = now)
        }

        val nowItem = allPrograms.firstOrNull { now in it.startTime until it.endTime }
        val nextItem = nowItem?.let { current -> allPrograms.firstOrNull { it.startTime >= current.endTime && it.endTime > it.startTime } }
            ?: allPrograms.firstOrNull { it.startTime > now && it.endTime > it.startTime }

        val anchorIndex = when {
            nowItem != null -> allPrograms.indexOf(nowItem).coerceAtLeast(0)
            nextItem != null -> (allPrograms.indexOf(nextItem) - 1).coerceAtLeast(0)
            else -> 0
        }.let { (it - 6).coerceAtLeast(0) }

        val endIndex = (anchorIndex + DISPLAY_WINDOW_ITEMS).coerceAtMost(allPrograms.size)
        val displayPrograms = allPrograms.subList(anchorIndex, endIndex)

        return ChannelState(
            programs = displayPrograms,
            now = nowItem?.let { ProgramState(it.title, it.startTime, it.endTime) },
            next = nextItem?.let { ProgramState(it.title, it.startTime, it.endTime) },
            fetchedAt = now
        )
    }

    /**
     * Tries aliases in order and returns the first non-empty cache result; an exception for one
     * alias just moves on to the next.
     */
    private fun loadFromRepoCache(context: Context, channelName: String): List<EPGItem> {
        val cacheRepo = EPGCacheRepo(context)
        val aliases = aliases(channelName)
        for (alias in aliases) {
            val local = try { cacheRepo.getProgramsForChannel(alias) } catch (_: Exception) { emptyList() }
            if (local.isNotEmpty()) {
                return local
                    .map { EPGItem(it.title ?: "", it.startTime, it.endTime, "") }
                    .filter(ValidEpgItemFilter)
            }
        }
        return emptyList()
    }

    /**
     * Same alias walk as the cache lookup, against the database.
     */
    private fun loadFromDb(repo: IPTVRepo, channelName: String): List<EPGItem> {
        for (alias in aliases(channelName)) {
            val programs = try { repo.listEPGByChannel(alias) } catch (_: Exception) { emptyList() }
            if (programs.isNotEmpty()) return programs.filter(ValidEpgItemFilter)
        }
        return emptyList()
    }

    /**
     * For each alias, sends a blocking GET that asks for JSON. A non-success status, a blank body
     * or an empty parse moves on to the next alias, and any exception skips that alias. The return
     * inside use leaves the loop and still closes the response.
     */
    private fun loadFromApi(client: OkHttpClient, channelName: String): List<EPGItem> {
        for (alias in aliases(channelName)) {
            try {
                val url = EpgUrlResolver.buildChannelUrl(alias)
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .get()
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body?.string().orEmpty()
                    if (body.isBlank()) return@use
                    val parsed = parsePayload(body).ifEmpty { null }
                    if (parsed != null) return parsed
                }
            } catch (_: Exception) {
                continue
            }
        }
        return emptyList()
    }

    /**
     * Accepts either a top-level array or an object that holds the array under one of several
     * keys; any other shape, or JSON that fails to parse, gives an empty list.
     */
    private fun parsePayload(raw: String): List<EPGItem> {
        val body = raw.trim()
        if (body.isBlank()) return emptyList()
        return try {
            when {
                body.startsWith("[") -> parseArray(JSONArray(body))
                body.startsWith("{") -> {
                    val obj = JSONObject(body)
                    // optJSONArray returns null when a key is missing or is not an array, so the
                    // first key that holds an array wins; with none, an empty array is parsed.
                    val arr = obj.optJSONArray("items")
                        ?: obj.optJSONArray("data")
                        ?: obj.optJSONArray("results")
                        ?: obj.optJSONArray("programs")
                        ?: obj.optJSONArray("epg")
                        ?: obj.optJSONArray("list")
                        ?: JSONArray()
                    parseArray(arr)
                }
                else -> emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Reads each object with fallback field names, skips items without a title or with an invalid
     * range, and returns them sorted by start time.
     */
    private fun parseArray(arr: JSONArray): List<EPGItem> {
        val out = ArrayList<EPGItem>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // The nested fallbacks apply only when the earlier key is missing, so an empty "title"
            // is not replaced by "name".
            val title = obj.optString("title", obj.optString("name", obj.optString("program_title", ""))).trim()
            val startTime = parseTimeValue(obj.opt("startTime") ?: obj.opt("start") ?: obj.opt("start_time") ?: obj.opt("from") ?: obj.opt("begin"))
            val endTime = parseTimeValue(obj.opt("endTime") ?: obj.opt("end") ?: obj.opt("end_time") ?: obj.opt("to") ?: obj.opt("stop"))
            val desc = obj.optString("description", obj.optString("desc", obj.optString("plot", "")))
            if (title.isBlank() || startTime <= 0L || endTime <= startTime) continue
            out.add(EPGItem(title, startTime, endTime, desc))
        }
        return out.sortedWith(EpgStartTimeComparator())
    }

    /**
     * Numbers and numeric strings between 1 and 10^10 are taken as seconds and scaled, so
     * 1700000000 becomes 1700000000000 while 1700000000000 stays as it is. Other strings are tried
     * against date patterns in the default time zone. Anything unreadable gives 0, which callers
     * reject.
     */
    private fun parseTimeValue(value: Any?): Long {
        val raw = when (value) {
            null -> return 0L
            is Number -> value.toLong()
            is String -> value.trim()
            else -> value.toString().trim()
        }

        // raw is either a Long, from a number with any fraction truncated, or a trimmed String.
        if (raw is Long) {
            return if (raw in 1L until 10_000_000_000L) raw * 1000L else raw
        }

        val text = raw as String
        if (text.isBlank()) return 0L
        text.toLongOrNull()?.let {
            return if (it in 1L until 10_000_000_000L) it * 1000L else it
        }

        // Patterns with an offset come before the one without, so an offset in the text is honored
        // instead of being read as local time.
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm"
        )
        for (pattern in patterns) {
            try {
                // A new formatter for each attempt, since SimpleDateFormat is not thread-safe and
                // this can run on several threads.
                val fmt = SimpleDateFormat(pattern, Locale.getDefault()).apply {
                    timeZone = TimeZone.getDefault()
                    isLenient = true
                }
                val parsed = fmt.parse(text)
                val ms = parsed?.time ?: 0L
                if (ms > 0L) return ms
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    /**
     * A state with no current program always counts as useful; otherwise it counts until 30
     * seconds after that program ends, so a program ending at 12:00:00 is rejected from 12:00:30.
     */
    private fun stateStillUseful(state: ChannelState, now: Long): Boolean {
        val currentEnd = state.now?.endTime ?: return true
        return now < currentEnd + 30_000L
    }

    /**
     * Decomposes accents and removes them, lowercases, and turns everything outside a-z, 0-9 and
     * space into spaces, so "São Paulo!" becomes "sao paulo".
     */
    private fun normalizeText(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
            .lowercase(Locale.getDefault())
        return normalized
            .replace("[^a-z0-9 ]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    /**
     * Removes bracketed and parenthesized parts and whole-word tags for resolution, codec, audio,
     * language, live and broadcast scope, keeping the case of what remains. For example, "Globo HD
     * (SP) [H265]" becomes "Globo".
     */
    private fun cleanQuality(name: String): String {
        if (name.isBlank()) return ""
        var clean = Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")

        clean = clean.replace("\\[[^\\]]+\\]".toRegex(), " ")
        clean = clean.replace("\\(([^)]+)\\)".toRegex(), " ")
        clean = clean.replace("(?i)\\b(fhd|full\\s*hd|fullhd|uhd|4k|8k|2k|hd|sd)\\b".toRegex(), " ")
        clean = clean.replace("(?i)\\b(1080p|1080|720p|720|480p|480|240p|240)\\b".toRegex(), " ")
        clean = clean.replace("(?i)\\b(h\\.\\s?265|h265|hevc|x265|av1|h\\.\\s?264|h264|x264)\\b".toRegex(), " ")
        clean = clean.replace("(?i)\\b(aac|ac3|eac3|ddp|dd|dolby|dts|atmos)\\b".toRegex(), " ")
        clean = clean.replace("(?i)\\b(legendado|dublado|dual\\s*audio|dual|audio\\s*pt|audio\\s*br|pt\\-br|ptbr|br)\\b".toRegex(), " ")
        clean = clean.replace("(?i)\\b(online|ao\\s*vivo|live)\\b".toRegex(), " ")
        clean = clean.replace("(?i)\\b(tv aberta|aberta|nacional)\\b".toRegex(), " ")
        clean = clean.replace("\\s+".toRegex(), " ").trim()
        return clean
    }

    /**
     * Formats the time as 24-hour HH:mm in the default time zone, or returns "" if formatting
     * fails.
     */
    fun formatHour(timeMs: Long): String {
        return try {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeMs))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Cuts the text to maxChars characters and trims trailing whitespace; no marker is added.
     */
    fun ellipsize(text: String, maxChars: Int): String {
        val clean = text.trim()
        if (clean.length <= maxChars) return clean
        return clean.substring(0, maxChars).trimEnd()
    }

    /**
     * Returns progress in thousandths, from 0 to 1000. A 60-minute program 15 minutes in gives
     * 250; before the start it gives 0, after the end 1000, and a null or empty range gives 0.
     */
    fun progress(nowState: ProgramState?, nowMs: Long = System.currentTimeMillis()): Int {
        if (nowState == null || nowState.endTime <= nowState.startTime) return 0
        val duration = (nowState.endTime - nowState.startTime).coerceAtLeast(1L)
        val elapsed = (nowMs - nowState.startTime).coerceIn(0L, duration)
        return ((elapsed * 1000L) / duration).toInt().coerceIn(0, 1000)
    }
}
