/*
 * Gson model for a JSON body whose "events" array holds Game items.
 */
package com.pribenia.flix

import com.google.gson.annotations.SerializedName

data class GamesResponse(
    @SerializedName("events") val events: List<Game>
)
