/*
 * Builds and caches the football home-card feed: refreshHomeCardsIfDue returns a non-stale cached
 * copy unless forced, and otherwise fetches the live, today and tomorrow routes and merges their
 * games into one deduplicated {"jogos": [...]} document. A successful fetch is saved through the
 * repo, stamped in shared preferences and followed by a reschedule of the hourly alarm, while an
 * empty result falls back to the stale cache. Its preference file is the one
 * FootballCardsCacheScheduler uses.
 */
package com.pribenia.flix

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object FootballCardsCacheSync {
    private const val PREFS = "football_cards_refresh"
    private const val KEY_LAST_ATTEMPT = "last_attempt_at"
    private const val KEY_LAST_SUCCESS = "last_success_at"

    fun getCachedHomeCards(repo: IPTVRepo, allowStale: Boolean = true): String? {
        return runCatching { repo.getFootballHomeCardsCache(allowStale) }.getOrNull()
    }

    fun refreshHomeCardsIfDue(context: Context, repo: IPTVRepo, force: Boolean = false): String? {
        if (!force) getCachedHomeCards(repo, allowStale = false)?.let { return it }

        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The attempt time is written before any network call, so it is recorded even when every
        // fetch fails.
        prefs.edit().putLong(KEY_LAST_ATTEMPT, System.currentTimeMillis()).apply()

        // Any exception from the fetch, including a body that does not parse as JSON, yields an
        // empty string and so takes the stale-cache branch.
        val fresh = runCatching { fetchHomeCardsJson(appContext) }.getOrDefault("")
        return if (fresh.isNotBlank()) {
            runCatching { repo.saveFootballHomeCardsCache(fresh) }
            prefs.edit().putLong(KEY_LAST_SUCCESS, System.currentTimeMillis()).apply()
            // Rescheduling here sets the next alarm one hour after this success rather than one
            // hour after the previous trigger.
            runCatching { FootballCardsCacheScheduler.scheduleNext(appContext) }
            fresh
        } else {
            getCachedHomeCards(repo, allowStale = true)
        }
    }

    fun lastRefreshSuccessAt(context: Context): Long {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SUCCESS, 0L)
    }

    private fun fetchHomeCardsJson(context: Context): String {
        val output = JSONArray()
        val seen = HashSet<String>()
        val client = AppHttpClientFactory.newBuilder(context)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        // Order matters for deduplication: the live route is appended first, so a game also listed
        // for today keeps the copy from the live route.
        appendPayload(output, seen, fetchBody(client, context, FutApiRoutes.aoVivo(context)), "ao_vivo", preferLiveBucket = true)
        appendPayload(output, seen, fetchBody(client, context, FutApiRoutes.jogosHoje(context)), "hoje")
        appendPayload(output, seen, fetchBody(client, context, FutApiRoutes.jogosAmanha(context)), "amanha")
        // The general games route is queried only when the three dated routes together added
        // nothing.
        if (output.length() == 0) {
            appendPayload(output, seen, fetchBody(client, context, FutApiRoutes.jogos(context)), "jogos")
        }

        return if (output.length() > 0) JSONObject().put("jogos", output).toString() else ""
    }

    private fun fetchBody(client: OkHttpClient, context: Context, endpoint: String): String {
        return runCatching {
            val request = FutApiRoutes.request(context, endpoint)
            // A non-2xx status or a missing body is treated like an empty payload.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string().orEmpty() else ""
            }
        }.getOrDefault("")
    }

    private fun appendPayload(
        output: JSONArray,
        seen: MutableSet<String>,
        raw: String,
        routeLabel: String,
        preferLiveBucket: Boolean = false,
    ): Int {
        val before = output.length()
        val value = raw.trim()
        if (value.isBlank()) return 0

        // A top-level array is taken as the game list itself and tagged with the route's label.
        if (value.startsWith("[")) {
            appendArray(output, seen, JSONArray(value), routeLabel)
            return output.length() - before
        }

        val root = JSONObject(value)
        // For the live route, nested hoje and amanha objects are ignored, and both the ao_vivo
        // array and the first present of jogos, data, items or partidas are tagged ao_vivo.
        if (preferLiveBucket) {
            root.optJSONArray("ao_vivo")?.let { appendArray(output, seen, it, "ao_vivo") }
            val fallback = root.optJSONArray("jogos")
                ?: root.optJSONArray("data")
                ?: root.optJSONArray("items")
                ?: root.optJSONArray("partidas")
            fallback?.let { appendArray(output, seen, it, "ao_vivo") }
            return output.length() - before
        }

        root.optJSONObject("hoje")?.optJSONArray("jogos")?.let {
            appendArray(output, seen, it, "hoje")
        }
        root.optJSONObject("amanha")?.optJSONArray("jogos")?.let {
            appendArray(output, seen, it, "amanha")
        }
        root.optJSONArray("ao_vivo")?.let { appendArray(output, seen, it, "ao_vivo") }

        val direct = root.optJSONArray("jogos")
            ?: root.optJSONArray("data")
            ?: root.optJSONArray("items")
            ?: root.optJSONArray("partidas")
        direct?.let { appendArray(output, seen, it, routeLabel) }

        return output.length() - before
    }

    private fun appendArray(
        output: JSONArray,
        seen: MutableSet<String>,
        array: JSONArray,
        defaultOrigin: String,
    ): Int {
        val before = output.length()
        for (index in 0 until array.length()) {
            val source = array.optJSONObject(index) ?: continue
            // Copying through toString leaves the source array's objects unchanged when
            // rota_origem is added.
            val normalized = JSONObject(source.toString())
            if (normalized.optString("rota_origem").isBlank()) {
                normalized.put("rota_origem", defaultOrigin)
            }

            // Dedup key: league, date, time and both teams, normalized
            val key = listOf(
                normalized.optString("liga").ifBlank { normalized.optString("competicao") },
                normalized.optString("data").ifBlank { normalized.optString("data_jogo") },
                normalized.optString("hora").ifBlank { normalized.optString("horario") },
                normalized.optString("time_casa").ifBlank { normalized.optString("time1") },
                normalized.optString("time_fora").ifBlank { normalized.optString("time2") },
            ).joinToString("#") { it.trim().lowercase() }

            // Example: liga " Série A ", hora "16:00", time1 "Flamengo", time2 "Vasco" and no date
            // give "série a##16:00#flamengo#vasco"; an entry with all five fields blank gives
            // "####" and is dropped, and a repeated key keeps only the first copy.
            if (key.replace("#", "").isBlank() || !seen.add(key)) continue
            output.put(normalized)
        }
        return output.length() - before
    }
}
