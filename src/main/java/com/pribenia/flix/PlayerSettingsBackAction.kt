/*
 * A no-argument callback whose only effect is dismissing the dialog it holds.
 */
package com.pribenia.flix

import android.app.Dialog

internal class PlayerSettingsBackAction(
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
