/*
 * Callback that shows a long toast saying the chosen image could not be prepared.
 */
package com.pribenia.flix

import android.widget.Toast

internal class ActivityResultPrepareError(
    private val activity: GoogleTvSettingsActivity
) : Function0<Unit> {
    override fun invoke() {
        Toast.makeText(activity, "Não foi possível preparar esta imagem", Toast.LENGTH_LONG).show()
    }
}
