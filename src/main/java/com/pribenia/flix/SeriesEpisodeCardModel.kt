/*
 * Pairs one episode with its watched flag and progress for display as a card.
 */
package com.pribenia.flix

data class SeriesEpisodeCardModel(
    val item: EpisodeItem,
    val watched: Boolean,
    val progressPercent: Int,
    val continueWatching: Boolean
) {
    /**
     * Joins season, episode and URL with colons, so season 1, episode 3 gives "1:3:" followed by
     * the URL.
     */
    val stableKey: String
        get() = "${item.season}:${item.episode}:${item.url}"
}
