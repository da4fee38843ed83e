package com.pribenia.flix

/**
 * Action para dismissar dialog da configuração de jogos
 */
internal class ConfigDismissAction(
    private val dialog: android.app.Dialog
) : () -> Unit {
    /**
     * Closes the dialog and nothing else. No selection is saved here.
     */
    override fun invoke() {
        dialog.dismiss()
    }
}
