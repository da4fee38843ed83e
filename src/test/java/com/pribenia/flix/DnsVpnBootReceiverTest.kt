/*
 * Sends BOOT_COMPLETED to the app and checks, step by step, when a tunnel start is issued. An
 * active profile, auto-reconnect and a VPN consent already granted must all hold, and stopping the
 * VPN takes the start away again.
 */
package com.pribenia.flix

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class DnsVpnBootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the next started service or null; each call consumes it, so every step sees only the
     * effect of its own broadcast.
     */
    private fun boot(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootRestartsTheTunnelOnlyWhenItWasOnWithAutoReconnect() {
        assertNull(boot())

        DnsVpnPreferences.activateProfile(app, DnsVpnProfile.OPENDNS)
        assertNull(boot())

        DnsVpnPreferences.setAutoReconnect(app, true)
        assertNull(boot()) // the VPN consent was withdrawn: a receiver cannot ask for it

        // A null prepare result means consent is already given, which is the last condition the
        // boot path needs.
        ShadowVpnService.setPrepareResult(null)
        val start = boot()!!
        assertEquals(DnsVpnTunnelService.ACTION_START, start.action)
        assertEquals("208.67.222.222", start.getStringExtra(DnsVpnTunnelService.EXTRA_DNS_1))
        assertEquals(DnsVpnController.Status.CONNECTING, DnsVpnController.status)

        DnsVpnController.stopVpn(app)
        assertNull(boot())
    }
}
