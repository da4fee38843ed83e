/*
 * Shows a short toast saying whether the profile synced, treating a non-null saved profile as
 * success, then redraws the profile detail if it is still open.
 */
package com.pribenia.flix

import android.widget.Toast

internal class EditProfileFieldToast(
    private val activity: GoogleTvSettingsActivity,
    private val saved: PanelProfileManager.Profile?
) : Function0<Unit> {
    override fun invoke() {
        Toast.makeText(
            activity,
            if (saved != null) {
                "Perfil sincronizado"
            } else {
                "Falha ao salvar no painel"
            },
            Toast.LENGTH_SHORT
        ).show()

        if (activity.currentDetail == "profile") {
            activity.showProfileDetail()
        }
    }
}
