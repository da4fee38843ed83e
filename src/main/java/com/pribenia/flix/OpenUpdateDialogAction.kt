/*
 * Dismisses the captured dialog, then shows the update dialog for the same activity.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Dialog

internal class OpenUpdateDialogAction(
    private val dialog: Dialog,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        GoogleTvConfigModal.showUpdateDialog(activity)
    }
}
