/*
 * Returns true only for a JSON object body whose id is positive; unparsable text gives false.
 */
package com.pribenia.flix

import org.json.JSONObject

internal object EnrichFeaturedDetailsBodyCheck : (String) -> Boolean {
    override fun invoke(body: String): Boolean = Premium4StartupPreloader.run {
        runCatching {
            JSONObject(body).optInt("id", 0) > 0
        }.getOrDefault(false)
    }
}
