/*
 * Shows a single-choice dialog for the player engine, preselecting the row stored under
 * "player_engine", and hands taps to EngineChoiceListener along with the content holder whose
 * label it refreshes.
 */
package com.pribenia.flix

import android.app.AlertDialog
import android.content.SharedPreferences
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class EngineChoiceDialog(
    val activity: VxCorePanelActivity,
    val preferences: SharedPreferences,
    val content: Ref.ObjectRef<Any?>
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        val engineNames = arrayOf("Automatico", "Interno compativel")
        val selectedEngine = preferences.getString("player_engine", "auto")
        // Only "compat_internal" selects row 1; "auto", a missing key or any other value selects
        // row 0, matching the listener's mapping.
        val selectedIndex = if ("compat_internal" == selectedEngine) 1 else 0

        AlertDialog.Builder(activity)
            .setTitle("Reprodutor de video")
            .setSingleChoiceItems(
                engineNames,
                selectedIndex,
                EngineChoiceListener(preferences, content, activity, engineNames)
            )
            .setNegativeButton("Cancelar", null)
            .show()
    }
}// com/pribenia/flix/EngineChoiceDialog.kt
