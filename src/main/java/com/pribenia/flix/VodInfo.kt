/*
 * Holds a movie's descriptive details as Gson reads them from a JSON info object; every field is
 * nullable.
 */
package com.pribenia.flix

import com.google.gson.annotations.SerializedName

/**
 * Alternate names map differing server keys onto one property, so "release_date" or "releasedate"
 * both fill releaseDate.
 */
data class VodInfo(
    @SerializedName("plot", alternate = ["description", "overview"]) val plot: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("releaseDate", alternate = ["release_date", "releasedate"]) val releaseDate: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("duration") val duration: String?,
    @SerializedName("backdrop_path", alternate = ["backdrop"]) val backdropPath: List<String>? = null,
    @SerializedName("movie_image", alternate = ["cover", "stream_icon", "poster"]) val movieImage: String? = null
)
