/*
 * Runs the phone controller server through RetroWebControllerSession and talks to it over HTTP on
 * 127.0.0.1. The page carries the game title and the button markup. Each POST to /input with b and
 * p becomes a listener call on the main looper. A second acquire reuses the running server for the
 * next screen.
 */
package com.pribenia.flix

import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Job 4: the phone page on the TV's local port passes button presses to the listener. */
@RunWith(RobolectricTestRunner::class)
class RetroWebControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    private class Presses : RetroWebControllerServer.Listener {
        val seen = mutableListOf<Pair<Int, Boolean>>()
        override fun onWebControllerButton(button: Int, pressed: Boolean) {
            seen += button to pressed
        }
    }

    @After
    fun stop() = RetroWebControllerSession.stop()

    /**
     * HttpURLConnection throws from inputStream on error codes, so the body of any response from
     * 400 up is read from errorStream.
     */
    private fun request(port: Int, method: String, path: String): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return code to body
    }

    @Test
    fun phonePagePressesReachTheListener() {
        val first = Presses()
        val server = RetroWebControllerSession.acquire(context, "Chrono Quest", "snes", first)!!
        val page = request(server.port, "GET", "/").second
        assertTrue(page.contains("Chrono Quest") && page.contains("data-b=\"4\">A</button>"))

        assertEquals(200, request(server.port, "POST", "/input?b=4&p=1").first)
        assertEquals(200, request(server.port, "POST", "/input?b=4&p=0").first)
        // Button 16 is refused with 400 and must never reach the listener.
        assertEquals(400, request(server.port, "POST", "/input?b=16&p=1").first)
        // Presses are delivered on the main looper, so the looper is idled before seen is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(4 to true, 4 to false), first.seen)

        // the next screen keeps the same server and gets the presses from then on
        val second = Presses()
        assertSame(server, RetroWebControllerSession.acquire(context, "Sonic Dash", "megadrive", second))
        // Once first is detached, only second receives presses, and /session must report the
        // newest core.
        RetroWebControllerSession.detach(first)
        request(server.port, "POST", "/input?b=6&p=1")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(6 to true), second.seen)
        assertTrue(request(server.port, "GET", "/session").second.contains("\"core\":\"megadrive\""))
    }
}
