/*
 * Pairs a movie's info with its movie_data; either may be null.
 */
package com.pribenia.flix

import com.google.gson.annotations.SerializedName

data class VodInfoResponse(
    @SerializedName("info") val info: VodInfo?,
    @SerializedName("movie_data") val movieData: MovieData?
)
