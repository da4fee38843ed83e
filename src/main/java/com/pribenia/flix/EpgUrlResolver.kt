/*
 * Builds channel EPG URLs and exposes the service base addresses.
 */
package com.pribenia.flix

import android.net.Uri

object EpgUrlResolver {

    private const val PRIMARY_BASE = "https://epg.streamhost.example"
    private const val LEGACY_BASE = "https://epg.streamhost.example"

    /**
     * For example, "  News   24 " becomes "News 24".
     */
    fun normalizeChannelParam(channelName: String): String {
        return channelName
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    fun buildChannelUrl(channelName: String): String {
        val normalized = normalizeChannelParam(channelName)
        // A blank name gives an empty channel parameter instead of an encoded blank.
        val encoded = if (normalized.isBlank()) {
            ""
        } else {
            Uri.encode(normalized)
        }
        return "$PRIMARY_BASE/epg?channel=$encoded"
    }

    fun cacheApiBase(): String = PRIMARY_BASE

    fun legacyApiBase(): String {
        return LEGACY_BASE
    }
}
