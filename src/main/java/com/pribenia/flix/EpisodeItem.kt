package com.pribenia.flix

/**
 * Lightweight episode model with a playable URL, logo and title.
 */
data class EpisodeItem(
    val season: Int,
    val episode: Int,
    val url: String,
    val logo: String,
    val title: String = ""
)
