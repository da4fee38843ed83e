/*
 * Holds one continue-watching entry; the adapter routes clicks by type, clamps progressPercent to
 * 0–100 and reads deviceType for its badge.
 */
package com.pribenia.flix

data class ContinueWatchingItem(
    val type: String,
    val title: String,
    val poster: String?,
    val progressPercent: Int,
    val subtitle: String? = null,
    val url: String? = null,
    val category: String? = null,
    val channelName: String? = null,
    val channelLogo: String? = null,
    val deviceType: String? = null
)
