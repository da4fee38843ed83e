/*
 * A no-argument callback that only dismisses the dialog passed at construction.
 */
package com.pribenia.flix

import android.app.Dialog

internal class EpgSchedulesCloseAction(
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
