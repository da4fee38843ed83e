/*
 * A TCP netplay client joins a room on a server and exchanges newline-delimited JSON messages with
 * it, reporting results to the UI through callbacks. connect() opens the socket on a single reader
 * thread, sends a join message, starts two timers on a scheduled thread (full input snapshots
 * every 16 ms, pings every 2.2 s), then reads lines and dispatches each one through handle(). The
 * reader thread, the timer thread and the caller's thread all write to the socket, so every write
 * goes through sendRaw under a shared lock. Outgoing input pauses while syncing is true, which
 * runs from sync_reset until save_state_ready or save_state_failed. closeInternal shuts both
 * executors down, so an instance can connect at most once.
 */
package com.pribenia.flix

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Most callbacks are posted to the main looper. onCreateSaveState and onLoadSaveState are the
 * exception: handle() calls them directly on the reader thread.
 */
class NetplayClient(
    private val host: String,
    private val port: Int,
    private val roomId: String,
    private val token: String,
    private val preferredPlayer: Int,
    private val onStatus: (String) -> Unit,
    private val onPlayerAssigned: (Int) -> Unit,
    private val onInput: (player: Int, button: Int, pressed: Boolean) -> Unit,
    private val onPlayers: (Int) -> Unit,
    private val onRoster: (List<NetplayPeer>, Int) -> Unit,
    private val onChat: (NetplayPeer, String) -> Unit,
    private val onPing: (Long) -> Unit,
    private val onConnection: (String) -> Unit,
    private val onSyncReset: () -> Unit,
    private val onCreateSaveState: () -> ByteArray?,
    private val onLoadSaveState: (ByteArray) -> Boolean,
    private val onSyncReady: () -> Unit,
    private val onSyncFailed: (String) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs the whole connect-and-read loop, so every server message is handled in arrival order on
     * this one thread.
     */
    private val readerExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "netplay-client-reader").apply { priority = Thread.NORM_PRIORITY }
    }
    /**
     * One thread runs both the snapshot and the ping timers, so those two never overlap each
     * other. They can still overlap the reader and caller threads, which is why writes are locked.
     */
    private val inputExecutor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "netplay-input-snapshot").apply { priority = Thread.NORM_PRIORITY }
    }
    /**
     * Held for a whole line write plus flush, so JSON messages from different threads never
     * interleave on the socket.
     */
    private val writerLock = Any()
    private val localButtonsLock = Any()
    private val running = AtomicBoolean(false)
    /**
     * Incremented once per snapshot actually sent. It is never reset, not even on sync.
     */
    private val inputFrame = AtomicLong(0L)
    /**
     * Indexed by button number 0..15. sendButton rejects other indices, and incoming input uses
     * the same 0..15 range.
     */
    private val localButtons = BooleanArray(16)

    /**
     * Volatile because the reader thread may reassign it on hello while the timer and caller
     * threads read it. A preferredPlayer of 7 becomes 4, and 0 becomes 1.
     */
    @Volatile private var player = preferredPlayer.coerceIn(1, 4)
    /**
     * While true, sendButton still records the button locally but sends nothing, and snapshots are
     * skipped.
     */
    @Volatile private var syncing = false
    /**
     * Starts at 2. Server values are clamped to 2..4.
     */
    @Volatile private var maxPlayers = 2

    /**
     * Null until the connection succeeds and again after close. While writer is null, sendRaw
     * silently drops messages.
     */
    private var socket: Socket? = null
    private var writer: BufferedWriter? = null
    private var inputSnapshotTask: ScheduledFuture<*>? = null
    private var pingTask: ScheduledFuture<*>? = null

    fun connect() {
        // The getAndSet makes a second call return immediately. After closeInternal has shut the
        // reader executor down, connect does nothing at all.
        if (readerExecutor.isShutdown || running.getAndSet(true)) return
        readerExecutor.execute {
            try {
                postStatus("Conectando no servidor online...")
                val sock = Socket()
                sock.tcpNoDelay = true
                sock.keepAlive = true
                // Waits at most 7 seconds. A timeout or refusal lands in the catch, which posts
                // the exception message as status and then tears down.
                sock.connect(InetSocketAddress(host, port), 7_000)
                socket = sock
                writer = BufferedWriter(OutputStreamWriter(sock.getOutputStream(), Charsets.UTF_8))
                main.post { onConnection("Conectado") }

                // Join is flushed before startTimers, so the server always receives it before any
                // input_state or ping.
                sendRaw(
                    JSONObject().apply {
                        put("type", "join")
                        put("room_id", roomId)
                        put("token", token)
                        put("player", player)
                    }
                )
                startTimers()

                val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                // Ends when close() clears running, which is only checked between lines, or when
                // readLine returns null at end of stream. A line that is not valid JSON throws and
                // ends the connection through the catch.
                while (running.get()) {
                    val line = reader.readLine() ?: break
                    handle(JSONObject(line))
                }
            } catch (e: Exception) {
                postStatus("Netplay desconectado: ${e.message ?: "sem conexao"}")
            } finally {
                // Every exit path, normal or failing, tears down the timers, executors and socket.
                closeInternal()
            }
        }
    }

    /**
     * The button is stored before the running and syncing checks, so the state is kept locally
     * even when nothing is sent. Send failures are swallowed.
     */
    fun sendButton(button: Int, pressed: Boolean) {
        if (button !in localButtons.indices) return
        synchronized(localButtonsLock) {
            localButtons[button] = pressed
        }
        if (!running.get() || syncing) return
        try {
            sendRaw(
                JSONObject().apply {
                    put("type", "input")
                    put("room_id", roomId)
                    put("token", token)
                    put("player", player)
                    put("button", button)
                    put("pressed", pressed)
                    put("t", System.currentTimeMillis())
                }
            )
            // Follows the single-button event with a full snapshot right away rather than waiting
            // for the next 16 ms tick. This also advances the frame counter.
            sendInputSnapshot()
        } catch (e: Exception) {
        }
    }

    fun sendChat(message: String) {
        // Trims, collapses whitespace runs into one space, then cuts to 120 characters; for
        // example "  oi   tudo\nbem " becomes "oi tudo bem".
        val clean = message
            .trim()
            .replace(Regex("\\s+"), " ")
            .take(120)
        // Checked after cleaning, so a message made only of whitespace is never sent.
        if (!running.get() || clean.isBlank()) return
        try {
            sendRaw(
                JSONObject().apply {
                    put("type", "chat")
                    put("room_id", roomId)
                    put("token", token)
                    put("player", player)
                    put("message", clean)
                    put("t", System.currentTimeMillis())
                }
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Clearing running first makes the reader loop and the snapshot sender stop. closeInternal can
     * then run twice, once here and once from the reader's finally, and each run posts
     * "Desconectado".
     */
    fun close() {
        running.set(false)
        try {
            closeInternal()
        } catch (e: Exception) {
        }
    }

    /**
     * Runs on the reader thread. A missing type reads as an empty string and matches nothing, as
     * does any unknown type, so the message is ignored.
     */
    private fun handle(msg: JSONObject) {
        when (msg.optString("type")) {
            "hello" -> {
                // The server may reassign the slot. If "player" is absent, the current value is
                // kept, and the result is clamped to 1..4.
                player = msg.optInt("player", player).coerceIn(1, 4)
                val roster = msg.optInt("players", 1)
                maxPlayers = msg.optInt("max_players", maxPlayers).coerceIn(2, 4)
                val rawRoster = parseRoster(msg.optJSONArray("roster"))
                main.post {
                    onPlayerAssigned(player)
                    onPlayers(roster)
                    onRoster(rawRoster, maxPlayers)
                    // The waiting text appears only for player 1 when at most one player is
                    // present.
                    onStatus(if (player == 1 && roster <= 1) "Voce e Player 1. Aguardando jogadores." else "Voce e Player $player. Controle na porta $player.")
                }
            }
            "players" -> {
                val roster = msg.optInt("count", 1)
                maxPlayers = msg.optInt("max_players", maxPlayers).coerceIn(2, 4)
                val rawRoster = parseRoster(msg.optJSONArray("roster"))
                main.post {
                    onPlayers(roster)
                    onRoster(rawRoster, maxPlayers)
                    onStatus(
                        if (roster >= 2) {
                            // With two or more players, player 1 sees the count against
                            // maxPlayers, for example "Jogadores conectados: 3/4".
                            if (player == 1) "Jogadores conectados: $roster/$maxPlayers." else "Conectado como Player $player."
                        } else {
                            if (player == 1) "Voce e Player 1. Aguardando jogadores." else "Player 1 saiu da sala."
                        }
                    )
                }
            }
            "chat" -> {
                // Messages from a player number outside 1..4, or with blank text after trimming,
                // are dropped.
                val fromPlayer = msg.optInt("player", 0)
                val nickname = msg.optString("nickname", "Player")
                val message = msg.optString("message").trim()
                if (fromPlayer in 1..4 && message.isNotBlank()) {
                    val peer = NetplayPeer(fromPlayer, nickname)
                    main.post { onChat(peer, message) }
                }
            }
            "pong" -> {
                // The server echoes the client_t sent by the ping timer. For example, a ping sent
                // at 10 000 ms and answered at 10 045 ms reports 45. A missing or zero value is
                // ignored, and clock skew below zero is clamped to 0.
                val clientTime = msg.optLong("client_t", 0L)
                if (clientTime > 0L) {
                    val ping = (System.currentTimeMillis() - clientTime).coerceAtLeast(0L)
                    main.post { onPing(ping) }
                }
            }
            "chat_history" -> {
                // Without a lines array, handle() returns with nothing posted. Otherwise each
                // valid line is posted as its own onChat call, in array order.
                val array = msg.optJSONArray("lines") ?: return
                repeat(array.length()) { index ->
                    val line = array.optJSONObject(index) ?: return@repeat
                    val peer = NetplayPeer(line.optInt("player", 0), line.optString("nickname", "Player"))
                    val content = line.optString("message").trim()
                    if (peer.player in 1..4 && content.isNotBlank()) {
                        main.post { onChat(peer, content) }
                    }
                }
            }
            "save_state_wait" -> postStatus("Aguardando save state do Player 1...")
            "save_state_request" -> sendSaveState(msg.optString("sync_id"))
            "save_state_forwarded" -> postStatus("Save state enviado. Aguardando o jogador carregar.")
            "save_state_load" -> loadSaveState(msg)
            "sync_reset" -> {
                // Set on the reader thread before anything is posted, so the snapshot timer stops
                // sending at once. The main thread then releases all 64 buttons (4 players × 16),
                // including this client's own slot, before calling onSyncReset.
                syncing = true
                clearLocalButtons()
                main.post {
                    onStatus("Sincronizacao recebida. Voce continua Player $player.")
                    for (remotePlayer in 1..4) {
                        for (button in 0 until 16) {
                            onInput(remotePlayer, button, false)
                        }
                    }
                    onSyncReset()
                }
            }
            "save_state_ready" -> {
                // Snapshots resume on the next 16 ms tick, sending whatever buttons were recorded
                // during the sync.
                syncing = false
                main.post {
                    onStatus("Save state sincronizado. Controles online ativos.")
                    onSyncReady()
                }
            }
            "save_state_failed" -> {
                syncing = false
                // The server's message is passed on unchanged; the fixed fallback is used only
                // when the field is absent.
                val message = msg.optString("message", "falha_ao_sincronizar_save_state")
                main.post {
                    onStatus("Falha ao sincronizar save state: $message")
                    onSyncFailed(message)
                }
            }
            "input" -> {
                val remotePlayer = msg.optInt("player", 0)
                val button = msg.optInt("button", -1)
                val pressed = msg.optBoolean("pressed", false)
                // Echoes of this client's own player number are ignored, so local input is never
                // overridden by the server.
                if (remotePlayer in 1..4 && remotePlayer != player && button in 0..15) {
                    main.post {
                        onInput(remotePlayer, button, pressed)
                    }
                }
            }
            "state" -> applyState(msg)
            "release_all" -> main.post {
                for (p in 1..4) for (b in 0 until 16) onInput(p, b, false)
            }
            "error" -> postStatus(msg.optString("message", "Erro no netplay"))
        }
    }

    /**
     * The array is read on the reader thread, but player is read inside the posted block, so the
     * slot skipped is whichever one is current when the main thread runs it.
     */
    private fun applyState(msg: JSONObject) {
        val players = msg.optJSONArray("players")
        main.post {
            if (players != null) {
                // Array index p maps to player p + 1, and at most 4 players and 16 buttons are
                // applied. For example, [[true,false],[false,true]] received as player 2 yields
                // only onInput(1,0,true) and onInput(1,1,false).
                val count = minOf(4, players.length())
                for (p in 0 until count) {
                    val buttons = players.optJSONArray(p) ?: continue
                    val remotePlayer = p + 1
                    if (remotePlayer == player) continue
                    val buttonCount = minOf(16, buttons.length())
                    for (b in 0 until buttonCount) {
                        onInput(remotePlayer, b, buttons.optBoolean(b, false))
                    }
                }
                // Once a players array is present, any p1/p2 fields in the same message are
                // ignored.
                return@post
            }
            // Without a "players" array, the state comes as two-player "p1"/"p2" arrays.
            listOf(msg.optJSONArray("p1"), msg.optJSONArray("p2")).forEachIndexed { p, buttons ->
                val remotePlayer = p + 1
                if (buttons == null || remotePlayer == player) return@forEachIndexed
                val count = minOf(16, buttons.length())
                for (b in 0 until count) {
                    onInput(remotePlayer, b, buttons.optBoolean(b, false))
                }
            }
        }
    }

    /**
     * A blank sync_id is ignored with no reply. A throw from onCreateSaveState is treated like a
     * null result and answered with save_state_unavailable.
     */
    private fun sendSaveState(syncId: String) {
        if (syncId.isBlank()) return
        postStatus("Gerando save state para a sala...")
        val bytes = runCatching { onCreateSaveState() }.getOrNull()
        if (bytes == null || bytes.isEmpty()) {
            sendSaveStateUnavailable(syncId, "core_sem_save_state")
            return
        }
        runCatching {
            sendRaw(
                JSONObject().apply {
                    put("type", "save_state")
                    put("sync_id", syncId)
                    put("encoding", "base64")
                    // "bytes" is the raw length before encoding; 3000 raw bytes travel as 4000
                    // Base64 characters.
                    put("bytes", bytes.size)
                    put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
            )
        }.onFailure {
            // A send failure is reported with another send through sendSaveStateUnavailable, whose
            // own failure is swallowed there.
            sendSaveStateUnavailable(syncId, "falha_ao_enviar_save_state")
        }
    }

    /**
     * After a non-blank sync_id, every path tries to reply with save_state_loaded carrying an ok
     * flag. Invalid Base64 throws and is reported as an error, and empty data is rejected without
     * calling the core.
     */
    private fun loadSaveState(msg: JSONObject) {
        val syncId = msg.optString("sync_id")
        if (syncId.isBlank()) return
        postStatus("Carregando save state do Player 1...")
        var ok = false
        var errorMessage = ""
        try {
            val bytes = Base64.decode(msg.optString("data"), Base64.DEFAULT)
            ok = bytes.isNotEmpty() && onLoadSaveState(bytes)
            if (!ok) errorMessage = "core_rejeitou_save_state"
        } catch (e: Throwable) {
            errorMessage = e.message ?: "save_state_invalido"
        }

        runCatching {
            sendRaw(
                JSONObject().apply {
                    put("type", "save_state_loaded")
                    put("sync_id", syncId)
                    put("ok", ok)
                    // A blank exception message falls back to a fixed code, so a failed reply
                    // always carries some text.
                    if (!ok) put("message", errorMessage.ifBlank { "falha_ao_carregar_save_state" })
                }
            )
        }
    }

    private fun sendSaveStateUnavailable(syncId: String, message: String) {
        postStatus("Core sem save state para sincronizar esta sala.")
        runCatching {
            sendRaw(
                JSONObject().apply {
                    put("type", "save_state_unavailable")
                    put("sync_id", syncId)
                    put("message", message)
                }
            )
        }
    }

    /**
     * Cancelling the old futures first keeps a repeated call from doubling the timers. The 16 ms
     * period gives about 60 snapshots per second, and pings start after 450 ms and repeat every
     * 2.2 s. runCatching matters because an exception escaping a scheduleAtFixedRate task stops
     * all its later runs.
     */
    private fun startTimers() {
        inputSnapshotTask?.cancel(false)
        inputSnapshotTask = inputExecutor.scheduleAtFixedRate({
            runCatching { sendInputSnapshot() }
        }, 16L, 16L, TimeUnit.MILLISECONDS)

        pingTask?.cancel(false)
        pingTask = inputExecutor.scheduleAtFixedRate({
            runCatching {
                sendRaw(
                    JSONObject().apply {
                        put("type", "ping")
                        put("client_t", System.currentTimeMillis())
                    }
                )
            }
        }, 450L, 2_200L, TimeUnit.MILLISECONDS)
    }

    /**
     * The array is copied under its lock, so a concurrent sendButton cannot change it during
     * serialization. Failures from sendRaw propagate to the caller, which is sendButton or the
     * timer, and both swallow them.
     */
    private fun sendInputSnapshot() {
        if (!running.get() || syncing) return
        val buttons = synchronized(localButtonsLock) {
            localButtons.copyOf()
        }
        sendRaw(
            JSONObject().apply {
                put("type", "input_state")
                put("room_id", roomId)
                put("token", token)
                put("player", player)
                put("frame", inputFrame.incrementAndGet())
                put("buttons", JSONArray(buttons.toList()))
                put("t", System.currentTimeMillis())
            }
        )
    }

    private fun clearLocalButtons() {
        synchronized(localButtonsLock) {
            for (index in localButtons.indices) {
                localButtons[index] = false
            }
        }
    }

    /**
     * Non-object entries and player numbers outside 1..4 are dropped. Entries are sorted by player
     * number, and duplicates are kept. A missing nickname becomes "Player N".
     */
    private fun parseRoster(array: JSONArray?): List<NetplayPeer> {
        if (array == null) return emptyList()
        val peers = mutableListOf<NetplayPeer>()
        repeat(array.length()) { index ->
            val item = array.optJSONObject(index) ?: return@repeat
            val itemPlayer = item.optInt("player", 0)
            if (itemPlayer in 1..4) {
                peers += NetplayPeer(itemPlayer, item.optString("nickname", "Player $itemPlayer"))
            }
        }
        return peers.sortedBy { it.player }
    }

    /**
     * Each message is one JSON line, flushed immediately. I/O errors propagate to the caller.
     */
    private fun sendRaw(msg: JSONObject) {
        synchronized(writerLock) {
            val w = writer ?: return
            w.write(msg.toString())
            w.write("\n")
            w.flush()
        }
    }

    private fun postStatus(msg: String) {
        main.post { onStatus(msg) }
    }

    private fun closeInternal() {
        inputSnapshotTask?.cancel(false)
        inputSnapshotTask = null
        pingTask?.cancel(false)
        pingTask = null
        // Shuts the scheduler and the reader executor down for good. The timers and the reader
        // cannot be started again on this instance after this point.
        inputExecutor.shutdownNow()
        readerExecutor.shutdown()
        // The buttons are cleared so that any snapshot still in flight or attempted later carries
        // no pressed buttons.
        clearLocalButtons()
        try {
            writer?.close()
        } catch (e: Exception) {
        }
        try {
            socket?.close()
        } catch (e: Exception) {
        }
        writer = null
        socket = null
        running.set(false)
        // Posted on every call, so the UI may receive it twice when close() and the reader's
        // finally both run.
        main.post { onConnection("Desconectado") }
    }
}
