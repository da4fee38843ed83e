/*
 * Shows the VPN modal through a new HomeVpnUiDelegate and silently ignores any exception it
 * throws.
 */
package com.pribenia.flix

import android.app.Activity

internal class OpenDnsVpnAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        try {
            HomeVpnUiDelegate(activity).showVpnModal()
        } catch (e: Exception) {
        }
    }
}
