/*
 * Lets the user switch P2P playback on or off from a single-choice dialog. show forces a panel
 * config refresh first and builds the dialog only in its callback, passing along whether the panel
 * reported ready. showResolvedDialog fills the dialog from P2PPanelConfigManager, and any pick
 * writes the local flag, shows a toast, dismisses the dialog and calls onSaved.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

object P2PAdvancedConfigDialog {
    fun show(activity: Activity, prefs: SharedPreferences, onSaved: () -> Unit = {}) {
        if (activity.isFinishing || activity.isDestroyed) return
        val context: Context = activity
        Toast.makeText(context, "Sincronizando P2P com o painel...", Toast.LENGTH_SHORT).show()

        // The refresh answers through a callback, so the activity may have finished by then and is
        // checked again before any dialog is built.
        P2PPanelConfigManager.ensureFresh(context, force = true) { panelReady ->
            if (activity.isFinishing || activity.isDestroyed) return@ensureFresh
            showResolvedDialog(activity, panelReady, onSaved)
        }
    }

    private fun showResolvedDialog(activity: Activity, panelReady: Boolean, onSaved: () -> Unit) {
        val context: Context = activity
        val locallyEnabled = P2PPanelConfigManager.isLocallyEnabled(context)

        val options = arrayOf(
            "Ativar P2P configurado pelo painel",
            "Desativar P2P e usar IPTV normal"
        )

        // Index 0 is the enable row and 1 the disable row, so the preselected row mirrors the
        // stored flag.
        val checked = if (locallyEnabled) 0 else 1
        val panelEngine = P2PPanelConfigManager.panelEngineLabel(context)
        val nodeUrl = P2PPanelConfigManager.nodeBaseUrl(context)
        // When no node URL is set, the dialog names the panel engine instead.
        val serverLabel = nodeUrl.ifBlank { panelEngine }
        val diagnostic = P2PPanelConfigManager.lastDiagnostic(context)

        AlertDialog.Builder(context)
            .setTitle("P2P")
            .setMessage(
                "Servidor: $serverLabel" +
                    "\nEstado: $diagnostic" +
                    "\n\nO Node organiza os aparelhos por DNS/canal, gera HLS sob demanda e faz a sinalização WebRTC."
            )
            .setSingleChoiceItems(options, checked) { dialog, which ->
                val enableP2P = which == 0
                // Enabling is refused while the panel is not ready: the flag is forced off and the
                // stored diagnostic is shown, yet onSaved still runs so the caller can refresh.
                if (enableP2P && !panelReady) {
                    P2PPanelConfigManager.setLocallyEnabled(context, false)
                    Toast.makeText(context, P2PPanelConfigManager.lastDiagnostic(context), Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                    onSaved()
                    return@setSingleChoiceItems
                }

                // setLocallyEnabled returns whether P2P ended up enabled, which can be false even
                // when enabling was asked; that case shows the diagnostic below.
                val enabled = P2PPanelConfigManager.setLocallyEnabled(context, enableP2P)
                Toast.makeText(
                    context,
                    when {
                        enableP2P && !enabled -> P2PPanelConfigManager.lastDiagnostic(context)
                        enableP2P -> "P2P ativado: ${P2PPanelConfigManager.panelEngineLabel(context)}"
                        else -> "P2P desativado: IPTV normal"
                    },
                    Toast.LENGTH_LONG
                ).show()
                dialog.dismiss()
                onSaved()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    fun engineLabel(context: Context): String = P2PPanelConfigManager.engineLabel(context)
}
