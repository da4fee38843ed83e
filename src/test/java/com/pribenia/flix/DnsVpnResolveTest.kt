/*
 * Tests the DNS path of the tunnel. This covers DnsVpnPacketCodec parsing and building IPv4/UDP
 * packets, DnsVpnTunnelService answering a query through the chosen resolver, the app's HTTP
 * clients resolving through that resolver, and the preference fingerprint. Queries are written in
 * DNS wire format by aQuery, then wrapped in an IPv4/UDP packet through the codec's reply builder
 * with the two ends swapped. DnsStub and StubServer run locally, and each test stops them in a
 * finally block, so a failed assertion does not leave them running.
 */
package com.pribenia.flix

import java.io.File
import java.io.FileOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.DnsStub
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class DnsVpnResolveTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both addresses serve only as the two ends of the packets: vpnDns is the tunnel's resolver
     * side, and device is the querying side.
     */
    private val vpnDns = byteArrayOf(10, 111, 222.toByte(), 1)
    private val device = byteArrayOf(10, 111, 222.toByte(), 2)

    /**
     * Writes a 12-byte header with the given id, flags 0x0100 (recursion desired) and one
     * question. Then it writes the name as length-prefixed labels ending in a zero byte, followed
     * by type 1 (A) and class 1 (IN). For a.test this gives 12 + 2 + 5 + 1 + 4 = 24 bytes.
     */
    private fun aQuery(name: String, id: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeShort(id); writeShort(0x0100); writeShort(1); writeShort(0); writeShort(0); writeShort(0)
            name.split('.').forEach { writeByte(it.length); writeBytes(it) }
            writeByte(0); writeShort(1); writeShort(1)
        }
        return bytes.toByteArray()
    }

    // The codec builds packets from the VPN's DNS address (port 53); swapping the roles gives the
    // device's query to that address.
    private fun packetToVpnDns(dns: ByteArray) = DnsVpnPacketCodec.buildIpv4UdpResponse(
        DnsVpnPacketCodec.Query(vpnDns, device, 53, 0x0abc, ByteArray(0)), dns)!!

    @Test
    @Config(shadows = [ProtectingVpnHost::class])
    fun tunnelAnswersADnsQueryThroughTheChosenResolver() {
        val dnsServer = DnsStub.start()
        val replies = File.createTempFile("tunnel", ".out").apply { deleteOnExit() }
        val service = Robolectric.buildService(DnsVpnTunnelService::class.java).get()
        // Points the service at the local stub resolver and sends its output to a temp file, so
        // the reply packets it writes can be read back.
        service.activeProfile = DnsVpnProfile("DNS local", "127.0.0.1", "")
        service.output = FileOutputStream(replies)
        DnsVpnTunnelService.running.set(true) // the interface is up (establish is the host's part)
        try {
            val packet = packetToVpnDns(aQuery("xtream.flix.test", 0x4242))
            // The packet is parsed as the service would parse one read from the tunnel, and the
            // query is handed straight to resolveAndReply; the file is read only after the finally
            // block.
            service.resolveAndReply(DnsVpnPacketCodec.parseIpv4UdpDns(packet, packet.size)!!)
        } finally {
            DnsVpnTunnelService.running.set(false)
            dnsServer.stop()
        }
        val reply = replies.readBytes()
        // The reply still parses as a query because the query was sent from port 53, so the
        // swapped reply is addressed to port 53 too.
        val answer = DnsVpnPacketCodec.parseIpv4UdpDns(reply, reply.size)!!
        assertArrayEquals(vpnDns, answer.sourceAddress)
        assertArrayEquals(device, answer.destinationAddress)
        val dns = answer.dnsPayload
        // Byte 0 is the high byte of the DNS id, so the echoed 0x4242 gives 0x42; byte 7 is the
        // low byte of the answer count.
        assertEquals(0x42, dns[0].toInt())
        assertEquals(1, dns[7].toInt()) // one answer
        // The last four bytes are the A record's address, which the stub answered with 127.0.0.1.
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), dns.copyOfRange(dns.size - 4, dns.size))
    }

    @Test
    fun appHttpCallsResolveThroughTheChosenDns() {
        val server = StubServer.start(0)
        val dnsServer = DnsStub.start()
        try {
            DnsVpnPreferences.activateProfile(app, DnsVpnProfile("DNS local", "127.0.0.1", ""))
            // The .test name is not resolvable by public DNS, so a reply from the stub server
            // shows that each builder resolved the host through the active profile.
            for (builder in listOf(AppHttpClientFactory.newBuilder(app), AppHttpClientFactory.newXtreamBuilder(app))) {
                val url = "http://xtream.flix.test:${server.port()}/player_api.php?username=teste&password=teste123"
                builder.build().newCall(Request.Builder().url(url).build()).execute().use {
                    assertTrue(it.body!!.string().contains("\"username\":\"teste\""))
                }
            }
        } finally {
            // Restores the system DNS even when an assertion failed.
            DnsVpnPreferences.disable(app)
            dnsServer.stop()
            server.stop()
        }
    }

    @Test
    fun codecAnswersOnlyDnsQueriesAndSwapsTheEnds() {
        val dns = aQuery("a.test", 7)
        val query = DnsVpnPacketCodec.Query(device, vpnDns, 40000, 99, dns)
        val reply = DnsVpnPacketCodec.buildIpv4UdpResponse(query, dns)!!
        // IPv4 header checksum verifies; ports and addresses are swapped; id echoed
        var sum = 0
        // Adds the twenty header bytes as 16-bit words and folds the carries back in; with a
        // correct checksum the ones'-complement sum is 0xffff.
        for (i in 0 until 20 step 2) sum += ((reply[i].toInt() and 0xff) shl 8) or (reply[i + 1].toInt() and 0xff)
        while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
        assertEquals(0xffff, sum)
        // Bytes 4-5 are the IPv4 identification, taken from the query's fourth value 99; bytes
        // 22-23 are the UDP destination port, the query's source port 40000.
        assertEquals(99, ((reply[4].toInt() and 0xff) shl 8) or (reply[5].toInt() and 0xff))
        assertEquals(40000, ((reply[22].toInt() and 0xff) shl 8) or (reply[23].toInt() and 0xff))
        // a reply (to port 40000) is no query; a query to port 53 parses back
        assertNull(DnsVpnPacketCodec.parseIpv4UdpDns(reply, reply.size))
        val packet = packetToVpnDns(dns)
        assertArrayEquals(dns, DnsVpnPacketCodec.parseIpv4UdpDns(packet, packet.size)!!.dnsPayload)
        // not UDP, fragmented, too short
        assertNull(DnsVpnPacketCodec.parseIpv4UdpDns(packet.copyOf().also { it[9] = 6 }, packet.size))
        assertNull(DnsVpnPacketCodec.parseIpv4UdpDns(packet.copyOf().also { it[6] = 0x20 }, packet.size))
        assertNull(DnsVpnPacketCodec.parseIpv4UdpDns(packet, 39))
        // A DNS payload of 11 bytes is shorter than the 12-byte DNS header, so no response is
        // built.
        assertNull(DnsVpnPacketCodec.buildIpv4UdpResponse(query, ByteArray(11)))
    }

    @Test
    fun fingerprintFollowsProfileAndSwitchButNotAutoReconnect() {
        // The fingerprint joins the enabled flag, the primary, the secondary and the lower-cased
        // name with '|' (Meu DNS becomes meu dns), so toggling auto-reconnect leaves it unchanged.
        val off = DnsVpnPreferences.configurationFingerprint(app)
        DnsVpnPreferences.setAutoReconnect(app, true)
        assertEquals(off, DnsVpnPreferences.configurationFingerprint(app))
        DnsVpnPreferences.activateProfile(app, DnsVpnProfile("Meu DNS", "1.0.0.1", "1.1.1.1"))
        assertEquals("1|1.0.0.1|1.1.1.1|meu dns", DnsVpnPreferences.configurationFingerprint(app))
        // the addresses of a built-in profile load as that profile; a bad primary falls back to Google
        DnsVpnPreferences.saveProfile(app, DnsVpnProfile("x", "208.67.222.222", "208.67.220.220"))
        assertEquals(DnsVpnProfile.OPENDNS, DnsVpnPreferences.loadProfile(app))
        DnsVpnPreferences.saveProfile(app, DnsVpnProfile("y", "999.1.1.1", "bad"))
        assertEquals("1|8.8.8.8||y", DnsVpnPreferences.configurationFingerprint(app))
        assertNotEquals(off, DnsVpnPreferences.configurationFingerprint(app))
    }
}
