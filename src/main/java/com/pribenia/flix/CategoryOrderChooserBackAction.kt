/*
 * A no-argument callback whose only effect is dismissing the dialog it was built with.
 */
package com.pribenia.flix

import android.app.Dialog

internal class CategoryOrderChooserBackAction(
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
