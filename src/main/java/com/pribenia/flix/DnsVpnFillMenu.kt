/*
 * Callback that rebuilds the settings menu, but only while the menu column exists and the activity
 * is neither finishing nor destroyed.
 */
package com.pribenia.flix

internal class DnsVpnFillMenu(
    private val activity: GoogleTvSettingsActivity
) : Function0<Unit> {
    override fun invoke() {
        if (activity.menuColumn != null && !activity.isFinishing && !activity.isDestroyed) {
            activity.fillMenu()
        }
    }
}
