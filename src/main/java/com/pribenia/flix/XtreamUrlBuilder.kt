/*
 * Forwards each URL-building call unchanged to XtreamEndpoint. It also adds one parser that splits
 * a compound action string into the action and its extra parameters.
 */
package com.pribenia.flix

object XtreamUrlBuilder {
    fun playerApi(
        host: String,
        user: String,
        pass: String,
        action: String? = null,
        extraParams: Map<String, String> = emptyMap()
    ): String = XtreamEndpoint.playerApi(host, user, pass, action, extraParams)

    fun getPlaylist(
        host: String,
        user: String,
        pass: String,
        type: String = "m3u_plus",
        output: String = "mpegts"
    ): String = XtreamEndpoint.playlist(host, user, pass, type, output)

    fun stream(
        host: String,
        user: String,
        pass: String,
        kind: String,
        streamId: String,
        extension: String? = null
    ): String = XtreamEndpoint.stream(host, user, pass, kind, streamId, extension)

    fun resolve(host: String, user: String = "", pass: String = ""): XtreamEndpoint.Connection =
        XtreamEndpoint.resolve(host, user, pass)

    /** Separa "acao&chave=valor&..." na acao e no mapa de parametros extras. */
    fun splitAction(rawAction: String): Pair<String, Map<String, String>> {
        // Pieces are trimmed and empty ones are dropped, so an empty input gives an empty action
        // and no parameters.
        val parts = rawAction.split('&')
            .map { it.trim() }
            .filter { it.isNotBlank() }
        val action = parts.firstOrNull().orEmpty()
        val params = LinkedHashMap<String, String>()
        parts.drop(1).forEach { part ->
            val index = part.indexOf('=')
            // Pieces with no '=', or with '=' first as in =5, are discarded. For
            // get_vod_streams&category_id=5&x the result is get_vod_streams with {category_id=5}.
            if (index > 0) {
                val key = part.substring(0, index).trim()
                val value = part.substring(index + 1).trim()
                // A repeated key keeps its last value, and the linked map keeps the order in which
                // keys first appeared.
                if (key.isNotBlank()) params[key] = value
            }
        }
        return action to params
    }
}
