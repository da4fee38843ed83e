/*
 * Keeps one netplay link open on a background thread. It tries a WebSocket to the API host first
 * and falls back to a raw TCP line socket when the WebSocket never opens. connect starts a retry
 * loop of up to 20 attempts with growing pauses, and each attempt blocks until its link ends. The
 * callbacks report the open, each inbound text message, each drop and the final close. send writes
 * to whichever link is current, and close stops the loop and tears the links down.
 */
package com.pribenia.flix

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Camada de rede do netplay.
 *
 * Usa o WebSocket em /netplay-ws como caminho principal. Se o WebSocket
 * falhar, tenta TCP como alternativa.
 */
class RetroNetplayTransport(
    private val tcpHost: String,
    private val tcpPort: Int,
    private val onOpen: () -> Unit,
    private val onMessage: (String) -> Unit,
    private val onDisconnected: (String) -> Unit,
    private val onClosed: (String) -> Unit
) {
    /**
     * These fields are written by the connect thread and OkHttp listener threads and read by send
     * from any thread, hence volatile.
     */
    @Volatile private var tcpSocket: Socket? = null
    @Volatile private var tcpWriter: BufferedWriter? = null
    @Volatile private var webSocket: WebSocket? = null

    /**
     * running is true from connect until the loop ends or close is called, and every blocking step
     * checks it.
     */
    private val running = AtomicBoolean(false)
    private val connected = AtomicBoolean(false)
    /**
     * A single worker runs the whole blocking reconnect loop, so only one attempt is in flight at
     * a time, and close interrupts it through shutdownNow.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "retro-netplay-ws")
            .apply { priority = Thread.NORM_PRIORITY + 1 }
    }
    /**
     * Serialises TCP writes so that lines sent from different threads are not interleaved.
     */
    private val writeLock = Any()

    /**
     * A read timeout of 0 disables the idle limit because the link can stay quiet between
     * messages, while the 8-second ping lets a dead peer show up as a failure.
     */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(8, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private fun Throwable.errorText(): String = message ?: javaClass.simpleName

    fun connect() {
        // Only the first call starts a loop, and later calls while running return at once.
        if (!running.compareAndSet(false, true)) return
        executor.execute {
            var terminalError = "conexao_encerrada"
            var attempt = 0
            while (running.get() && attempt < 20) {
                attempt++
                val wsError = runCatching { connectWebSocketBlocking() }.getOrElse { it.errorText() }
                if (!running.get()) break
                // A WebSocket that opened and later dropped counts as reached for this attempt, so
                // TCP is tried only when the WebSocket never opened, and then the TCP error or its
                // end-of-stream text becomes the reported reason.
                terminalError = if (wsError != null) {
                    runCatching { connectTcpBlocking() }.getOrElse { it.errorText() }
                } else "websocket_desconectado"
                connected.set(false)
                closeCurrent()
                // After close() the disconnect callback is skipped, and continue re-checks running
                // and leaves the loop.
                if (!running.get()) continue
                onDisconnected(terminalError)
                // The backoff grows 300 ms per attempt and is capped at 3.5 s: attempt 1 waits 700
                // ms, attempt 10 waits 3400 ms, and attempt 11 and later wait 3500 ms.
                val waitMs = 400L + (attempt * 300L)
                try { Thread.sleep(waitMs.coerceAtMost(3500L)) }
                catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
            // Reached after 20 attempts, an interrupt or close(), and reports the last attempt's
            // reason.
            running.set(false)
            connected.set(false)
            closeCurrent()
            onClosed(terminalError)
        }
    }

    fun send(text: String): Boolean {
        if (!running.get()) return false
        // Prefers the WebSocket when one is set, and OkHttp's send returns false when it cannot
        // queue the message; otherwise one newline-terminated line goes over TCP.
        webSocket?.let { socket ->
            return runCatching { socket.send(text) }.getOrDefault(false)
        }
        val writer = tcpWriter ?: return false
        return synchronized(writeLock) {
            runCatching {
                writer.write(text)
                writer.newLine()
                writer.flush()
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Clearing running first makes the loop skip its disconnect callback, closing the links ends
     * the blocking reads, and shutdownNow interrupts any pause.
     */
    fun close() {
        running.set(false)
        closeCurrent()
        executor.shutdownNow()
    }

    private fun connectWebSocketBlocking(): String? {
        val latch = CountDownLatch(1)
        val opened = AtomicBoolean(false)
        // Written on the listener thread and read after latch.await, and the latch orders that
        // write before the read.
        var disconnectedError: String? = null

        val wsUrl = RetroApiSmartCache.BASE_URL
            .replaceFirst("https://", "wss://", ignoreCase = true)
            .replaceFirst("http://", "ws://", ignoreCase = true)
            .trimEnd('/') + "/netplay-ws"
        val token = RetroApiSmartCache.apiToken()
        val request = Request.Builder()
            .url(wsUrl)
            .header("X-API-Token", token)
            .header("Authorization", "Bearer $token")
            .header("User-Agent", "THEFULL-Netplay-TV/6")
            .build()

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                this@RetroNetplayTransport.webSocket = webSocket
                opened.set(true)
                connected.set(true)
                onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text longer than 32 Mi UTF-16 chars is dropped without notice.
                if (text.length <= 32 * 1024 * 1024) onMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoes the peer's close so the handshake completes and onClosed fires, which
                // releases the latch.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Clears the shared field only if it still points at this socket.
                if (this@RetroNetplayTransport.webSocket === webSocket) this@RetroNetplayTransport.webSocket = null
                disconnectedError = reason.ifBlank { "websocket_$code" }
                latch.countDown()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (this@RetroNetplayTransport.webSocket === webSocket) this@RetroNetplayTransport.webSocket = null
                disconnectedError = if (response != null) "websocket_http_${response.code}" else t.errorText()
                latch.countDown()
            }
        }

        val newSocket = wsClient.newWebSocket(request, listener)
        // Published before the handshake so that closeCurrent from close() can reach a socket that
        // is still connecting.
        webSocket = newSocket
        // Blocks until onClosed or onFailure, so the attempt lasts as long as the link does.
        latch.await()
        if (webSocket === newSocket) webSocket = null
        connected.set(false)
        // Null means the socket opened at some point, whatever ended it later.
        return if (opened.get()) null else disconnectedError ?: "websocket_indisponivel"
    }

    private fun connectTcpBlocking(): String {
        // Returns a reason instead of throwing when no TCP endpoint is configured.
        if (tcpHost.isBlank() || tcpPort <= 0) return "tcp_indisponivel"
        val socket = Socket()
        socket.tcpNoDelay = true
        socket.keepAlive = true
        socket.sendBufferSize = 128 * 1024
        socket.receiveBufferSize = 128 * 1024
        // Uses a 6.5 s connect timeout, and a failure throws so the caller turns it into the
        // reason.
        socket.connect(InetSocketAddress(tcpHost, tcpPort), 6500)
        tcpSocket = socket
        tcpWriter = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8), 64 * 1024)
        connected.set(true)
        onOpen()
        // Each newline-terminated line is one message, and the loop ends on end of stream, when
        // running drops, or when closeCurrent ends the blocking read.
        BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8), 128 * 1024).use { reader ->
            while (running.get()) {
                val line = reader.readLine() ?: break
                if (line.length <= 32 * 1024 * 1024) onMessage(line)
            }
        }
        return "tcp_desconectado"
    }

    private fun closeCurrent() {
        // The WebSocket field is cleared before closing so send stops using it, code 1000 is a
        // normal closure, and each step is wrapped so one failure does not skip the rest.
        val socketToClose = webSocket
        webSocket = null
        runCatching { socketToClose?.close(1000, "client_close") }
        runCatching { tcpWriter?.close() }
        runCatching { tcpSocket?.shutdownInput() }
        runCatching { tcpSocket?.shutdownOutput() }
        runCatching { tcpSocket?.close() }
        tcpWriter = null
        tcpSocket = null
    }
}
