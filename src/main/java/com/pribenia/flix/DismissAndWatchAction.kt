package com.pribenia.flix

/**
 * Action para fechar o modal e abrir o modal para assistir o canal
 */
internal class DismissAndWatchAction(
    private val dialog: android.app.Dialog,
    private val activity: ClassificacaoActivity,
    private val item: ClassificacaoActivity.GameItem
) : () -> Unit {
    override fun invoke() {
        // Dismiss first so the watch modal does not open over this dialog.
        dialog.dismiss()
        activity.mostrarModalAssistirCanal(item)
    }
}
