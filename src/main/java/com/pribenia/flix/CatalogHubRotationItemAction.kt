/*
 * Click action for a rotating hub card that opens details for the item the card showed when bound.
 */
package com.pribenia.flix

internal class CatalogHubRotationItemAction(
    private val activity: VxCorePanelActivity,
    private val item: TmdbShelfItem,
    private val section: VxCorePanelActivity.Section
) : () -> Unit {
    override fun invoke() {
        activity.openCatalogHubItemDetails(item, section)
    }
}
