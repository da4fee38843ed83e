package com.pribenia.flix

import android.net.VpnService
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

// The device's VPN parts, which Robolectric does not give (their real bodies call Android-only
// libcore methods): DnsVpnTunnelService's own code runs up to them.

/** protect(DatagramSocket): the socket is left outside the tunnel, i.e. used as it is. */
@Implements(VpnService::class)
class ProtectingVpnHost : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}

/** VpnService.Builder takes the configuration; like a device that gives no interface, it establishes none. */
@Implements(VpnService.Builder::class)
class NoTunnelVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder
}
