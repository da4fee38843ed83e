package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Picks the live channels' preferred quality (FHD, HD, SD) for ShowActionsDialog: the chosen key is
 * stored true and the others false, under both key families the dialog reads (q_*, quality_*).
 */
internal class QualityChoiceAction(
    private val activity: Activity,
    private val preferences: SharedPreferences,
    private val button: Ref.ObjectRef<Any?>
) : () -> Unit {
    override fun invoke() {
        val names = arrayOf("FHD", "HD", "SD")
        val current = when {
            preferences.getBoolean("q_fhd", false) || preferences.getBoolean("quality_fhd", false) -> 0
            preferences.getBoolean("q_hd", true) || preferences.getBoolean("quality_hd", true) -> 1
            else -> 2
        }
        AlertDialog.Builder(activity)
            .setTitle("Qualidade")
            .setSingleChoiceItems(names, current) { dialog, which ->
                val editor = preferences.edit()
                names.forEachIndexed { index, name ->
                    val key = name.lowercase()
                    editor.putBoolean("q_$key", index == which).putBoolean("quality_$key", index == which)
                }
                editor.apply()
                (button.element as? TextView)?.text = "Qualidade: " + names[which]
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
