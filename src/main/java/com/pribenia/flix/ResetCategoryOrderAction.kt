/*
 * Clears the saved category order for one type, runs the post-change refresh, then closes the
 * dialog and reopens the editor.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Dialog

internal class ResetCategoryOrderAction(
    private val activity: Activity,
    private val type: String,
    private val dialog: Dialog,
    private val title: String
) : () -> Unit {
    override fun invoke() {
        CategoryOrderManager.clear(
            activity,
            type
        )
        GoogleTvConfigModal.refreshPremium4AfterCategoryOrderChange(activity)
        dialog.dismiss()
        // The editor opens after the clear, so it reads the order that was just reset.
        GoogleTvConfigModal.showCategoryOrderEditor(
            activity,
            type,
            title
        )
    }
}
