/*
 * Opens the quality dialog and gives it a RefreshQualityLabelAction as its callback, so the
 * quality button text can be redrawn from preferences.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class OpenQualityChooserAction(
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val btnQuality: Ref.ObjectRef<TextView>
) : () -> Unit {
    override fun invoke() {
        // btnQuality is read only when the refresh runs, so it may be assigned later.
        GoogleTvConfigModal.showQualityDialog(
            activity,
            prefs,
            RefreshQualityLabelAction(
                btnQuality,
                prefs
            )
        )
    }
}
