/*
 * Flags a series as adult when AdultContentManager.isAdultHistoryContent accepts its nome and
 * category.
 */
package com.pribenia.flix

internal object WarmHomeAdultSeriesFilter : (SeriesItem) -> Boolean {
    override fun invoke(item: SeriesItem): Boolean =
        AdultContentManager.isAdultHistoryContent(item.nome, item.category)
}
