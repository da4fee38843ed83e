/*
 * This is a Gson model for episode details. Each field accepts its primary JSON key or any listed
 * alternate, so differently shaped responses fill the same properties.
 */
package com.pribenia.flix

import com.google.gson.annotations.SerializedName

data class EpisodeInfo(
    @SerializedName(
        value = "movie_image",
        alternate = ["cover", "stream_icon", "cover_big", "poster", "image", "thumbnail", "icon"]
    )
    val movieImage: String?,
    @SerializedName(value = "plot", alternate = ["description", "overview"])
    val plot: String?,
    @SerializedName("duration")
    val duration: String?,
    @SerializedName("rating")
    val rating: String?
)
