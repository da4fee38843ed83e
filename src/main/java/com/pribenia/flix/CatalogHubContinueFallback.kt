/*
 * Callback that hides the catalog hub and opens CAT_CONTINUE, the same as
 * CatalogHubContinueAction.
 */
package com.pribenia.flix

internal class CatalogHubContinueFallback(
    private val activity: VxCorePanelActivity
) : () -> Unit {

    override fun invoke() {
        activity.hideCatalogHubAndOpen(activity.CAT_CONTINUE)
    }
}
