/*
 * Saves the tapped engine row, where row 1 stores "compat_internal" and any other row "auto", then
 * refreshes the label in content, closes the dialog and shows a toast.
 */
package com.pribenia.flix

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class EngineChoiceListener(
    val preferences: SharedPreferences,
    val content: Ref.ObjectRef<Any?>,
    val activity: VxCorePanelActivity,
    val engineNames: Array<String>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        preferences.edit().putString(
            "player_engine",
            if (which == 1) "compat_internal" else "auto"
        ).apply()
        (content.element as TextView?)?.text = "Reprodutor: " + engineNames[which]
        dialog.dismiss()
        Toast.makeText(activity, "Reprodutor configurado para " + engineNames[which], Toast.LENGTH_SHORT).show()
    }
}// com/pribenia/flix/EngineChoiceListener.kt
