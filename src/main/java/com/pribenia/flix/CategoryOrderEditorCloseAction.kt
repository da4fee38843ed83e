/*
 * A no-argument callback whose only effect is dismissing the captured dialog.
 */
package com.pribenia.flix

import android.app.Dialog

internal class CategoryOrderEditorCloseAction(
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
