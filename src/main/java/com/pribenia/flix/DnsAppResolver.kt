/*
 * Resolves hostnames for OkHttp clients, either by querying the two DNS servers of a saved profile
 * over UDP with a TCP retry, or through the system resolver. applyTo gives each client its own
 * connection pool and a Dns whose lookups go through resolveWithProfile, which checks the cache,
 * picks a route from DnsVpnPreferences and DnsVpnTunnelService.isRunning, and caches any non-empty
 * answer. The cache, the generation counter and the list of pools are shared by all clients.
 * clearCache bumps the generation, so older cache keys stop matching, and evicts every live pool
 * so pooled connections opened with earlier answers are dropped.
 */
package com.pribenia.flix

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.lang.ref.WeakReference
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient

object DnsAppResolver {
    private const val DNS_PORT = 53
    private const val DNS_TIMEOUT_MS = 1_400
    private const val DNS_TCP_TIMEOUT_MS = 2_200
    /**
     * Three minutes, that is 3 * 60 * 1,000 = 180,000 ms, measured from when the answer was
     * stored.
     */
    private const val CACHE_TTL_MS = 3 * 60 * 1_000L

    private val cache = ConcurrentHashMap<String, CacheEntry>()
    /**
     * Every cache key starts with this number, so incrementing it orphans all existing entries at
     * once.
     */
    private val generation = AtomicInteger(1)
    /**
     * Weak references let a discarded client's pool be collected; cleared references are pruned in
     * clearCache.
     */
    private val connectionPools = CopyOnWriteArrayList<WeakReference<ConnectionPool>>()

    fun applyTo(
        builder: OkHttpClient.Builder,
        context: Context,
    ) {
        // A pool per call is what lets clearCache close connections that were opened with
        // addresses resolved earlier.
        val pool = ConnectionPool()
        connectionPools += WeakReference(pool)
        builder
            .connectionPool(pool)
            .dns(buildDns(context))
    }

