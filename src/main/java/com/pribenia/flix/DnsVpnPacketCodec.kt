/*
 * Turns raw IPv4 packets that carry DNS queries into Query records and builds the matching
 * IPv4/UDP reply packets. parseIpv4UdpDns accepts only unfragmented UDP packets sent to port 53.
 * It keeps the addresses, source port and IP identification that buildIpv4UdpResponse needs to
 * address the reply. The reply swaps the two addresses, is sent from port 53 to the asker's port,
 * and gets its IP header and UDP checksums from the shared ones'-complement helpers.
 */
package com.pribenia.flix

internal object DnsVpnPacketCodec {

    data class Query(
        val sourceAddress: ByteArray,
        val destinationAddress: ByteArray,
        val sourcePort: Int,
        val identification: Int,
        val dnsPayload: ByteArray
    )

    fun parseIpv4UdpDns(packet: ByteArray, length: Int): Query? {
        /**
         * 40 bytes is the smallest useful packet: a 20-byte IP header, an 8-byte UDP header and a
         * 12-byte DNS header.
         */
        if (length < 40 || length > packet.size) return null
        val version = (packet[0].toInt() ushr 4) and 0x0f
        if (version != 4) return null
        /**
         * Header length is counted in 32-bit words, e.g. first byte 0x45 gives 5 * 4 = 20 bytes.
         */
        val headerLength = (packet[0].toInt() and 0x0f) * 4
        if (headerLength < 20 || headerLength + 8 > length) return null
        /**
         * Protocol number 17 is UDP.
         */
        if ((packet[9].toInt() and 0xff) != 17) return null
        val fragment = readU16(packet, 6)
        // Fragmented packets (offset set or more-fragments flag) are not handled
        if ((fragment and 0x1fff) != 0 || (fragment and 0x2000) != 0) return null
        val declaredLength = readU16(packet, 2)
        if (declaredLength > length) return null
        /**
         * A declared total length of zero falls back to the number of bytes actually read.
         */
        val totalLength = if (declaredLength > 0) declaredLength else length
        val udpOffset = headerLength
        val sourcePort = readU16(packet, udpOffset)
        val destinationPort = readU16(packet, udpOffset + 2)
        if (destinationPort != 53 || sourcePort <= 0) return null
        val udpLength = readU16(packet, udpOffset + 4)
        /**
         * 20 is the UDP header plus the DNS header; e.g. a UDP length of 40 leaves a 32-byte DNS
         * payload.
         */
        if (udpLength < 20 || udpOffset + udpLength > totalLength) return null
        val dnsLength = udpLength - 8
        if (dnsLength < 12 || dnsLength > 4096) return null
        val dnsOffset = udpOffset + 8
        /**
         * copyOfRange copies, so the Query does not share the caller's packet buffer.
         */
        return Query(
            sourceAddress = packet.copyOfRange(12, 16),
            destinationAddress = packet.copyOfRange(16, 20),
            sourcePort = sourcePort,
            identification = readU16(packet, 4),
            dnsPayload = packet.copyOfRange(dnsOffset, dnsOffset + dnsLength)
        )
    }

    fun buildIpv4UdpResponse(query: Query, dnsResponse: ByteArray): ByteArray? {
        // Anything shorter than a DNS header or longer than 8192 bytes is refused.
        if (dnsResponse.size !in 12..8192) return null
        val udpLength = 8 + dnsResponse.size
        val totalLength = 20 + udpLength
        val packet = ByteArray(totalLength)

        // 0x45 means version 4 with a 20-byte header and no options.
        packet[0] = 0x45.toByte()
        packet[1] = 0
        writeU16(packet, 2, totalLength)
        // Reuses the query's identification.
        writeU16(packet, 4, query.identification)
        // Don't Fragment flag
        writeU16(packet, 6, 0x4000)
        // TTL 64; protocol 17 marks the payload as UDP.
        packet[8] = 64
        packet[9] = 17
        // Addresses are swapped so the reply goes back to the host that asked.
        query.destinationAddress.copyInto(packet, 12)
        query.sourceAddress.copyInto(packet, 16)
        // Computed while the checksum field is still zero, as the header checksum requires.
        writeU16(packet, 10, checksum(packet, 0, 20))

        writeU16(packet, 20, 53)
        writeU16(packet, 22, query.sourcePort)
        writeU16(packet, 24, udpLength)
        // Zeroed so the checksum sum below does not include a stale value.
        writeU16(packet, 26, 0)
        dnsResponse.copyInto(packet, 28)
        // The reply's addresses are passed in packet order, matching the pseudo-header of the
        // packet being built.
        val udpChecksum = udpChecksum(query.destinationAddress, query.sourceAddress, packet, 20, udpLength)
        // A computed UDP checksum of zero is transmitted as all ones
        writeU16(packet, 26, if (udpChecksum == 0) 0xffff else udpChecksum)
        return packet
    }

    /**
     * Sums the pseudo-header (both addresses, protocol 17 and the UDP length) and then the UDP
     * header and payload.
     */
    private fun udpChecksum(
        sourceAddress: ByteArray,
        destinationAddress: ByteArray,
        udpPacket: ByteArray,
        udpOffset: Int,
        udpLength: Int
    ): Int {
        var sum = 0L
        sum += wordsSum(sourceAddress, 0, 4)
        sum += wordsSum(destinationAddress, 0, 4)
        sum += 17L
        sum += udpLength.toLong()
        sum += wordsSum(udpPacket, udpOffset, udpLength)
        return finishChecksum(sum)
    }

    private fun checksum(bytes: ByteArray, offset: Int, length: Int): Int {
        return finishChecksum(wordsSum(bytes, offset, length))
    }

    private fun wordsSum(bytes: ByteArray, offset: Int, length: Int): Long {
        var sum = 0L
        var index = offset
        val end = offset + length
        // An odd trailing byte counts as the high byte of a word padded with zero.
        while (index + 1 < end) {
            sum += ((bytes[index].toInt() and 0xff) shl 8) or (bytes[index + 1].toInt() and 0xff)
            index += 2
        }
        if (index < end) {
            sum += (bytes[index].toInt() and 0xff) shl 8
        }
        return sum
    }

    private fun finishChecksum(initialSum: Long): Int {
        var sum = initialSum
        // Carries are folded back in, e.g. 0x23456 becomes 0x3456 + 0x2 = 0x3458, and its
        // complement is 0xCBA7.
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xffff) + (sum ushr 16)
        }
        return sum.inv().toInt() and 0xffff
    }

    private fun readU16(bytes: ByteArray, offset: Int): Int {
        // Out-of-range offsets read as 0 instead of throwing.
        if (offset < 0 || offset + 1 >= bytes.size) return 0
        return ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)
    }

    /**
     * Big-endian, with no bounds check; callers size the buffer beforehand.
     */
    private fun writeU16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = ((value ushr 8) and 0xff).toByte()
        bytes[offset + 1] = (value and 0xff).toByte()
    }
}
