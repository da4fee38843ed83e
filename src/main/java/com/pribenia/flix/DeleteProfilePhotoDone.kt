/*
 * Completion callback for deleting the profile photo: it reports by toast whether the deletion
 * reached the panel, then redraws the profile detail if it is open.
 */
package com.pribenia.flix

import android.widget.Toast

internal class DeleteProfilePhotoDone(
    private val saved: PanelProfileManager.Profile?,
    private val activity: GoogleTvSettingsActivity
) : Function0<Unit> {
    override fun invoke() {
        // A null saved profile is treated as a failed panel call, and the message says the
        // deletion is pending.
        val message = if (saved != null) {
            "Foto apagada na TV, celular e painel"
        } else {
            "Exclusão pendente; será tentada novamente quando houver conexão"
        }

        Toast.makeText(
            activity,
            message,
            Toast.LENGTH_LONG
        ).show()

        if (activity.currentDetail == "profile") {
            activity.showProfileDetail()
        }
    }
}
