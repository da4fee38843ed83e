/*
 * Opens a single-choice dialog of the three formats with the stored one checked. Picking a format
 * saves it under player_stream_type, relabels the referenced button if it is a TextView, and
 * closes the dialog.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Picks the live stream format (player_stream_type: auto, ts, m3u8) that SharedPlayerManager reads. */
internal class StreamChoiceAction(
    private val activity: Activity,
    private val preferences: SharedPreferences,
    private val button: Ref.ObjectRef<Any?>
) : () -> Unit {
    override fun invoke() {
        val values = arrayOf("auto", "ts", "m3u8")
        val names = arrayOf("Automático", ".ts", ".m3u8")
        // With no stored value, "auto" is used; an unknown stored value gives index -1, which is
        // raised to 0 (Automático).
        val current = values.indexOf(preferences.getString("player_stream_type", "auto")).coerceAtLeast(0)
        AlertDialog.Builder(activity)
            .setTitle("Stream")
            .setSingleChoiceItems(names, current) { dialog, which ->
                preferences.edit().putString("player_stream_type", values[which]).apply()
                (button.element as? TextView)?.text = "Stream: " + names[which]
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
