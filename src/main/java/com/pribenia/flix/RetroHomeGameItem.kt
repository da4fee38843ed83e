/*
 * Immutable game entry; genre and year default to empty strings and rating to zero.
 */
package com.pribenia.flix

data class RetroHomeGameItem(
    val title: String,
    val cover: String,
    val platform: String,
    val slug: String,
    val genre: String = "",
    val year: String = "",
    val rating: Float = 0f
)
