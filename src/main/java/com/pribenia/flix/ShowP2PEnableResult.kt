/*
 * Handles the outcome of an attempt to enable P2P: it records the local enabled flag, tells the
 * user the result and redraws the P2P pane if it is open.
 */
package com.pribenia.flix

import android.widget.Toast

internal class ShowP2PEnableResult(
    private val activity: GoogleTvSettingsActivity
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        // Once the activity is finishing or destroyed, no flag is written and no toast is shown.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }

        // Local enabling is attempted only when enabled is true, and its return value decides
        // acceptance.
        val accepted = enabled && P2PPanelConfigManager.setLocallyEnabled(
            activity,
            true
        )

        // A rejected attempt explicitly sets the local flag off.
        if (!accepted) {
            P2PPanelConfigManager.setLocallyEnabled(
                activity,
                false
            )
        }

        Toast.makeText(
            activity,
            if (accepted) {
                "P2P ativado: " +
                    P2PPanelConfigManager.panelEngineLabel(activity)
            } else {
                // On failure, the manager's last diagnostic text is shown instead of a fixed
                // message.
                P2PPanelConfigManager.lastDiagnostic(activity)
            },
            Toast.LENGTH_LONG
        ).show()

        if (activity.currentDetail == "p2p") {
            activity.showP2PDetail(false)
        }
    }
}
