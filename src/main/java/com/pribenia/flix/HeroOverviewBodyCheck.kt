/*
 * Predicate on a JSON body that is true only when overview is non-blank. A missing key reads as an
 * empty string, and malformed JSON returns false.
 */
package com.pribenia.flix

import org.json.JSONObject

internal class HeroOverviewBodyCheck(
            private val activity: VxCorePanelActivity
        ) : (String) -> Boolean {
            override fun invoke(body: String): Boolean {
                return try {
                    JSONObject(body).optString("overview").isNotBlank()
                } catch (e: Throwable) {
                    false
                }
            }
        }
