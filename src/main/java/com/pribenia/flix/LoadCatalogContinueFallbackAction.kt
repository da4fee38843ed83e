/*
 * Does the same as the continue action: hides the hub and opens the continue category.
 */
package com.pribenia.flix

internal class LoadCatalogContinueFallbackAction(
    private val activity: VxCorePanelActivity
) : () -> Unit {
    override fun invoke() {
        activity.hideCatalogHubAndOpen(activity.CAT_CONTINUE)
    }
}
