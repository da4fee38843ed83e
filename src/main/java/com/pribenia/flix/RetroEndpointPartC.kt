package com.pribenia.flix

/**
 * The key and expected digest of the retro server's endpoint, which RetroEndpointGuard checks. This
 * build ships none: both are empty, so the guard refuses and the retro screens stay locked.
 */
object RetroEndpointPartC {
    val keyHex: Array<String> = emptyArray()
    val expectedDigest: Array<String> = emptyArray()
}
