/*
 * Finishes a server-list sync with the panel on the activity. Results whose requestId no longer
 * matches serverSyncGeneration are dropped. Otherwise it clears the server-switch flag and, if
 * asked, explains the outcome in a toast. It then refreshes the server menu subtitle, and when the
 * servers pane is open it redraws that pane and restores focus. parsedCount is a shared reference
 * holding how many complete server profiles the sync parsed.
 */
package com.pribenia.flix

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class RefreshServersDone(
    private val requestId: Int,
    private val activity: GoogleTvSettingsActivity,
    private val showMessage: Boolean,
    private val result: MacPanelSync.LookupResult?,
    private val parsedCount: Ref.IntRef
) : Function0<Unit> {
    override fun invoke() {
        // A newer sync request has started; ignore this stale result.
        if (requestId != activity.serverSyncGeneration) {
            return
        }

        // The flag is cleared only for the current request, so a stale callback cannot end a newer
        // sync's switch state.
        activity.serverSwitchInProgress = false

        if (showMessage) {
            val currentResult = result
            // Only the first matching branch shows a toast, in this order: no result, inactive
            // account, incomplete list, empty list, success.
            when {
                currentResult == null ->
                    Toast.makeText(
                        activity,
                        "Não foi possível acessar o painel agora.",
                        Toast.LENGTH_LONG
                    ).show()

                currentResult.status != "ok" ->
                    Toast.makeText(
                        activity,
                        "O painel não retornou uma conta ativa para o MAC ${currentResult.lookupMac}.",
                        Toast.LENGTH_LONG
                    ).show()

                // Example: the panel reports 5 servers but only 3 complete profiles parsed; 5 > 3,
                // so the user is told the local list was kept.
                currentResult.serverCount > parsedCount.element ->
                    Toast.makeText(
                        activity,
                        "O painel informou ${currentResult.serverCount} servidores, " +
                            "mas enviou somente ${parsedCount.element} perfis completos. " +
                            "A lista local foi preservada.",
                        Toast.LENGTH_LONG
                    ).show()

                // This branch is reached only with status "ok" and a parsed count at least equal
                // to serverCount.
                activity.safeServers().isEmpty() ->
                    Toast.makeText(
                        activity,
                        "Nenhum servidor foi liberado no painel.",
                        Toast.LENGTH_LONG
                    ).show()

                else -> {
                    // The count selects the singular text for exactly 1 and the plural text
                    // otherwise, including 0.
                    val count = activity.safeServers().size
                    Toast.makeText(
                        activity,
                        if (count == 1) {
                            "1 servidor sincronizado."
                        } else {
                            "$count servidores sincronizados."
                        },
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // The subtitle is refreshed whether or not a message was shown, and it is skipped when the
        // view is null.
        activity.serverMenuSubtitleView?.text = activity.serverMenuSubtitle()

        if (activity.currentDetail == "servers") {
            activity.showServersDetail(false)

            // Focus prefers the active server and falls back to the selected one; with neither, a
            // null key is passed.
            val focusedServer = activity.safeActiveServer() ?: activity.safeSelectedServer()
            activity.focusSelectedServer(focusedServer?.key)
        }
    }
}
