/*
 * Channel record; logo and url just read back imgUrl and streamUrl, with empty-string defaults.
 */
package com.pribenia.flix

data class SportChannel(
    val nome: String,
    val imgUrl: String,
    val streamUrl: String = "",
    val epg: String = "",
    val liveItem: LiveItem? = null
) {
    val logo: String
        get() = imgUrl

    val url: String
        get() = streamUrl
}
