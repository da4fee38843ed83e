/*
 * Applies one fetched anime page to the series adapter. Callbacks that arrive after teardown or
 * after a newer request are dropped. Items already in the shared seen-key set are filtered out,
 * and the paging state moves forward for the next request.
 */
package com.pribenia.flix

internal class AnimePageApplier(
    private val activity: VxCorePanelActivity,
    private val state: VxCorePanelActivity.PremiumCatalogPagingState,
    private val generation: Int,
    private val page: VxCorePanelActivity.PremiumCatalogPage<SeriesItem>,
    private val offset: Int,
    private val pageSize: Int
) : () -> Unit {

    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed || state.generation != generation) return

        state.loading = false
        // Keep only items whose key has not been shown yet
        val pageItems = page.items
            .filter { item -> state.seenKeys.add(activity.seriesCatalogKey(item)) }

        val isFirstPage = offset <= 0
        if (isFirstPage) {
            activity.seriesAdapter?.setItems(pageItems)
        } else {
            activity.seriesAdapter?.addItems(pageItems)
        }

        val sourceCount = page.sourceCount.coerceAtLeast(0)
        // The offset advances by the source count rather than by the items kept: offset 40 with 20
        // fetched, 5 of them duplicates, gives a next offset of 60.
        state.nextOffset = offset + sourceCount
        state.hasMore = page.paged && sourceCount >= pageSize

        if (pageItems.isEmpty() && state.hasMore) {
            activity.loadNextAnimePage()
        } else {
            activity.onCatalogPageApplied(VxCorePanelActivity.Section.ANIME, isFirstPage)
        }
    }
}
