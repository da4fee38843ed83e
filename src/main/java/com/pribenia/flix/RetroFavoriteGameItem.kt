/*
 * Immutable holder for one game entry's title, cover, slug and platform.
 */
package com.pribenia.flix

data class RetroFavoriteGameItem(
    val title: String,
    val cover: String,
    val slug: String,
    val platform: String
)
