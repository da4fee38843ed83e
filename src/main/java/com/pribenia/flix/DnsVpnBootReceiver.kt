/*
 * After a boot or an app update, restarts the DNS VPN in the background, but only when it is
 * enabled and set to reconnect, and not on Fire TV.
 */
package com.pribenia.flix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

class DnsVpnBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        // Não inicia a VPN de DNS automaticamente em Fire TV.
        if (runCatching { TvPerformanceProfiles.detect(context).fireTv }.getOrDefault(false)) return

        if (!DnsVpnPreferences.isVpnEnabled(context)) return
        if (!DnsVpnPreferences.isAutoReconnect(context)) return
        // A non-null result means the user must still grant VPN consent, which a receiver cannot
        // ask for.
        if (VpnService.prepare(context) != null) return

        DnsVpnController.startVpnBackground(context, DnsVpnPreferences.loadProfile(context))
    }
}
