/*
 * Carries one shelf entry as a value type where every field except title has a default, so callers
 * set only what they have by named arguments.
 */
package com.pribenia.flix

data class TmdbShelfItem(
    val title: String,
    val subtitle: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val overview: String = "",
    val mediaType: String = "movie",
    val targetSection: String = "movies",
    val tmdbId: Int = 0,
    val logoUrl: String = "",
    val category: String = "",
    val year: String = "",
    val voteAverage: Float = 0f,
    val continuePosition: Long = 0L,
    val continueDuration: Long = 0L,
    val catalogId: String = "",
    val playbackUrl: String = "",
    val catalogLogo: String = ""
)
