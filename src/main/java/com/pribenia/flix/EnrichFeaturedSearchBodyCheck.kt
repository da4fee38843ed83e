/*
 * Returns true only when the body is a JSON object with a non-empty results array; parse failures
 * give false.
 */
package com.pribenia.flix

import org.json.JSONObject

internal object EnrichFeaturedSearchBodyCheck : (String) -> Boolean {
    override fun invoke(body: String): Boolean = Premium4StartupPreloader.run {
        runCatching {
            (JSONObject(body).optJSONArray("results")?.length() ?: 0) > 0
        }.getOrDefault(false)
    }
}
