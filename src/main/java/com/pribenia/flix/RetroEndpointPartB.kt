package com.pribenia.flix

/**
 * One part of the retro server's endpoint, which RetroEndpointGuard rebuilds and checks. This build
 * ships no endpoint: the part is empty, so the guard refuses and the retro screens stay locked.
 */
object RetroEndpointPartB {
    val encodedOddHex: Array<String> = emptyArray()
}
