/*
 * Starts a netplay room on a stub server, joins it as a second player and checks that a third join
 * is refused. It then connects two NetplayClients and waits until the save state, chat and button
 * inputs have passed between them. Each Player records what its client's callbacks deliver, and
 * waitFor polls those records while it keeps the main looper running. The client is created with a
 * connect call, and each one is kept in clients so the teardown can close it before stopping the
 * server.
 */
package com.pribenia.flix

import java.io.IOException
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/** Job 5, behind the guard: rooms on the stub, then two players' chat, inputs and save state. */
@RunWith(RobolectricTestRunner::class)
class NetplayRoomsTest {
    /**
     * Port 0 lets the stub take any free port; baseUrl() reports the one it got.
     */
    private val server = StubServer.start(0)
    private val clients = mutableListOf<NetplayClient>()

    @After
    fun stop() {
        clients.forEach { it.close() }
        server.stop()
    }

    private class Player {
        /**
         * Synchronized because the client's callbacks append to these lists while the test thread
         * reads them.
         */
        val chat: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val inputs: MutableList<Triple<Int, Int, Boolean>> = Collections.synchronizedList(mutableListOf())
        var assigned = 0
        var ready = false
        var loadedState: ByteArray? = null
    }

    /**
     * The host passes its state bytes and the guest passes null, so onCreateSaveState gives the
     * guest nothing to offer. Any sync failure fails the test at once.
     */
    private fun client(seat: NetplayRoomsActivity.Seat, player: Player, state: ByteArray?) = NetplayClient(
        seat.host, seat.port, seat.room.id, seat.token, seat.player,
        onStatus = {}, onPlayerAssigned = { player.assigned = it },
        onInput = { p, b, pressed -> player.inputs += Triple(p, b, pressed) },
        onPlayers = {}, onRoster = { _, _ -> },
        onChat = { peer, message -> player.chat += "${peer.nickname}: $message" },
        onPing = {}, onConnection = {}, onSyncReset = {},
        onCreateSaveState = { state },
        onLoadSaveState = { player.loadedState = it; true },
        onSyncReady = { player.ready = true }, onSyncFailed = { fail("sync failed: $it") }
    ).also { clients += it; it.connect() }

    /**
     * Gives up after 10 s. Each pass idles the main looper so posted callbacks can run, then
     * sleeps 10 ms.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            ShadowLooper.idleMainLooper()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    @Test
    fun twoPlayersShareARoomChatInputsAndSaveState() {
        val base = server.baseUrl()
        val ana = NetplayRoomsActivity.createRoom(base, "castle-hunter", "Castle Hunter", "snes", "Ana")
        assertEquals(1, ana.player)
        // The new room is listed with one of its two seats taken.
        assertEquals(listOf("Castle Hunter 1/2"), NetplayRoomsActivity.listRooms(base, true).map { "${it.gameTitle} ${it.players}/${it.maxPlayers}" })
        val bia = NetplayRoomsActivity.joinRoom(base, ana.room.id, "Bia")
        assertEquals(2, bia.player)
        // With both seats taken, a third join has to throw IOException.
        assertThrows(IOException::class.java) { NetplayRoomsActivity.joinRoom(base, ana.room.id, "Caio") }

        val host = Player()
        val guest = Player()
        // The guest connects only after the host has its seat, so the host's state is the one that
        // syncs.
        client(ana, host, "estado-do-player-1".toByteArray()).also { waitFor("host hello") { host.assigned == 1 } }
        val guestClient = client(bia, guest, null)
        waitFor("save state sync") { host.ready && guest.ready }
        assertEquals("estado-do-player-1", String(guest.loadedState!!))

        // Runs of spaces are expected to collapse and the edges to be trimmed, giving "bora jogar"
        // under the sender's nickname.
        clients[0].sendChat("  bora   jogar ")
        waitFor("chat") { guest.chat.isNotEmpty() && host.chat.isNotEmpty() }
        assertEquals(listOf("Ana: bora jogar"), guest.chat)

        clients[0].sendButton(4, true)
        guestClient.sendButton(0, true)
        waitFor("inputs") { Triple(1, 4, true) in guest.inputs && Triple(2, 0, true) in host.inputs }
        // The host must not get its own presses back as remote inputs.
        assertTrue(host.inputs.none { it.first == 1 && it.third })
    }
}
