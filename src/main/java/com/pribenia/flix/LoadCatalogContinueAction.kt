/*
 * Hides the catalog hub and opens the continue category when invoked.
 */
package com.pribenia.flix

internal class LoadCatalogContinueAction(
    private val activity: VxCorePanelActivity
) : () -> Unit {
    override fun invoke() {
        activity.hideCatalogHubAndOpen(activity.CAT_CONTINUE)
    }
}
