package com.pribenia.flix

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds (10 s at most). */
internal fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out (P2P: ${NodeP2PEngine.lastError.get()})" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
