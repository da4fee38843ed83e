/*
 * Closes the current dialog, then opens the category order editor for the given order type, with
 * label passed through unchanged.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Dialog

internal class OpenCategoryOrderEditorAction(
    private val dialog: Dialog,
    private val activity: Activity,
    private val type: String,
    private val label: String
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        GoogleTvConfigModal.showCategoryOrderEditor(
            activity,
            type,
            label
        )
    }
}
