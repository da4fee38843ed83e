/*
 * Matches a series when isAnimeCandidate accepts either its nome or its category.
 */
package com.pribenia.flix

internal object WarmHomeAnimeSeriesFilter : (SeriesItem) -> Boolean {
    override fun invoke(item: SeriesItem): Boolean = Premium4StartupPreloader.run {
        isAnimeCandidate(item.nome) || isAnimeCandidate(item.category)
    }
}
