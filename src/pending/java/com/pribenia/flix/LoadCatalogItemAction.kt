package com.pribenia.flix

/**
 * Item and section are captured at construction, not read when invoked.
 */
internal class LoadCatalogItemAction(
    private val activity: Premium4UnifiedActivity,
    private val item: TmdbShelfItem,
    private val section: Premium4UnifiedActivity.Section
) : () -> Unit {
    override fun invoke() {
        activity.openCatalogHubItemDetails(item, section)
    }
}
