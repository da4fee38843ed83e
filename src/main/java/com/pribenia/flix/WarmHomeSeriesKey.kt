/*
 * Keys a series by seriesId, or by the normalized nome when the id is blank.
 */
package com.pribenia.flix

internal object WarmHomeSeriesKey : (SeriesItem) -> String {
    override fun invoke(item: SeriesItem): String = Premium4StartupPreloader.run {
        item.seriesId.ifBlank { normalize(item.nome) }
    }
}
