/*
 * Fetches the TOP10 list from the endpoint on a background thread and passes the caller a list of
 * TMDBMovie, invoking the callback on that thread.
 */
package com.pribenia.flix

import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import org.json.JSONObject

object TMDBTrending {

    private val BASE_URL = VxEndpointRuntime.PANEL_BASE
    private val client = OkHttpClient()

    fun loadTrendingMovies(cb: (List<TMDBMovie>) -> Unit) {

        thread {
            try {
                val req = okhttp3.Request.Builder()
                    .url(VxEndpointRuntime.Api.TOP10)
                    .build()

                val resp = client.newCall(req).execute()
                // A missing body becomes an empty string, which JSONObject rejects, so the catch
                // passes an empty list.
                val json = JSONObject(resp.body?.string() ?: "")

                // Only an explicit enabled of 0 turns the list off; a missing key counts as
                // enabled.
                if (json.optInt("enabled", 1) == 0) {
                    cb(emptyList())
                    return@thread
                }

                val arr = json.getJSONArray("results")
                val list = mutableListOf<TMDBMovie>()

                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    list.add(
                        TMDBMovie(
                            title = o.optString("title"),
                            logo = o.optString("logo"),
                            url = o.optString("url")
                        )
                    )
                }

                cb(list)

            } catch (e: Exception) {
                cb(emptyList())
            }
        }
    }
}
