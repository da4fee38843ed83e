/*
 * Pairs a movie item with its addedAt value, which RecentAddedComparator sorts on.
 */
package com.pribenia.flix

data class RecentAddedCandidate(
    val addedAt: Long,
    val item: MovieItem
)
