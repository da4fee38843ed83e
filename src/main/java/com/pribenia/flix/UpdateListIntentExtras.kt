/*
 * Adds extras to an intent that mark a manual update started from the settings screen and skip
 * auth validation.
 */
package com.pribenia.flix

import android.content.Intent

internal object UpdateListIntentExtras : Function1<Intent, Unit> {
    override fun invoke(intent: Intent) {
        intent.putExtra("skip_auth_validation", true)
        intent.putExtra("manual_update", true)
        intent.putExtra("update_reason", "settings_screen")
    }
}
