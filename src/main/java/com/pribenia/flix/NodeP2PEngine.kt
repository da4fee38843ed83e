/*
 * Runs a small HTTP server on the loopback interface, from which a player reads an HLS stream
 * while segments are shared between devices on the same channel. `start()` creates the WebRTC
 * factory once, opens or reuses one Session per channel and manifest, and returns the server URL.
 * `serve()` answers each request: it rewrites playlists to point back at the server and fetches
 * segments through the current Session. A Session holds the signalling WebSocket, one PeerLink per
 * remote peer, a small LRU segment cache and futures for segments asked of peers.
 */
package com.pribenia.flix

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Node WebRTC engine. start() joins the channel's swarm on the node's signalling WebSocket
 * (P2PNodeGateway.signalerUrl), links to the other viewers over WebRTC data channels and returns a
 * loopback URL ("/p2p/") that serves the node manifest with every segment taken from a peer that
 * has it, else from the node over HTTP. Without the WebRTC native library start() returns "" and
 * SharedPlayerManager plays the node manifest directly.
 */
object NodeP2PEngine {
    /**
     * How long `fetchSegment()` waits for a peer's answer before falling back to the node over
     * HTTP.
     */
    private const val PEER_WAIT_MS = 2_500L
    /**
     * Payload size of one binary frame. Example: a 100000-byte segment needs (100000 + 16383) /
     * 16384 = 7 frames, the last holding 1696 bytes.
     */
    private const val CHUNK_BYTES = 16 * 1024
    /**
     * Capacity of each Session's LRU segment cache; a peer's announced set is capped at four times
     * this, i.e. 48 keys.
     */
    private const val CACHE_SEGMENTS = 12
    // A segment of up to 64 MiB in CHUNK_BYTES pieces.
    private const val MAX_CHUNKS = 4096

    /**
     * Holds the latest failure, set from many callbacks and always cut to 180 characters; "" until
     * something fails.
     */
    val lastError = AtomicReference("")

    /**
     * Guards `session`, `swarm`, `manifest`, `proxy` and factory creation between `start()`,
     * `pause()`, `stop()` and `serve()` threads.
     */
    private val lock = Any()
    private val random = SecureRandom()
    @Volatile private var factory: PeerConnectionFactory? = null
    @Volatile private var session: Session? = null
    @Volatile private var appContext: Context? = null
    @Volatile private var proxy: ServerSocket? = null
    /**
     * Replaced with a fresh pool in `stop()`, because a pool that has been shut down accepts no
     * more work.
     */
    private var proxyPool = Executors.newCachedThreadPool()
    // WebRTC deadlocks when a connection is disposed from its own observer's thread.
    private val closer = Executors.newSingleThreadExecutor()
    /**
     * `swarm` and `manifest` survive `pause()`, so `serve()` can build a new Session on the next
     * request; `stop()` clears them to prevent that.
     */
    private var swarm = ""
    private var manifest = ""

    private val http: OkHttpClient by lazy {
        // The client is built once, on first use; if no context was stored yet, a plain OkHttp
        // builder is used with the same timeouts.
        val ctx = appContext
        (if (ctx != null) AppHttpClientFactory.newBuilder(ctx) else OkHttpClient.Builder())
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns the loopback manifest URL, or "" when P2P can't run here (no signalling URL, no
     * WebRTC); lastError then tells why.
     */
    fun start(context: Context, manifestUrl: String, channelKey: String): String {
        val app = context.applicationContext
        appContext = app
        // Blank input returns "" without touching `lastError`.
        if (manifestUrl.isBlank() || channelKey.isBlank()) return ""
        if (P2PNodeGateway.signalerUrl(app).isBlank()) {
            lastError.set("Node P2P sem URL de sinalização")
            return ""
        }
        val peerFactory = ensureFactory(app) ?: return ""
        synchronized(lock) {
            // The existing session is kept only for the same channel and manifest; any change
            // closes it and joins the new swarm.
            if (session == null || swarm != channelKey || manifest != manifestUrl) {
                session?.close()
                swarm = channelKey
                manifest = manifestUrl
                session = Session(app, channelKey, manifestUrl, peerFactory).also { it.connect() }
            }
            val port = ensureProxy()
            return "http://127.0.0.1:$port/p2p/${Uri.encode(channelKey)}/index.m3u8"
        }
    }

    /** Leaves the swarm; the loopback server stays, and its next request joins again. */
    fun pause() {
        synchronized(lock) {
            session?.close()
            session = null
        }
    }

