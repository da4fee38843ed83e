/*
 * Reports a P2P configuration sync result by toast, using the manager's last diagnostic as the
 * failure text, then redraws the P2P pane when it is showing.
 */
package com.pribenia.flix

import android.widget.Toast

internal class ShowP2PSyncResult(
    private val activity: GoogleTvSettingsActivity
) : Function1<Boolean, Unit> {
    override fun invoke(synced: Boolean) {
        Toast.makeText(
            activity,
            if (synced) {
                "Configuração P2P sincronizada"
            } else {
                P2PPanelConfigManager.lastDiagnostic(activity)
            },
            Toast.LENGTH_LONG
        ).show()

        if (activity.currentDetail == "p2p") {
            activity.showP2PDetail(false)
        }
    }
}
