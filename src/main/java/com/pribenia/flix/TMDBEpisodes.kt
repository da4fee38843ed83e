/*
 * Looks up a TV series on TMDB by name, then fetches one of its seasons. It hands the caller a map
 * from episode code to still image URL and overview. All the work runs on a new background thread,
 * and the callback is invoked on that thread. The callback gets an empty map when no series
 * matches or when any step throws.
 */
package com.pribenia.flix

import java.net.URLEncoder
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object TMDBEpisodes {

    val API_KEY: String
        get() = AppGeneralConfig.tmdbApiKey()

    data class EpisodeTMDB(
        val image: String?,
        val overview: String?
    )

    private val client = OkHttpClient()

    fun fetchEpisodes(
        serieName: String,
        season: Int,
        callback: (Map<String, EpisodeTMDB>) -> Unit
    ) {
        thread {
            try {
                val encoded = URLEncoder.encode(serieName, "UTF-8")

                val searchUrl =
                    "https://api.themoviedb.org/3/search/tv?" +
                            "api_key=$API_KEY&language=${AppLanguageManager.tmdbLanguage()}&query=$encoded"

                val searchResp = client.newCall(Request.Builder().url(searchUrl).build()).execute()
                val searchJson = JSONObject(searchResp.body!!.string())
                val results = searchJson.getJSONArray("results")

                // With no match the callback gets an empty map and the thread ends; otherwise the
                // first result's id is used.
                if (results.length() == 0) return@thread callback(emptyMap())

                val serieId = results.getJSONObject(0).getInt("id")

                // ---------- TEMPORADA ----------
                val seasonUrl =
                    "https://api.themoviedb.org/3/tv/$serieId/season/$season?" +
                            "api_key=$API_KEY&language=${AppLanguageManager.tmdbLanguage()}"

                val seasonResp = client.newCall(Request.Builder().url(seasonUrl).build()).execute()
                val seasonJson = JSONObject(seasonResp.body!!.string())

                val eps = seasonJson.getJSONArray("episodes")

                val map = HashMap<String, EpisodeTMDB>()

                for (i in 0 until eps.length()) {
                    val ep = eps.getJSONObject(i)

                    val epNum = ep.getInt("episode_number")
                    val still = ep.optString("still_path", "")
                    val desc = ep.optString("overview", "")

                    // A blank or missing still_path gives a null image; otherwise the path is
                    // appended to the w500 image base.
                    val imgUrl = if (still.isNotBlank()) {
                        "https://image.tmdb.org/t/p/w500$still"
                    } else null

                    // The key pads the episode number to two digits: 3 becomes E03, 12 stays E12,
                    // and 105 gives E105. A repeated number overwrites the earlier entry.
                    val code = "E${epNum.toString().padStart(2, '0')}"

                    map[code] = EpisodeTMDB(
                        image = imgUrl,
                        overview = desc
                    )
                }

                callback(map)

            } catch (e: Exception) {
                callback(emptyMap())
            }
        }
    }
}
