package com.pribenia.flix

import android.os.Looper
import java.net.BindException
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The stub on the shipped panel port (app.json points the app at 127.0.0.1:18080). */
internal fun startPanelStub(): StubServer {
    repeat(120) {
        try {
            return StubServer.start(18080)
        } catch (_: BindException) {
            Thread.sleep(500)
        }
    }
    return StubServer.start(18080)
}

/** Runs the main looper until the condition holds (10 s at most). */
internal fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out (P2P: ${NodeP2PEngine.lastError.get()})" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
