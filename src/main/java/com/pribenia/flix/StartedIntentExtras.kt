/*
 * Puts three fixed extras on an intent: a flag to skip auth validation, a manual-update flag, and
 * the reason launcher_manual.
 */
package com.pribenia.flix

object StartedIntentExtras : (android.content.Intent) -> Unit {
  override fun invoke(intent: android.content.Intent) {
    intent.putExtra("skip_auth_validation", true)
    intent.putExtra("manual_update", true)
    intent.putExtra("update_reason", "launcher_manual")
  }
}
