/*
 * Holds fetched TMDB details for one item together with an updatedAt Long.
 */
package com.pribenia.flix

data class TmdbDetailsCache(
    val overview: String,
    val releaseDate: String,
    val rating: Float,
    val tmdbId: Int,
    val logoUrl: String,
    val backdropUrl: String,
    val updatedAt: Long
)
