package com.pribenia.flix

// SHELL: stands in for src/pending/.../DnsAppResolver.kt until the DNS/VPN area brings it back
// (it needs DnsVpnTunnelService); MultiServerManager clears its cache on a server switch. This
// shell resolves nothing, so it keeps no cache.
object DnsAppResolver {
    fun clearCache() = Unit
}
