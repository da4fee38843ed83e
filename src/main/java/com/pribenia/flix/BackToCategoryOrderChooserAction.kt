/*
 * Closes the given dialog, then reopens the category order chooser on the same activity.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Dialog

internal class BackToCategoryOrderChooserAction(
    private val dialog: Dialog,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        GoogleTvConfigModal.showCategoryOrderChooser(activity)
    }
}
