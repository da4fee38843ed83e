package com.pribenia.flix

/**
 * Action para fechar o modal
 */
internal class GameDismissAction(
    private val dialog: android.app.Dialog
) : () -> Unit {
    /**
     * Closes the dialog without opening the channel modal, unlike DismissAndWatchAction.
     */
    override fun invoke() {
        dialog.dismiss()
    }
}
