/*
 * Holds one trending entry's title, logo and url, all as strings.
 */
package com.pribenia.flix

data class TMDBMovie(
    val title: String,
    val logo: String,
    val url: String
)
