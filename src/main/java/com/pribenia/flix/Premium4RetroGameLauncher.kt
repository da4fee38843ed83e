/*
 * Callback that starts TFA17 for a retro home game. A blank slug opens TFA17 with no extras.
 * Otherwise the intent carries the game's title, its slug and its platform.
 */
package com.pribenia.flix

import android.content.Intent

internal class Premium4RetroGameLauncher(
    private val game: RetroHomeGameItem,
    private val activity: VxCorePanelActivity
) : () -> Unit {

    override fun invoke() {
        if (game.slug.isBlank()) {
            activity.startActivity(Intent(activity, TFA17::class.java))
            return
        }

        val intent = Intent(activity, TFA17::class.java)
        // This extra is always snes; the game's own platform goes only into
        // selected_game_platform, which falls back to SNES when blank.
        intent.putExtra("platform", "snes")
        intent.putExtra("title", game.title)
        intent.putExtra("selected_game_slug", game.slug)
        intent.putExtra("selected_game_title", game.title)
        intent.putExtra(
            "selected_game_platform",
            game.platform.ifBlank { "SNES" }
        )

        activity.startActivity(intent)
    }
}
