package com.pribenia.flix

// SHELL: placeholder until the player area brings PreloadedPlayerStore back from src/pending; before it no
// player exists, so release() (called by DnsVpnController when the DNS route changes) has none to free.
object PreloadedPlayerStore {
    fun release() {}
}
