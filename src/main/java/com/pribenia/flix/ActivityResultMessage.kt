/*
 * Callback that shows a long toast with the given message on the settings activity.
 */
package com.pribenia.flix

import android.widget.Toast

internal class ActivityResultMessage(
    private val activity: GoogleTvSettingsActivity,
    private val message: String
) : Function0<Unit> {
    override fun invoke() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        // The photo is reloaded only while the profile detail is showing and its image view
        // exists.
        if (activity.currentDetail == "profile") {
            activity.profileImageView?.let(activity::loadProfilePhoto)
        }
    }
}
