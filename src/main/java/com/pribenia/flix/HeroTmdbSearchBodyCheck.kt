/*
 * Predicate on a JSON body that is true only when results is a non-empty array. A missing or
 * non-array results reads as null, counted as 0, and malformed JSON returns false.
 */
package com.pribenia.flix

import org.json.JSONObject

internal class HeroTmdbSearchBodyCheck(
                    private val activity: VxCorePanelActivity
                ) : (String) -> Boolean {
                    override fun invoke(body: String): Boolean {
                        return try {
                            val root = JSONObject(body)
                            (root.optJSONArray("results")?.length() ?: 0) > 0
                        } catch (e: Throwable) {
                            false
                        }
                    }
                }
