/*
 * Holds one episode's display details, keyed by series key, season and episode, plus an update
 * timestamp.
 */
package com.pribenia.flix

data class EpisodeTmdbInfo(
    val seriesKey: String,
    val season: Int,
    val episode: Int,
    val stillPath: String,
    val name: String,
    val overview: String,
    val voteAverage: Float,
    val airDate: String,
    val updatedAt: Long
)
