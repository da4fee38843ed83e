/*
 * Builds a chain of code-built dialogs for the controller settings: a main panel, a profile
 * picker, a per-profile button mapping list and a single-key capture prompt. Each dialog reads its
 * state from RetroInputSettings when it is built, so every action that changes a setting closes
 * the current dialog and opens a fresh one to show the new values. Moving between screens works
 * the same way: the current dialog is dismissed and the next one is opened. The onChanged callback
 * is passed down through every screen and runs after each stored change, never on plain
 * navigation.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object RetroControlsConfigDialog {
    /**
     * Opens the main panel on whatever profile RetroInputSettings already reports as active.
     */
    fun show(activity: Activity, onChanged: () -> Unit = {}) {
        show(activity, RetroInputSettings.activeProfile(activity), onChanged)
    }

    fun show(activity: Activity, profile: String, onChanged: () -> Unit = {}) {
        // The given profile is stored as active before any row is built, so the first row's label
        // and the mapping row both use it.
        RetroInputSettings.setActiveProfile(activity, profile)
        // Stays null until the builder at the bottom runs; the click listeners read it only when
        // clicked, by which point it holds the shown dialog.
        var dialog: AlertDialog? = null

        val panel = panel(activity)

        panel.addView(
            action(activity, "Tipo de controle: ${RetroInputSettings.displayNameForProfile(RetroInputSettings.activeProfile(activity))}").apply {
                textSize = 17f
                gravity = Gravity.CENTER
                setOnClickListener {
                    dialog?.dismiss()
                    showProfilePicker(activity, onChanged)
                }
            },
            rowParams(activity, height = 58)
        )

        panel.addView(
            action(activity, "Mapear botões do controle").apply {
                textSize = 17f
                gravity = Gravity.CENTER
                setOnClickListener {
                    dialog?.dismiss()
                    showMapping(activity, RetroInputSettings.activeProfile(activity), onChanged)
                }
            },
            rowParams(activity, height = 58)
        )

        panel.addView(
            action(activity, tutorialLabel(activity)).apply {
                setOnClickListener {
                    // Flips the stored flag, then rebuilds the whole panel, because tutorialLabel
                    // was read once when the row was created and would otherwise stay stale.
                    RetroInputSettings.setTutorialEnabled(activity, !RetroInputSettings.tutorialEnabled(activity))
                    onChanged()
                    dialog?.dismiss()
                    show(activity, RetroInputSettings.activeProfile(activity), onChanged)
                }
            },
            rowParams(activity)
        )

        panel.addView(
            action(activity, touchLabel(activity)).apply {
                setOnClickListener {
                    // Same toggle-and-rebuild pattern as the tutorial row, using the
                    // touch-controls flag and touchLabel.
                    RetroInputSettings.setTouchControlsEnabled(activity, !RetroInputSettings.touchControlsEnabled(activity))
                    onChanged()
                    dialog?.dismiss()
                    show(activity, RetroInputSettings.activeProfile(activity), onChanged)
                }
            },
            rowParams(activity)
        )

        // The scroll wrapper keeps all rows reachable when the dialog is shorter than the panel.
        dialog = AlertDialog.Builder(activity)
            .setTitle("Central de controles")
            .setView(ScrollView(activity).also { it.addView(panel) })
            .setNegativeButton("Fechar", null)
            .show()
    }

    /**
     * Lists every supported profile and marks the active one with a check prefix. Choosing a
     * profile stores it, notifies, and goes straight to its mapping screen rather than back to the
     * main panel.
     */
    private fun showProfilePicker(activity: Activity, onChanged: () -> Unit) {
        var dialog: AlertDialog? = null

        val panel = panel(activity)
        RetroInputSettings.supportedProfiles.forEach { profile ->
            val selected = profile == RetroInputSettings.activeProfile(activity)
            panel.addView(
                action(activity, (if (selected) "✓ " else "") + RetroInputSettings.displayNameForProfile(profile)).apply {
                    textSize = 17f
                    setOnClickListener {
                        RetroInputSettings.setActiveProfile(activity, profile)
                        onChanged()
                        dialog?.dismiss()
                        showMapping(activity, profile, onChanged)
                    }
                },
                rowParams(activity, height = 54)
            )
        }

        dialog = AlertDialog.Builder(activity)
            .setTitle("Escolher tipo de controle")
            .setView(ScrollView(activity).also { it.addView(panel) })
            .setPositiveButton("Central") { _, _ -> show(activity, RetroInputSettings.activeProfile(activity), onChanged) }
            .setNegativeButton("Fechar", null)
            .show()
    }

    /**
     * Shows one row per button label of the profile, each with its current key, plus a reset row.
     * The profile is stored as active on entry, so reaching this screen always switches the active
     * profile.
     */
    private fun showMapping(activity: Activity, profile: String, onChanged: () -> Unit) {
        RetroInputSettings.setActiveProfile(activity, profile)
        var dialog: AlertDialog? = null

        val panel = panel(activity)

        panel.addView(
            action(activity, "Controle: ${RetroInputSettings.displayNameForProfile(profile)}").apply {
                textSize = 16f
                gravity = Gravity.CENTER
                setOnClickListener {
                    dialog?.dismiss()
                    showProfilePicker(activity, onChanged)
                }
            },
            rowParams(activity, height = 54)
        )

        // The list position becomes the button index, which is what displayKey and capture use to
        // identify the button, so the order of labelsForProfile decides which stored slot each row
        // edits.
        RetroInputSettings.labelsForProfile(profile).forEachIndexed { button, label ->
            panel.addView(
                action(activity, "$label: ${RetroInputSettings.displayKey(activity, profile, button)}").apply {
                    setOnClickListener {
                        dialog?.dismiss()
                        capture(activity, profile, button, label, onChanged)
                    }
                },
                rowParams(activity)
            )
        }

        panel.addView(
            action(activity, "Restaurar mapeamento padrão").apply {
                setOnClickListener {
                    // Clears the profile's mappings and then reopens this screen, so each row
                    // rebuilds and shows the key it falls back to.
                    RetroInputSettings.clearMappings(activity, profile)
                    onChanged()
                    dialog?.dismiss()
                    showMapping(activity, profile, onChanged)
                }
            },
            rowParams(activity)
        )

        dialog = AlertDialog.Builder(activity)
            .setTitle("Mapear controle")
            .setView(ScrollView(activity).also { it.addView(panel) })
            .setPositiveButton("Central") { _, _ -> show(activity, profile, onChanged) }
            .setNegativeButton("Fechar", null)
            .show()
    }

    /**
     * Records the next key pressed on the dialog as the mapping for one button. Any key other than
     * Back or Escape is captured, including directional and confirm keys.
     */
    private fun capture(activity: Activity, profile: String, button: Int, label: String, onChanged: () -> Unit) {
        val prompt = TextView(activity).apply {
            text = "Pressione no controle o botão que será usado para: $label"
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(dp(activity, 22), dp(activity, 20), dp(activity, 22), dp(activity, 20))
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Mapear $label")
            .setView(prompt)
            .setNegativeButton("Cancelar", null)
            .create()

        // Back and Escape are left to the dialog so the capture can be cancelled.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) return@setOnKeyListener false
            // Key-up events and repeats that are not ACTION_DOWN are consumed without mapping, so
            // one press is recorded only once.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener true
            // Saves the key, stores the profile as active again, then closes this prompt before
            // opening a refreshed mapping screen that shows the new key.
            RetroInputSettings.mapKey(activity, profile, button, keyCode)
            RetroInputSettings.setActiveProfile(activity, profile)
            dialog.dismiss()
            onChanged()
            showMapping(activity, profile, onChanged)
            true
        }

        dialog.show()
    }

    /**
     * Vertical container with fixed dp padding, shared by every dialog screen.
     */
    private fun panel(activity: Activity): LinearLayout {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 6))
        }
    }

    private fun tutorialLabel(activity: Activity): String {
        return "Tutorial na tela: ${if (RetroInputSettings.tutorialEnabled(activity)) "Ligado" else "Desligado"}"
    }

    private fun touchLabel(activity: Activity): String {
        return "Controles na tela: ${if (RetroInputSettings.touchControlsEnabled(activity)) "Ligados" else "Desligados"}"
    }

    /**
     * Builds a focusable row that swaps colours when it gains or loses focus: a light background
     * with black text when focused, a translucent dark background with white text otherwise.
     */
    private fun action(activity: Activity, label: String): TextView {
        return TextView(activity).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 15f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(activity, 14), 0, dp(activity, 14), 0)
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundColor(Color.argb(232, 22, 22, 30))
            onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                view.setBackgroundColor(if (hasFocus) Color.rgb(245, 245, 245) else Color.argb(232, 22, 22, 30))
                (view as? TextView)?.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
            }
        }
    }

    /**
     * Rows fill the width, default to 48 dp high and keep an 8 dp gap below.
     */
    private fun rowParams(activity: Activity, height: Int = 48): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, height)).apply {
            bottomMargin = dp(activity, 8)
        }
    }

    /**
     * Rounds down and never returns less than the raw value. At density 2.0, 14 gives 28; at
     * density 0.75, 14 gives 10.5, which truncates to 10 and is then raised back to 14.
     */
    private fun dp(activity: Activity, value: Int): Int {
        return (value * activity.resources.displayMetrics.density).toInt().coerceAtLeast(value)
    }
}
