/*
 * Compares version strings after trimming, dropping one leading "v" and then one leading "V", and
 * removing spaces; a blank panel version never counts as a mismatch.
 */
package com.pribenia.flix

object AppVersionPolicy {
    fun normalize(value: String?): String {
        return value
            .orEmpty()
            .trim()
            .removePrefix("v")
            .removePrefix("V")
            .replace(" ", "")
    }

    /**
     * Example: local "1.2" and panel " V1.2" both normalize to "1.2", so this returns false.
     */
    fun isMismatch(localVersion: String?, panelVersion: String?): Boolean {
        val local = normalize(localVersion)
        val panel = normalize(panelVersion)
        return panel.isNotBlank() && local != panel
    }
}
