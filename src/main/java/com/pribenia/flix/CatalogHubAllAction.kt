/*
 * Hides the catalog hub and opens the all-items category when invoked.
 */
package com.pribenia.flix

internal class CatalogHubAllAction(
    private val activity: VxCorePanelActivity
) : () -> Unit {
    override fun invoke() {
        activity.hideCatalogHubAndOpen(activity.CAT_ALL)
    }
}
