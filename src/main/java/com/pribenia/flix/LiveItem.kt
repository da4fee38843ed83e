/*
 * Holds one live channel entry and derives a positive stream id for it when streamId is zero or
 * negative.
 */
package com.pribenia.flix

data class LiveItem(
    val nome: String,
    val logo: String,
    val url: String,
    val epg: String,
    val categoria: String = "",
    val streamId: Int = 0,
    val epgChannelId: String = "",
    val categoryId: String = ""
) {
    // Falls back to an id parsed from the URL, then the EPG channel id, then a positive hash
    fun resolvedStreamId(): Int {
        if (streamId > 0) return streamId
        val source = url.trim()
        if (source.isNotEmpty()) {
            // These are tried in order: a stream, stream_id or id query parameter, then the id
            // after live, movie or series plus two segments, then any trailing number;
            // .../live/u/p/123.ts gives 123.
            listOf(
                Regex("""[?&](?:stream|stream_id|id)=([0-9]+)""", RegexOption.IGNORE_CASE),
                Regex("""/(?:live|movie|series)/[^/]+/[^/]+/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""", RegexOption.IGNORE_CASE),
                Regex("""/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""")
            ).forEach { pattern ->
                val value = pattern.find(source)?.groupValues?.getOrNull(1)?.toIntOrNull()
                if (value != null && value > 0) return value
            }
        }
        epgChannelId.trim().toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        // Clearing the sign bit and lifting 0 to 1 keeps the result positive.
        return ((source.ifEmpty { nome }).hashCode() and Int.MAX_VALUE).coerceAtLeast(1)
    }
}
