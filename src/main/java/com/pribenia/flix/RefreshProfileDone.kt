/*
 * Completion callback for a profile refresh: unless silent, it tells the user whether a profile
 * was obtained, using a null element as failure.
 */
package com.pribenia.flix

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class RefreshProfileDone(
    private val silent: Boolean,
    private val activity: GoogleTvSettingsActivity,
    private val profile: Ref.ObjectRef<PanelProfileManager.Profile>
) : Function0<Unit> {
    override fun invoke() {
        if (!silent) {
            Toast.makeText(
                activity,
                if (profile.element != null) "Perfil atualizado" else "Não foi possível atualizar",
                Toast.LENGTH_SHORT
            ).show()
        }
        // The profile pane is redrawn only if the detail column exists and the profile pane is the
        // one displayed.
        if (activity.detailColumn != null && activity.currentDetail == "profile") {
            activity.showProfileDetail()
        }
    }
}
