/*
 * Holds one standings row; every field, points included, is a string.
 */
package com.pribenia.flix

data class SportsStandingPreviewItem(
    val position: String,
    val team: String,
    val badgeUrl: String,
    val points: String
)
