/*
 * Describes a DNS profile as two plain addresses plus an optional DNS-over-HTTPS URL, host and
 * bootstrap addresses. Three built-in profiles are collected in ALL for matching by address.
 */
package com.pribenia.flix

data class DnsVpnProfile(
    val name: String,
    val dns1: String,
    val dns2: String,
    val dohUrl: String = "",
    val dohHost: String = "",
    val bootstrapIps: List<String> = emptyList()
) {
    /**
     * Trimmed addresses that match a built-in return that built-in whole; anything else gets
     * Cloudflare's addresses and DoH settings, keeping only this name unless it is blank.
     */
    fun withOfficialTransport(): DnsVpnProfile {
        val currentDns1 = dns1.trim()
        val currentDns2 = dns2.trim()
        return ALL.firstOrNull { it.dns1 == currentDns1 && it.dns2 == currentDns2 }
            ?: CLOUDFLARE.copy(name = name.ifBlank { CLOUDFLARE.name })
    }

    companion object {
    val DEFAULT = DnsVpnProfile("Google DNS", "8.8.8.8", "8.8.4.4", "https://dns.google/dns-query", "dns.google", listOf("8.8.8.8", "8.8.4.4"))
    val CLOUDFLARE = DnsVpnProfile("Cloudflare", "1.1.1.1", "1.0.0.1", "https://cloudflare-dns.com/dns-query", "cloudflare-dns.com", listOf("1.1.1.1", "1.0.0.1"))
    val OPENDNS = DnsVpnProfile("OpenDNS", "208.67.222.222", "208.67.220.220", "https://doh.opendns.com/dns-query", "doh.opendns.com", listOf("208.67.222.222", "208.67.220.220"))

    val ALL = listOf(DEFAULT, CLOUDFLARE, OPENDNS)
}
}
