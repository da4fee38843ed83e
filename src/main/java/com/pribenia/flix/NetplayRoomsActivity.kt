/*
 * Lists netplay rooms fetched over HTTP and lets the user create a room for the game named in the
 * intent or join a listed one. Inside a room, a `NetplayClient` runs the session. Network calls
 * run on one daemon thread, and their results are applied on the UI thread, but skipped once the
 * activity is destroyed. While a client is set, controller keys are sent as button presses, remote
 * presses are shown per player, and the client's save-state callbacks read and write the game's
 * state file. Leaving or a disconnect clears client and seat.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Salas online: lista as salas do servidor de netplay (só as de jogos da comunidade com
 * community_only), cria uma sala para o jogo escolhido no catálogo e entra numa sala. Na sala, o
 * NetplayClient leva o chat, os botões do controle da TV e o save state do Player 1, que fica no
 * arquivo de estado do jogo que o núcleo emulador lê e grava.
 */
class NetplayRoomsActivity : LocalizedActivity() {

    /**
     * One room as built by `room()`: missing JSON fields become empty strings or 0, and
     * `max_players` defaults to 2.
     */
    data class Room(
        val id: String,
        val gameTitle: String,
        val gameSlug: String,
        val platform: String,
        val players: Int,
        val maxPlayers: Int
    )

    /** A place in a room: where the session runs and the player's token for it. */
    data class Seat(
        val room: Room,
        val token: String,
        val player: Int,
        val host: String,
        val port: Int
    )

    /**
     * One daemon thread for all room HTTP calls, so listing, creating and joining never run at the
     * same time, and the thread does not keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "netplay-rooms").apply { isDaemon = true } }
    private lateinit var status: TextView
    private lateinit var roomList: ListView
    private lateinit var roster: TextView
    private lateinit var ping: TextView
    private lateinit var inputs: TextView
    private lateinit var chatLog: TextView
    private lateinit var chatInput: EditText
    private var rooms: List<Room> = emptyList()
    /**
     * `client` and `seat` are set together by `connect()` and cleared together by `leave()` or a
     * disconnect; a non-null `client` is how the screen knows the user is in a room.
     */
    private var client: NetplayClient? = null
    private var seat: Seat? = null
    /**
     * Held buttons of remote players; rows are indexed by player number 1 to 4, so `showInput()`
     * never writes row 0.
     */
    private val remoteButtons = Array(5) { BooleanArray(RetroInputSettings.MAX_BUTTONS) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_netplay_rooms)
        // When the guard fails, `onCreate` stops before any view is looked up or listener set.
        if (!RetroEndpointGuard.enforce(this)) return
        status = findViewById(R.id.netplayStatus)
        roomList = findViewById(R.id.netplayRoomList)
        roster = findViewById(R.id.netplayRoster)
        ping = findViewById(R.id.netplayPing)
        inputs = findViewById(R.id.netplayInputs)
        chatLog = findViewById(R.id.netplayChatLog)
        chatInput = findViewById(R.id.netplayChatInput)

