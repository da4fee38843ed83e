/*
 * Callback that draws the given file as a circular photo in the activity's profile image view,
 * doing nothing when that view is absent.
 */
package com.pribenia.flix

import com.bumptech.glide.Glide
import java.io.File

internal class ActivityResultShowPhoto(
    private val activity: GoogleTvSettingsActivity,
    private val file: File
) : Function0<Unit> {
    override fun invoke() {
        activity.profileImageView?.let { view ->
            runCatching {
                view.clearColorFilter()
                view.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3))
                Glide.with(activity).load(file).circleCrop().into(view)
            }
        }
    }
}
