/*
 * Predicate on a JSON body that is true only when id is a positive integer. A missing or
 * non-numeric id defaults to 0, and any parse failure returns false.
 */
package com.pribenia.flix

import org.json.JSONObject

internal class HeroTmdbDetailsBodyCheck(
                        private val activity: VxCorePanelActivity
                    ) : (String) -> Boolean {
                        override fun invoke(body: String): Boolean {
                            return try {
                                JSONObject(body).optInt("id", 0) > 0
                            } catch (e: Throwable) {
                                false
                            }
                        }
                    }
