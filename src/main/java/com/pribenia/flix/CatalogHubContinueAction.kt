/*
 * Callback that hides the catalog hub and opens the activity's CAT_CONTINUE category.
 */
package com.pribenia.flix

internal class CatalogHubContinueAction(
    private val activity: VxCorePanelActivity
) : () -> Unit {

    override fun invoke() {
        activity.hideCatalogHubAndOpen(activity.CAT_CONTINUE)
    }
}
