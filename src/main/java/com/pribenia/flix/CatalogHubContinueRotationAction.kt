/*
 * Hides the catalog hub and opens the continue category; rotating card 3 uses this.
 */
package com.pribenia.flix

internal class CatalogHubContinueRotationAction(
    private val activity: VxCorePanelActivity
) : () -> Unit {
    override fun invoke() {
        activity.hideCatalogHubAndOpen(activity.CAT_CONTINUE)
    }
}
