/*
 * Callback that shows a long toast saying the profile photo could not be processed.
 */
package com.pribenia.flix

import android.widget.Toast

internal class ActivityResultProcessFailed(
    private val activity: GoogleTvSettingsActivity
) : Function0<Unit> {
    override fun invoke() {
        Toast.makeText(activity, "Falha ao processar a foto do perfil.", Toast.LENGTH_LONG).show()
    }
}
