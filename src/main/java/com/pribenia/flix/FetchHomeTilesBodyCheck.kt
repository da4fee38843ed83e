/*
 * Returns true when the body is a JSON object with a results array, even an empty one; otherwise
 * false.
 */
package com.pribenia.flix

import org.json.JSONObject

internal object FetchHomeTilesBodyCheck : (String) -> Boolean {
    override fun invoke(body: String): Boolean = Premium4StartupPreloader.run {
        runCatching {
            JSONObject(body).optJSONArray("results") != null
        }.getOrDefault(false)
    }
}
