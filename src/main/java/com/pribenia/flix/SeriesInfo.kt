/*
 * Holds a series' detail metadata as Gson maps it from JSON, with every field nullable, so a key
 * missing from the payload leaves null. The alternate names let one field accept any of several
 * keys; a payload that has only "cover_big" still fills cover.
 */
package com.pribenia.flix

import com.google.gson.annotations.SerializedName

/**
 * If an object carries more than one of a field's accepted names, Gson keeps the value read last.
 */
data class SeriesInfo(
    @SerializedName("name") val name: String?,
    @SerializedName(
        value = "cover",
        alternate = ["stream_icon", "movie_image", "cover_big", "poster", "image", "thumbnail", "icon"]
    ) val cover: String?,
    @SerializedName(
        value = "plot",
        alternate = ["description", "overview"]
    ) val plot: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("releaseDate", alternate = ["release_date", "releasedate"]) val releaseDate: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>?
)