        // This flag both filters the room list and picks the title; `leave()` reads it again to
        // reload the same list.
        val communityOnly = intent.getBooleanExtra("community_only", false)
        findViewById<TextView>(R.id.netplayTitle).text = if (communityOnly) "Jogos da comunidade" else "Salas, chat e partidas online"
        findViewById<View>(R.id.netplayUploadHelp).visibility =
            if (intent.getBooleanExtra("show_upload_rom", false)) View.VISIBLE else View.GONE
        val gameSlug = intent.getStringExtra("game_slug").orEmpty()
        findViewById<Button>(R.id.netplayBtnCreate).apply {
            // Creating a room needs a `game_slug` from the caller; without one the button stays
            // disabled and explains why.
            isEnabled = gameSlug.isNotBlank()
            text = if (gameSlug.isBlank()) "Escolha um jogo no catálogo para criar sala" else "Criar sala: ${intent.getStringExtra("game_title").orEmpty()}"
            setOnClickListener { enter { createRoom(RetroApiSmartCache.BASE_URL, gameSlug, intent.getStringExtra("game_title").orEmpty(), intent.getStringExtra("game_platform").orEmpty(), nickname()) } }
        }
        findViewById<Button>(R.id.netplayBtnRefresh).setOnClickListener { loadRooms(communityOnly) }
        findViewById<Button>(R.id.netplayBtnSend).setOnClickListener {
            // With no client the send does nothing, but the field is still cleared.
            client?.sendChat(chatInput.text.toString())
            chatInput.setText("")
        }
        findViewById<Button>(R.id.netplayBtnLeave).setOnClickListener { leave() }
        roomList.setOnItemClickListener { _, _, position, _ ->
            val room = rooms.getOrNull(position) ?: return@setOnItemClickListener
            enter { joinRoom(RetroApiSmartCache.BASE_URL, room.id, nickname()) }
        }
        // Rooms are first loaded only from the `ensureAllowed` callback.
        RetroPanelAccessManager.ensureAllowed(this) { loadRooms(communityOnly) }
    }

    override fun onDestroy() {
        // The session and the worker thread are stopped before `super.onDestroy()`; `shutdownNow`
        // interrupts a room call still running.
        client?.close()
        io.shutdownNow()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // In a room, back leaves the room and reloads the list instead of closing the screen.
        if (client != null) leave() else SafeBackNavigator.closeOrOpenGames(this)
    }

    /** In a room, the TV controller's keys (RetroInputSettings mapping) go to the other players. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val session = client
        // Keys are forwarded only in a room and while the chat field lacks focus; repeats of a
        // held key are skipped, so each press sends one down and one up.
        if (session != null && !chatInput.hasFocus() && event.repeatCount == 0) {
            val buttons = RetroInputSettings.buttonsForKey(this, event.keyCode)
            // Back is never forwarded even when mapped, so it still reaches `onBackPressed` and
            // leaves the room.
            if (buttons.isNotEmpty() && event.keyCode != KeyEvent.KEYCODE_BACK) {
                // Returning true keeps the forwarded key from normal view handling, such as focus
                // moves.
                buttons.forEach { session.sendButton(it, event.action == KeyEvent.ACTION_DOWN) }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun nickname(): String {
        val credentials = runCatching { AuthSessionManager.getSavedCredentials(this) }.getOrNull()
        // Uses `nome`, then `username` when `nome` is blank, and falls back to "Player" when both
        // are blank or no credentials can be read.
        return credentials?.nome?.ifBlank { credentials.username }.orEmpty().ifBlank { "Player" }
    }

    private fun loadRooms(communityOnly: Boolean) {
        status.text = "Carregando salas..."
        io.execute {
            val result = runCatching { listRooms(RetroApiSmartCache.BASE_URL, communityOnly) }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // A failed listing shows an empty list, with the error in the status line.
                rooms = result.getOrDefault(emptyList())
                roomList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                    rooms.map { "${it.gameTitle}  •  ${RetroApiSmartCache.platformDisplayName(it.platform)}  •  ${it.players}/${it.maxPlayers}" })
                status.text = result.exceptionOrNull()?.let { "Falha ao listar salas: ${it.message}" } ?: "${rooms.size} salas"
            }
        }
    }

    private fun enter(place: () -> Seat) {
        // Ignored while already in a room.
        if (client != null) return
        status.text = "Sincronizando sala online..."
        io.execute {
            // `runCatching` turns any HTTP or JSON error from `place` into the failure branch,
            // whose message is shown.
            val result = runCatching(place)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.fold(::connect) { status.text = "Falha ao entrar na sala: ${it.message}" }
            }
        }
    }

    private fun connect(place: Seat) {
        seat = place
        chatLog.text = ""
        // The file is derived from the room's platform and game slug, so every player of that game
        // uses the same path under `retro_states`.
        val stateFile = saveStateFile(this, place.room.platform, RetroRomCache.romKey(place.room.platform, place.room.gameSlug))
        client = NetplayClient(
            place.host, place.port, place.room.id, place.token, place.player,
            onStatus = { status.text = it },
            onPlayerAssigned = { status.text = "Voce e Player $it." },
            onInput = { player, button, pressed -> showInput(player, button, pressed) },
            onPlayers = { roster.text = "Jogadores: $it" },
            onRoster = { peers, max -> roster.text = peers.joinToString("   ") { "P${it.player} ${it.nickname}" } + "   (${peers.size}/$max)" },
            onChat = { peer, message -> chatLog.append("${peer.nickname} (P${peer.player}): $message\n") },
            onPing = { ping.text = "Ping: $it ms" },
            onConnection = {
                if (it == "Desconectado" && seat === place) {
                    // The identity check keeps a late disconnect from an earlier room from
                    // clearing a session entered afterwards.
                    ping.text = it
                    client = null
                    seat = null
                }
            },
            onSyncReset = { remoteButtons.forEach { it.fill(false) } },
            onCreateSaveState = { stateFile.takeIf { it.isFile }?.readBytes() },
            onLoadSaveState = { bytes -> runCatching { stateFile.parentFile?.mkdirs(); stateFile.writeBytes(bytes); true }.getOrDefault(false) },
            onSyncReady = { status.text = "Save state sincronizado. Controles online ativos." },
            onSyncFailed = { status.text = "Falha ao sincronizar save state: $it" }
        )
        // The client is created before `connect()`, so callbacks firing during the connect already
        // find it in `client`.
        client?.connect()
    }

    private fun showInput(player: Int, button: Int, pressed: Boolean) {
        // Presses for players outside 1 to 4 or buttons beyond `MAX_BUTTONS` are dropped instead
        // of indexing out of range.
        if (player !in 1..4 || button !in 0 until RetroInputSettings.MAX_BUTTONS) return
        remoteButtons[player][button] = pressed
        val labels = RetroInputSettings.labelsForProfile(seat?.room?.platform.orEmpty())
        inputs.text = (1..4).mapNotNull { p ->
            val held = remoteButtons[p].indices.filter { remoteButtons[p][it] }.map { labels.getOrNull(it) ?: "B$it" }
            if (held.isEmpty()) null else "P$p: ${held.joinToString(", ")}"
        }.joinToString("\n")
    }

    private fun leave() {
        // Local state is cleared right after closing; a later disconnect callback from this client
        // no longer matches `seat`.
        client?.close()
        client = null
        seat = null
        inputs.text = ""
        loadRooms(intent.getBooleanExtra("community_only", false))
    }

    companion object {
        /** The rooms on the netplay server at [base]; only rooms of community games when asked. */
        internal fun listRooms(base: String, communityOnly: Boolean): List<Room> {
            // `trimEnd` avoids a double slash when `base` ends in '/', and `?community=1` is added
            // only when community rooms are asked for.
            val response = RetroNetwork.get("${base.trimEnd('/')}/api/netplay/rooms" + if (communityOnly) "?community=1" else "")
            if (response.code !in 200..299) throw IOException("HTTP ${response.code}")
            val raw = response.body.trim()
            // Accepts both a bare JSON array and an object with a `rooms` array; anything else
            // yields no rooms.
            val array = if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw).optJSONArray("rooms") ?: JSONArray()
            // Entries that are not JSON objects are skipped.
            return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::room) }
        }

        internal fun createRoom(base: String, gameSlug: String, gameTitle: String, platform: String, nickname: String): Seat {
            val body = JSONObject().put("game_slug", gameSlug).put("game_title", gameTitle).put("platform", platform).put("nickname", nickname)
            return seat(RetroNetwork.postJson("${base.trimEnd('/')}/api/netplay/rooms", body.toString()))
        }

        internal fun joinRoom(base: String, roomId: String, nickname: String): Seat {
            val body = JSONObject().put("nickname", nickname)
            // `roomId` is put into the path as given.
            return seat(RetroNetwork.postJson("${base.trimEnd('/')}/api/netplay/rooms/$roomId/join", body.toString()))
        }

        /** The save state file of a game: the core reads and writes it, netplay sends it. */
        internal fun saveStateFile(context: Context, platform: String, romKey: String): File =
            File(context.filesDir, "retro_states/${platform.ifBlank { "retro" }}/$romKey.state")

        private fun seat(response: RetroNetwork.Result): Seat {
            // An unparsable body becomes an empty object, so the error message falls back to the
            // HTTP code.
            val json = runCatching { JSONObject(response.body) }.getOrDefault(JSONObject())
            if (response.code !in 200..299) throw IOException(json.optString("message").ifBlank { "HTTP ${response.code}" })
            val room = json.optJSONObject("room")?.let(::room) ?: throw IOException("Resposta sem sala")
            // A missing player number defaults to 1; a missing token or host becomes an empty
            // string, and a missing port becomes 0.
            return Seat(room, json.optString("token"), json.optInt("player", 1), json.optString("host"), json.optInt("port"))
        }

        private fun room(json: JSONObject) = Room(
            json.optString("id"), json.optString("game_title"), json.optString("game_slug"), json.optString("platform"),
            json.optInt("players"), json.optInt("max_players", 2)
        )
    }
}
