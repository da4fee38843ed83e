/*
 * Opens details for the captured shelf item, passing along the section it was chosen from.
 */
package com.pribenia.flix

internal class CatalogHubItemDetailsAction(
    private val activity: VxCorePanelActivity,
    private val item: TmdbShelfItem,
    private val section: VxCorePanelActivity.Section
) : () -> Unit {
    override fun invoke() {
        activity.openCatalogHubItemDetails(item, section)
    }
}
