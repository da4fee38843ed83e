/*
 * Opens the player for whatever sports game it is invoked with.
 */
package com.pribenia.flix

internal class SportsGameOpenAction(
    private val activity: VxCorePanelActivity
) : (SportGameItem) -> Unit {
    override fun invoke(game: SportGameItem) {
        activity.abrirPlayerDoJogoPremium4(game)
    }
}
