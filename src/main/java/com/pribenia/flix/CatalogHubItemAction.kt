/*
 * Callback that opens the details for one hub shelf item, passing along the section captured when
 * the callback was built.
 */
package com.pribenia.flix

internal class CatalogHubItemAction(
    private val activity: VxCorePanelActivity,
    private val item: TmdbShelfItem,
    private val generationSection: VxCorePanelActivity.Section
) : () -> Unit {

    override fun invoke() {
        activity.openCatalogHubItemDetails(item, generationSection)
    }
}
