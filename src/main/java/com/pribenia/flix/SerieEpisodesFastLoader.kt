/*
 * Reads a series' episodes from a cached JSON file under filesDir/iptv_cache/series_eps and
 * returns them sorted by season, then episode. A missing folder or file, or any read or parse
 * error, gives an empty list.
 */
package com.pribenia.flix

import android.content.Context
import java.io.File
import org.json.JSONArray

object SerieEpisodesFastLoader {
    fun getEpisodes(context: Context, serieNorm: String): List<EpisodeItem> {
        return try {
            val dir = File(context.filesDir, "iptv_cache/series_eps")
            if (!dir.exists()) return emptyList()

            // The file name is serieNorm's hashCode, which can be negative, such as "-12345.json".
            val file = File(dir, "${serieNorm.hashCode()}.json")
            if (!file.exists()) return emptyList()

            val arr = JSONArray(file.readText())
            val out = ArrayList<EpisodeItem>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    EpisodeItem(
                        season = o.optInt("season", 0),
                        episode = o.optInt("episode", 0),
                        url = o.optString("url", ""),
                        logo = o.optString("logo", "")
                    )
                )
            }
            out.sortedWith(compareBy<EpisodeItem> { it.season }.thenBy { it.episode })
        } catch (_: Exception) {
            emptyList()
        }
    }
}