    /**
     * Closing the server socket makes the blocked `accept()` fail, which ends the accept loop.
     */
    fun stop() {
        synchronized(lock) {
            session?.close()
            session = null
            swarm = ""
            manifest = ""
            runCatching { proxy?.close() }
            proxy = null
            proxyPool.shutdownNow()
            proxyPool = Executors.newCachedThreadPool()
        }
    }

    fun release() {
        stop()
        synchronized(lock) {
            // After the peer connections that stop() queued on the closer thread.
            val old = factory
            // Clearing `factory` makes the next `start()` initialise WebRTC again.
            closer.execute { runCatching { old?.dispose() } }
            factory = null
        }
    }

    /**
     * Consumes every remaining byte, leaving the buffer's position at its limit.
     */
    fun readUtf8(buffer: ByteBuffer): String {
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return String(bytes, StandardCharsets.UTF_8)
    }

    /**
     * PeerConnectionFactory needs libjingle_peerconnection_so; where it can't load (the JVM, a
     * device without it) the error is kept and null returned.
     */
    private fun ensureFactory(context: Context): PeerConnectionFactory? {
        // Checked once without the lock for speed and again inside it, so two callers cannot
        // create two factories.
        factory?.let { return it }
        synchronized(lock) {
            factory?.let { return it }
            return try {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
                )
                PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
            } catch (error: Throwable) {
                lastError.set("WebRTC indisponível: ${error.message ?: error.javaClass.simpleName}".take(180))
                null
            }
        }
    }

    private fun ensureProxy(): Int {
        proxy?.takeIf { !it.isClosed }?.let { return it.localPort }
        // Port 0 lets the system pick a free port; binding to the loopback address keeps the
        // server reachable only from this device. The backlog is 16.
        val server = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
        proxy = server
        val pool = proxyPool
        pool.execute {
            while (!server.isClosed) {
                // `accept()` throws once the socket is closed, and that ends the loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // A player that drops the connection mid-answer ends only its own request.
                runCatching { pool.execute { runCatching { serve(client) } } }.onFailure { runCatching { client.close() } }
            }
        }
        return server.localPort
    }

    /** One request of the player: "GET /p2p/<swarm>/index.m3u8[?u=..]" or ".../seg?u=...". */
    private fun serve(client: Socket) {
        client.use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))
            // Takes the second token of the request line, e.g. "GET /p2p/x/index.m3u8 HTTP/1.1"
            // gives "/p2p/x/index.m3u8"; headers are then read and skipped up to the blank line.
            val target = reader.readLine()?.split(' ')?.getOrNull(1).orEmpty()
            while (!reader.readLine().isNullOrEmpty()) Unit
            val uri = Uri.parse("http://127.0.0.1$target")
            val current = synchronized(lock) {
                // After `pause()` the first request rejoins the last swarm, but only while
                // `stop()` has not cleared it and a factory exists.
                session ?: appContext?.takeIf { swarm.isNotBlank() }?.let { ctx ->
                    factory?.let { Session(ctx, swarm, manifest, it).also { s -> s.connect(); session = s } }
                }
            }
            val upstream = uri.getQueryParameter("u")
            val (type, body) = when {
                current == null || uri.pathSegments.getOrNull(0) != "p2p" -> "text/plain" to null
                // The top playlist has no `u` parameter and uses the session's manifest; nested
                // playlists carry their node URL in `u`.
                uri.lastPathSegment == "index.m3u8" ->
                    "application/vnd.apple.mpegurl" to current.playlist(upstream ?: current.manifestUrl)
                uri.lastPathSegment == "seg" && upstream != null -> "video/mp2t" to current.fetchSegment(upstream)
                else -> "text/plain" to null
            }
            val out = socket.getOutputStream()
            // Every failure, including an unknown path, is answered 502 with an empty body; each
            // socket serves a single request and is closed.
            val status = if (body != null) "200 OK" else "502 Bad Gateway"
            val bytes = body ?: ByteArray(0)
            out.write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray(StandardCharsets.ISO_8859_1))
            out.write(bytes)
            out.flush()
        }
    }

    /**
     * Base observer that ignores success and records any SDP failure in `lastError`.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) {
            lastError.set("SDP: ${error.orEmpty()}".take(180))
        }
        override fun onSetFailure(error: String?) {
            lastError.set("SDP: ${error.orEmpty()}".take(180))
        }
    }

    /**
     * One membership of a swarm on the node. Signals go as {"type":"signal","to":id,"data":{..}}
     * and come back with "from"; the node answers a join with {"type":"peers","peers":[ids],
     * "ice":[urls]}. Without a factory (no WebRTC) links only carry the signalling.
     */
    class Session(
        context: Context,
        val swarm: String,
        val manifestUrl: String,
        private val factory: PeerConnectionFactory?,
    ) : WebSocketListener() {
        private val app = context.applicationContext
        /**
         * The device tag plus six hex digits, e.g. a random 255 gives the suffix `0000ff`.
         */
        val peerId = P2PNodeGateway.deviceTag(app) + "-" + "%06x".format(random.nextInt(0xFFFFFF))
        internal val links = ConcurrentHashMap<String, PeerLink>()
        private val iceServers = ArrayList<PeerConnection.IceServer>()
        /**
         * Access-ordered (third argument true), so reads refresh an entry, and once it holds more
         * than 12 entries the least recently used is evicted; all access goes through
         * `synchronized(cache)`.
         */
        private val cache = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>) = size > CACHE_SEGMENTS
        }
        /**
         * Futures of segments asked of a peer, keyed like the cache and completed by an assembled
         * segment, a miss or `close()`.
         */
        private val waiting = ConcurrentHashMap<String, CompletableFuture<ByteArray?>>()
        /**
         * Chunk arrays of segments still arriving, sized by the count in the first chunk seen for
         * that key.
         */
        private val assembling = ConcurrentHashMap<String, Array<ByteArray?>>()
        private val closed = AtomicBoolean(false)
        @Volatile private var socket: WebSocket? = null

        fun connect() {
            socket = http.newWebSocket(Request.Builder().url(P2PNodeGateway.signalerUrl(app)).build(), this)
        }

        fun close() {
            // Runs once; later calls return at once.
            if (!closed.compareAndSet(false, true)) return
            // Iterates over a copy, because `removePeer()` removes the link from `links`.
            links.values.toList().forEach { it.removePeer() }
            runCatching { socket?.close(1000, "leave") }
            // Completing pending futures with null lets `fetchSegment()` stop waiting and fall
            // back to HTTP.
            waiting.values.forEach { it.complete(null) }
        }

        fun sendSignal(remoteId: String, data: JSONObject) {
            socket?.send(JSONObject().put("type", "signal").put("to", remoteId).put("data", data).toString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(
                JSONObject()
                    .put("type", "join")
                    .put("swarm", swarm)
                    .put("peer", peerId)
                    .put("proof", P2PNodeGateway.healthProof(app))
                    .toString()
            )
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (closed.get()) return
            runCatching {
                val message = JSONObject(text)
                when (message.optString("type")) {
                    "peers" -> {
                        val ice = message.optJSONArray("ice") ?: JSONArray()
                        synchronized(iceServers) {
                            // Replaced on every peers message; only PeerLinks created afterwards
                            // get the new list, since each link copies it when built.
                            iceServers.clear()
                            for (i in 0 until ice.length()) {
                                iceServers.add(PeerConnection.IceServer.builder(ice.optString(i)).createIceServer())
                            }
                        }
                        // The newcomer offers to everyone already in the swarm.
                        val peers = message.optJSONArray("peers") ?: JSONArray()
                        for (i in 0 until peers.length()) {
                            val id = peers.optString(i)
                            if (id.isNotBlank() && id != peerId) link(id).createOffer()
                        }
                    }
                    "peer_left" -> links[message.optString("peer")]?.removePeer()
                    "signal" -> onSignal(message.optString("from"), message.optJSONObject("data") ?: JSONObject())
                    "error" -> lastError.set(message.optString("message").take(180))
                }
            }.onFailure { lastError.set((it.message ?: "").take(180)) }
        }

        /**
         * Only records the error.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            lastError.set("Sinalização P2P: ${t.message ?: t.javaClass.simpleName}".take(180))
        }

        /**
         * One PeerLink per remote id, created on the first offer or signal concerning that peer.
         */
        private fun link(remoteId: String): PeerLink = links.getOrPut(remoteId) { PeerLink(remoteId) }

        private fun onSignal(from: String, data: JSONObject) {
            if (from.isBlank() || from == peerId) return
            val link = link(from)
            when (data.optString("kind")) {
                "sdp" -> {
                    // Without a factory there is no connection, so SDP is ignored.
                    val connection = link.connection ?: return
                    val type = SessionDescription.Type.fromCanonicalForm(data.optString("sdp_type"))
                    connection.setRemoteDescription(
                        RemoteSdpObserver(link, type, connection),
                        SessionDescription(type, data.optString("sdp")),
                    )
                }
                "ice" -> {
                    val candidate = IceCandidate(
                        data.optString("sdp_mid"),
                        data.optInt("sdp_mline_index"),
                        data.optString("candidate"),
                    )
                    // Candidates that come before the remote description wait in pendingIce.
                    synchronized(link.pendingIce) {
                        if (link.remoteDescriptionSet.get()) link.connection?.addIceCandidate(candidate)
                        else link.pendingIce.add(candidate)
                    }
                }
            }
        }

        /** Data channel text: {"kind":"have","keys":[..]}, {"kind":"want","key":k}, {"kind":"miss","key":k}. */
        fun handleControl(text: String, link: PeerLink) {
            val message = JSONObject(text)
            val key = message.optString("key")
            when (message.optString("kind")) {
                "have" -> {
                    // Keys are appended in arrival order and the oldest are dropped past 48; a key
                    // announced again keeps its old place.
                    val keys = message.optJSONArray("keys") ?: JSONArray()
                    synchronized(link.available) {
                        for (i in 0 until keys.length()) link.available.add(keys.optString(i))
                        while (link.available.size > CACHE_SEGMENTS * 4) link.available.remove(link.available.first())
                    }
                }
                "want" -> {
                    val bytes = synchronized(cache) { cache[key] }
                    // Served from this device's cache only; otherwise a miss tells the peer to
                    // stop waiting at once instead of after `PEER_WAIT_MS`.
                    if (bytes != null) link.sendSegment(key, bytes)
                    else link.sendControl(JSONObject().put("kind", "miss").put("key", key))
                }
                "miss" -> waiting[key]?.complete(null)
            }
        }

        /** A chunk: key length (2 bytes), key, chunk index and count (4 bytes each), payload. */
        fun handleBinary(data: ByteBuffer) {
            // The key length is read as unsigned, so it can be up to 65535 bytes.
            val key = ByteArray(data.short.toInt() and 0xFFFF).also { data.get(it) }.toString(StandardCharsets.UTF_8)
            val index = data.int
            val count = data.int
            val chunk = ByteArray(data.remaining()).also { data.get(it) }
            // Counts outside 1 to 4096 are dropped before any array is allocated.
            if (count !in 1..MAX_CHUNKS) return
            val parts = assembling.getOrPut(key) { arrayOfNulls(count) }
            // A chunk whose index does not fit the first chunk's count is ignored.
            if (index !in parts.indices) return
            parts[index] = chunk
            if (parts.any { it == null }) return
            assembling.remove(key)
            // Example: with count 3, the segment is complete once indices 0, 1 and 2 have arrived,
            // and it is joined in index order; with no waiting future it is discarded.
            waiting[key]?.complete(parts.fold(ByteArray(0)) { all, part -> all + part!! })
        }

        /** The node's playlist with each URI pointed at the loopback server. */
        internal fun playlist(url: String): ByteArray? {
            // Any network error or non-2xx answer returns null, which `serve()` turns into a 502.
            val text = runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() else null
                }
            }.getOrNull() ?: return null
            val base = url.toHttpUrlOrNull() ?: return null
            return text.lineSequence().joinToString("\n") { line ->
                val trimmed = line.trim()
                // Blank lines and tags are copied unchanged, so only plain URI lines are
                // rewritten.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) return@joinToString line
                val absolute = base.resolve(trimmed)?.toString() ?: return@joinToString line
                val name = if (absolute.substringBefore('?').endsWith(".m3u8", true)) "index.m3u8" else "seg"
                "$name?u=" + Uri.encode(absolute)
            }.toByteArray(StandardCharsets.UTF_8)
        }

        /** From the cache, else a peer that announced it, else the node; then announced to peers. */
        internal fun fetchSegment(url: String): ByteArray? {
            val key = segmentKey(url)
            synchronized(cache) { cache[key] }?.let { return it }
            // Takes the first open peer that announced the key; only one peer is asked.
            val peer = links.values.firstOrNull { it.isOpen() && synchronized(it.available) { key in it.available } }
            var bytes: ByteArray? = null
            if (peer != null) {
                val future = CompletableFuture<ByteArray?>()
                // The future is registered before "want" is sent, so a fast reply cannot arrive
                // before there is anything to complete.
                waiting[key] = future
                peer.sendControl(JSONObject().put("kind", "want").put("key", key))
                // A timeout, a miss or a closed session all give null, which leads to the HTTP
                // fetch.
                bytes = runCatching { future.get(PEER_WAIT_MS, TimeUnit.MILLISECONDS) }.getOrNull()
                waiting.remove(key)
            }
            if (bytes == null) {
                bytes = runCatching {
                    http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (response.isSuccessful) response.body?.bytes() else null
                    }
                }.getOrNull() ?: return null
            }
            // Segments are cached and announced even when they came from a peer, so they spread
            // further through the swarm.
            synchronized(cache) { cache[key] = bytes }
            val have = JSONObject().put("kind", "have").put("keys", JSONArray().put(key))
            links.values.forEach { if (it.isOpen()) it.sendControl(have) }
            return bytes
        }

        /** Peers get different src tokens from the node, so the key drops that parameter. */
        private fun segmentKey(url: String): String {
            val parsed = url.toHttpUrlOrNull()?.newBuilder()?.removeAllQueryParameters("src")?.build()
                ?: return "$swarm|$url"
            return "$swarm|" + parsed.encodedPath + parsed.encodedQuery?.let { "?$it" }.orEmpty()
        }

        inner class PeerLink(val remoteId: String) {
            /**
             * Guarded by its own monitor, the same one `onSignal` holds while checking
             * `remoteDescriptionSet`.
             */
            val pendingIce = ArrayList<IceCandidate>()
            val remoteDescriptionSet = AtomicBoolean(false)
            /**
             * Keys this peer announced, guarded by `synchronized(available)`.
             */
            internal val available = LinkedHashSet<String>()
            /**
             * Built with a copy of the current ICE servers; null without a factory, and then every
             * offer, answer and SDP for this link is skipped.
             */
            internal val connection: PeerConnection? = factory?.createPeerConnection(
                PeerConnection.RTCConfiguration(synchronized(iceServers) { ArrayList(iceServers) }),
                PeerLinkObserver(this, this@Session),
            )
            @Volatile private var channel: DataChannel? = null

            /** The offering side opens the data channel before the offer, so it is negotiated in it. */
            fun createOffer() {
                val pc = connection ?: return
                // The ordered channel delivers chunks in sending order.
                attachDataChannel(pc.createDataChannel("segments", DataChannel.Init().apply { ordered = true }))
                pc.createOffer(OfferCreateObserver(pc, this@Session, this), MediaConstraints())
            }

            fun createAnswer() {
                val pc = connection ?: return
                pc.createAnswer(AnswerCreateObserver(pc, this@Session, this), MediaConstraints())
            }

            fun attachDataChannel(channel: DataChannel) {
                this.channel = channel
                channel.registerObserver(PeerDataChannelObserver(this@Session, this))
            }

            fun removePeer() {
                // Removes the entry only if it still maps to this link, so a newer link for the
                // same id is kept.
                links.remove(remoteId, this)
                val open = channel
                // The channel is cleared at once, so `isOpen()` and sends stop before the closer
                // thread disposes it.
                channel = null
                closer.execute {
                    runCatching { open?.close(); open?.dispose() }
                    runCatching { connection?.dispose() }
                }
            }

            /**
             * Any exception, or no channel, counts as not open.
             */
            internal fun isOpen(): Boolean = runCatching { channel?.state() == DataChannel.State.OPEN }.getOrDefault(false)

            internal fun sendControl(message: JSONObject) {
                val bytes = message.toString().toByteArray(StandardCharsets.UTF_8)
                // Sent as text (binary false); segment chunks go as binary frames.
                runCatching { channel?.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false)) }
            }

            internal fun sendSegment(key: String, bytes: ByteArray) {
                val keyBytes = key.toByteArray(StandardCharsets.UTF_8)
                // `maxOf(1, ...)` sends even an empty segment as one frame with an empty payload.
                val count = maxOf(1, (bytes.size + CHUNK_BYTES - 1) / CHUNK_BYTES)
                for (index in 0 until count) {
                    val from = index * CHUNK_BYTES
                    val length = minOf(CHUNK_BYTES, bytes.size - from)
                    // Frame size: 2 bytes of key length, the key, 8 bytes for index and count,
                    // then the payload.
                    val frame = ByteBuffer.allocate(2 + keyBytes.size + 8 + length)
                        .putShort(keyBytes.size.toShort()).put(keyBytes).putInt(index).putInt(count)
                        .put(bytes, from, length)
                    // Flip sets the limit to the written length and the position back to 0, so
                    // `send()` reads the whole frame.
                    frame.flip()
                    // Stops at the first send that does not return true, including when the
                    // channel is gone; the receiver then cannot assemble the segment.
                    if (runCatching { channel?.send(DataChannel.Buffer(frame, true)) }.getOrNull() != true) return
                }
            }
        }
    }
}
