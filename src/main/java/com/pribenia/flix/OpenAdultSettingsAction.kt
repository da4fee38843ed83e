/*
 * Opens the adult settings view through GoogleTvConfigModal, passing along the activity and
 * preferences captured at construction.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.SharedPreferences

internal class OpenAdultSettingsAction(
    private val activity: Activity,
    private val prefs: SharedPreferences
) : () -> Unit {
    override fun invoke() {
        GoogleTvConfigModal.showAdultSettings(
            activity,
            prefs
        )
    }
}
