/*
 * Opens the P2P settings dialog through GoogleTvConfigModal, handing it the captured activity and
 * preferences.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.SharedPreferences

internal class OpenP2PSettingsAction(
    private val activity: Activity,
    private val prefs: SharedPreferences
) : () -> Unit {
    override fun invoke() {
        GoogleTvConfigModal.showP2PDialog(
            activity,
            prefs
        )
    }
}
