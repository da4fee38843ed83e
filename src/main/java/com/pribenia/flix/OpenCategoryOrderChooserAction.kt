/*
 * Shows the category order chooser; unlike the back action, it dismisses no dialog.
 */
package com.pribenia.flix

import android.app.Activity

internal class OpenCategoryOrderChooserAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        GoogleTvConfigModal.showCategoryOrderChooser(activity)
    }
}
