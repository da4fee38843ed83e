package com.pribenia.flix

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

// The home and settings screens that open this dialog are written by later areas: here a plain
// Activity holds the HomeVpnUiDelegate and its DNS button, as the home screen will.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoTunnelVpnBuilder::class])
class DnsVpnDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun off() = DnsVpnController.stopVpn(app)

    @Test
    fun dialogTurnsTheVpnOnAndOffAndShowsTheStatus() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val delegate = HomeVpnUiDelegate(activity)
        val dnsButton = View(activity)
        delegate.bindButton(dnsButton)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        dnsButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val status = dialog.findViewById<TextView>(R.id.txtDnsVpnStatus)
        assertEquals("Desativado • DNS do sistema em uso", status.text.toString())

        // On: the user picks Cloudflare, Android asks for consent, the user allows, the tunnel starts
        dialog.findViewById<Button>(R.id.btnDnsVpnCloudflare).performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.action.PREPARE", consent.intent.action)
        assertEquals("Criando túnel seguro • Cloudflare...", status.text.toString())
        ShadowVpnService.setPrepareResult(null)
        assertTrue(delegate.handleActivityResult(consent.requestCode, Activity.RESULT_OK))
        val start = shadowOf(app).nextStartedService
        assertEquals(DnsVpnTunnelService.ACTION_START, start.action)
        assertEquals("1.1.1.1", start.getStringExtra(DnsVpnTunnelService.EXTRA_DNS_1))
        assertEquals("Cloudflare", DnsVpnPreferences.loadProfile(app).name)

        // Off
        dialog.findViewById<Button>(R.id.btnDnsVpnDisconnect).performClick()
        assertEquals("Desativado • DNS do sistema em uso", status.text.toString())
        assertEquals(DnsVpnTunnelService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(DnsVpnPreferences.isVpnEnabled(app))

        // On again (consent already given): the service runs up to the tunnel interface, which
        // Robolectric does not give, and its error is shown
        dialog.findViewById<Button>(R.id.btnDnsVpnOpenDns).performClick()
        Robolectric.buildService(DnsVpnTunnelService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertEquals("⚠ Não foi possível criar a interface VPN", status.text.toString())
        assertFalse(dialog.findViewById<Button>(R.id.btnDnsVpnDisconnect).isEnabled)
        delegate.release()
    }
}
