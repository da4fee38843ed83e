/*
 * Starts GameSchedulesActivity, and if launching throws, falls back to showing the EPG schedules
 * dialog instead.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Intent

internal class OpenGameSchedulesAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        try {
            activity.startActivity(
                Intent(
                    activity,
                    GameSchedulesActivity::class.java
                )
            )
        } catch (e: Exception) {
            // Any exception from startActivity lands here, such as one for an activity that cannot
            // be found.
            GoogleTvConfigModal.showEpgSchedulesDialog(activity)
        }
    }
}
