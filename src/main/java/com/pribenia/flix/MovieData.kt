/*
 * Gson model for a movie stream: the id may come under stream_id, movie_id or id and is read
 * leniently, and the extension under container_extension or extension.
 */
package com.pribenia.flix

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class MovieData(
    @SerializedName(value = "stream_id", alternate = ["movie_id", "id"])
    @JsonAdapter(LenientIntTypeAdapter::class)
    val streamId: Int,
    @SerializedName(value = "container_extension", alternate = ["extension"])
    val containerExtension: String?,
    @SerializedName("name") val name: String?
)