    fun buildDns(context: Context): Dns {
        // The application context is captured so the Dns object does not keep a shorter-lived
        // context reachable.
        val appContext = context.applicationContext
        return object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                return resolveWithProfile(appContext, hostname)
            }
        }
    }

    fun clearCache() {
        cache.clear()
        generation.incrementAndGet()
        // One pass does two jobs: a collected reference returns true and is removed, while a live
        // pool is evicted and kept; runCatching stops one failing pool from skipping the rest.
        connectionPools.removeAll { ref ->
            val pool = ref.get()
            if (pool == null) {
                true
            } else {
                runCatching { pool.evictAll() }
                false
            }
        }
    }

    fun resolveWithProfile(context: Context, hostname: String): List<InetAddress> {
        // " Example.com. " becomes "Example.com", so names with and without the root dot share an
        // entry.
        val cleanHost = hostname.trim().trimEnd('.')
        if (cleanHost.isBlank()) throw UnknownHostException("hostname is blank")
        // IP literals skip the cache and any DNS query.
        if (isNumericHost(cleanHost)) return listOf(InetAddress.getByName(cleanHost))

        val appContext = context.applicationContext
        val routeMode = DnsVpnPreferences.configurationFingerprint(appContext)
        // For example, with generation 1 the key is "1|<fingerprint>|example.com"; a changed
        // fingerprint or a clearCache call gives a new key.
        val key = "${generation.get()}|$routeMode|${cleanHost.lowercase(Locale.US)}"
        val now = System.currentTimeMillis()
        // A stale or empty entry is ignored rather than removed; the next successful lookup
        // overwrites it.
        cache[key]?.takeIf { now - it.savedAt <= CACHE_TTL_MS && it.addresses.isNotEmpty() }?.let {
            return it.addresses.toList()
        }

        val vpnRunning = DnsVpnTunnelService.isRunning
        // The profile servers are queried only when the preference is on and the tunnel is not
        // running.
        val directAddresses = if (DnsVpnPreferences.isVpnEnabled(appContext) && !vpnRunning) {
            val profile = DnsVpnPreferences.loadProfile(appContext)
            resolveAgainstServers(cleanHost, listOf(profile.dns1, profile.dns2))
        } else {
            emptyList()
        }

        val addresses = if (vpnRunning) {
            Dns.SYSTEM.lookup(cleanHost)
        } else {
            // An empty direct result, including every server timing out, falls back to the system
            // resolver.
            directAddresses.ifEmpty {
                Dns.SYSTEM.lookup(cleanHost)
            }
        }

        // Failures throw before the cache write, so they are retried on the next call.
        if (addresses.isEmpty()) throw UnknownHostException(cleanHost)
        cache[key] = CacheEntry(addresses, now)
        return addresses.toList()
    }

    // Queries each server in turn and stops at the first one that returns addresses; IPv4 sorted first.
    private fun resolveAgainstServers(hostname: String, servers: List<String>): List<InetAddress> {
        val result = linkedSetOf<InetAddress>()
        // Blank and repeated server strings are dropped, so two identical profile entries are
        // queried once.
        for (server in servers
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        ) {
            // Timeouts, bad server strings and socket errors all count as no answer and move on to
            // the next server.
            val addresses = runCatching { queryRecords(server, hostname) }.getOrElse { emptyList() }
            result += addresses
            if (result.isNotEmpty()) break
        }
        // false sorts before true, so IPv4 comes first; the stable sort keeps server order within
        // each family.
        return result.sortedWith(compareBy { address -> address !is Inet4Address })
    }

    private fun queryRecords(serverIp: String, hostname: String): List<InetAddress> {
        val ipv4 = query(serverIp, hostname, 1)
        // AAAA (type 28) is asked only when A (type 1) returns nothing, so a dual-stack host
        // yields only IPv4.
        val ipv6 = if (ipv4.isEmpty()) query(serverIp, hostname, 28) else emptyList()
        return (ipv4 + ipv6).distinctBy { it.hostAddress }
    }

    private fun query(serverIp: String, hostname: String, type: Int): List<InetAddress> {
        val query = buildQuery(hostname, type)
        val udp = queryUdp(serverIp, query)
        // TCP is tried only when UDP returned no addresses and the TC flag was set.
        if (udp.addresses.isNotEmpty() || !udp.truncated) return udp.addresses
        return queryTcp(serverIp, query).addresses
    }

    private fun queryUdp(serverIp: String, query: DnsQuery): DnsResponse {
        DatagramSocket().use { socket ->
            socket.soTimeout = DNS_TIMEOUT_MS
            val server = InetAddress.getByName(serverIp)
            socket.send(DatagramPacket(query.bytes, query.bytes.size, server, DNS_PORT))
            // A datagram larger than 4096 bytes is cut to the buffer; packet.length gives the
            // bytes actually received.
            val response = ByteArray(4096)
            val packet = DatagramPacket(response, response.size)
            socket.receive(packet)
            return parseResponse(response, packet.length, query.id)
        }
    }

    private fun queryTcp(serverIp: String, query: DnsQuery): DnsResponse {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(InetAddress.getByName(serverIp), DNS_PORT), DNS_TCP_TIMEOUT_MS)
            socket.soTimeout = DNS_TCP_TIMEOUT_MS

            DataOutputStream(BufferedOutputStream(socket.getOutputStream())).apply {
                // DNS over TCP prefixes each message with its length as a two-byte big-endian
                // count.
                writeShort(query.bytes.size)
                write(query.bytes)
                flush()
            }

            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            val length = input.readUnsignedShort().coerceAtMost(65_535)
            // Twelve bytes is the fixed header size; anything shorter cannot be parsed.
            if (length < 12) return DnsResponse(emptyList(), truncated = false)

            val response = ByteArray(length)
            input.readFully(response)
            return parseResponse(response, length, query.id)
        }
    }

    private fun buildQuery(hostname: String, type: Int): DnsQuery {
        val buffer = ByteArrayOutputStream()
        // The ID is the low 16 bits of the time mixed with the thread's identity hash;
        // parseResponse rejects replies that do not echo it.
        val id = (System.nanoTime() xor System.identityHashCode(Thread.currentThread()).toLong() and 0xffff).toInt()
        DataOutputStream(buffer).use { out ->
            // Header: id, recursion desired, one question
            out.writeShort(id)
            // 0x0100 sets only the recursion-desired bit.
            out.writeShort(0x0100)
            out.writeShort(1)
            out.writeShort(0)
            out.writeShort(0)
            out.writeShort(0)
            hostname
                .trim()
                .trimEnd('.')
                .split('.')
                .filter { it.isNotBlank() }
                .forEach { label ->
                    val bytes = label.toByteArray(Charsets.UTF_8)
                    // A label longer than 63 bytes is cut to its first 63 bytes, the most a length
                    // byte may state.
                    out.writeByte(bytes.size.coerceAtMost(63))
                    out.write(bytes, 0, bytes.size.coerceAtMost(63))
                }
            // The zero-length label ends the name; the question type and class IN (1) follow.
            out.writeByte(0)
            out.writeShort(type)
            out.writeShort(1)
        }
        return DnsQuery(id, buffer.toByteArray())
    }

    private fun parseResponse(
        buffer: ByteArray,
        length: Int,
        expectedId: Int,
    ): DnsResponse {
        if (length < 12) return DnsResponse(emptyList(), truncated = false)
        val id = readUnsignedShort(buffer, 0)
        if (id != expectedId) return DnsResponse(emptyList(), truncated = false)
        val flags = readUnsignedShort(buffer, 2)
        // These masks read the QR, TC and RCODE fields; any nonzero RCODE, such as 3 for a missing
        // name, yields no addresses.
        val isResponse = flags and 0x8000 != 0
        val truncated = flags and 0x0200 != 0
        val rcode = flags and 0x000f
        if (!isResponse || rcode != 0) return DnsResponse(emptyList(), truncated)

        val questionCount = readUnsignedShort(buffer, 4)
        val answerCount = readUnsignedShort(buffer, 6)
        val nsCount = readUnsignedShort(buffer, 8)
        val arCount = readUnsignedShort(buffer, 10)
        var offset = 12
        repeat(questionCount) {
            // Each question is its name plus four bytes for type and class.
            offset = skipName(buffer, offset, length) + 4
            if (offset > length) return DnsResponse(emptyList(), truncated)
        }

        // Answer, authority and additional records are walked together, so address records from
        // any section are collected.
        val totalRecords = answerCount + nsCount + arCount
        val addresses = linkedSetOf<InetAddress>()
        for (record in 0 until totalRecords) {
            if (offset >= length) break
            offset = skipName(buffer, offset, length)
            // Ten fixed bytes follow the name: type 2, class 2, TTL 4, data length 2.
            if (offset + 10 > length) break
            val type = readUnsignedShort(buffer, offset)
            val clazz = readUnsignedShort(buffer, offset + 2)
            val rdLength = readUnsignedShort(buffer, offset + 8)
            val rdOffset = offset + 10
            if (rdLength < 0 || rdOffset + rdLength > length) break

            // For example, a record at 40 whose name is a two-byte pointer has its type at 42 and
            // its length at 50, its data starts at 52, and with four bytes of data the next record
            // starts at 56; CNAME and other types are stepped over.
            if (clazz == 1 && type == 1 && rdLength == 4) {
                runCatching {
                    val data = buffer.copyOfRange(rdOffset, rdOffset + 4)
                    InetAddress.getByAddress(data)
                }.getOrNull()?.let { addresses += it }
            } else if (clazz == 1 && type == 28 && rdLength == 16) {
                runCatching {
                    val data = buffer.copyOfRange(rdOffset, rdOffset + 16)
                    InetAddress.getByAddress(data)
                }.getOrNull()?.let { addresses += it }
            }
            offset += 10 + rdLength
        }
        return DnsResponse(addresses.toList(), truncated)
    }

    /**
     * Returns the offset just past a name, or length when the name runs off the end or uses a
     * reserved length byte, which ends the record loop. For example, "03 w w w 00" at 12 returns
     * 17, and a compression pointer ends the name after two bytes. The guard caps the loop at 256
     * labels.
     */
    private fun skipName(buffer: ByteArray, start: Int, length: Int): Int {
        var offset = start
        var guard = 0
        while (offset < length && guard++ < 256) {
            val value = buffer[offset].toInt() and 0xff
            if (value == 0) return offset + 1
            if (value and 0xc0 == 0xc0) return (offset + 2).coerceAtMost(length)
            if (value > 63 || offset + value + 1 > length) return length
            offset += value + 1
        }
        return length
    }

    /**
     * Returns 0 when fewer than two bytes remain in the array.
     */
    private fun readUnsignedShort(buffer: ByteArray, offset: Int): Int {
        if (offset + 1 >= buffer.size) return 0
        return ((buffer[offset].toInt() and 0xff) shl 8) or (buffer[offset + 1].toInt() and 0xff)
    }

    private fun isNumericHost(host: String): Boolean {
        val candidate = host.trim().removePrefix("[").removeSuffix("]")
        if (candidate.contains(':')) return runCatching { InetAddress.getByName(candidate) }.isSuccess
        val parts = candidate.split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotBlank() && part.length <= 3 && part.all { it.isDigit() } && part.toIntOrNull() in 0..255
        }
    }

    private data class CacheEntry(
        val addresses: List<InetAddress>,
        val savedAt: Long,
    )

    private data class DnsQuery(
        val id: Int,
        val bytes: ByteArray,
    )

    private data class DnsResponse(
        val addresses: List<InetAddress>,
        val truncated: Boolean,
    )
}
