/*
 * Immutable movie entry: only nome, logo, url and category are required, and the rest default to
 * empty, zero or null.
 */
package com.pribenia.flix

data class MovieItem(
    val nome: String,
    val logo: String,
    val url: String,
    val category: String,
    val movieId: String = "",
    val tmdbId: Int = 0,
    val tmdb_rating: Float? = null,
    val continuePosition: Long = 0L,
    val continueDuration: Long = 0L,
)
