/*
 * Returns true when the body is a JSON object with a logos array, empty or not; parse failures
 * give false.
 */
package com.pribenia.flix

import org.json.JSONObject

internal object FetchTmdbLogoUrlBodyCheck : (String) -> Boolean {
    override fun invoke(body: String): Boolean = Premium4StartupPreloader.run {
        runCatching {
            JSONObject(body).optJSONArray("logos") != null
        }.getOrDefault(false)
    }
}
