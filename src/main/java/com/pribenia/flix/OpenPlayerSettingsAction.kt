/*
 * Opens the player settings view through GoogleTvConfigModal with the activity and preferences it
 * was built with.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.SharedPreferences

internal class OpenPlayerSettingsAction(
    private val activity: Activity,
    private val prefs: SharedPreferences
) : () -> Unit {
    override fun invoke() {
        GoogleTvConfigModal.showPlayerSettings(
            activity,
            prefs
        )
    }
}
