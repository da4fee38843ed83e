package com.pribenia.flix

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Controle pelo celular: um servidor HTTP na rede local da TV que entrega a página de gamepad
 * (GET /) e recebe os toques dela (POST /input?b=<botão>&p=<1|0>), repassando cada botão ao
 * Listener na thread principal. Os números dos botões seguem RetroInputSettings.
 */
class RetroWebControllerServer(
    context: Context,
    @Volatile private var gameTitle: String,
    @Volatile private var core: String,
    @Volatile private var listener: Listener?
) {
    interface Listener {
        fun onWebControllerButton(button: Int, pressed: Boolean)
        fun onWebControllerConnected(address: String) {}
    }

    private val main = Handler(Looper.getMainLooper())
    private var serverSocket: ServerSocket? = null
    private var workers: ExecutorService? = null
    private val clients = mutableSetOf<String>()

    val port: Int get() = serverSocket?.localPort ?: 0

    /** Binds the preferred port on every interface (any free port when it is taken). */
    fun start(): Boolean {
        if (isReady()) return true
        val socket = runCatching { bind(PREFERRED_PORT) }.recoverCatching { bind(0) }.getOrNull() ?: return false
        serverSocket = socket
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "retro-web-controller").apply { isDaemon = true } }
        workers = pool
        Thread({
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                runCatching { pool.execute { runCatching { serve(client) } } }.onFailure { runCatching { client.close() } }
            }
        }, "retro-web-controller-accept").apply { isDaemon = true }.start()
        return true
    }

    private fun bind(port: Int) = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(port))
    }

    fun isReady(): Boolean = serverSocket?.let { it.isBound && !it.isClosed } == true

    fun updateSession(gameTitle: String, core: String, listener: Listener) {
        this.gameTitle = gameTitle
        this.core = core
        this.listener = listener
    }

    /** Drops the listener only if it is still the one bound, so a newer screen keeps its own. */
    fun detachListener(listener: Listener) {
        if (this.listener === listener) this.listener = null
    }

    fun stop() {
        runCatching { serverSocket?.close() }
        serverSocket = null
        workers?.shutdownNow()
        workers = null
    }

    /** The address the phone opens: the TV's local IPv4 address and this port. */
    fun url(): String = "http://${localAddress()}:$port/"

    private fun localAddress(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    private fun serve(socket: Socket) {
        socket.use { s ->
            s.soTimeout = 8_000
            val input = BufferedInputStream(s.getInputStream())
            val requestLine = readLine(input) ?: return
            var length = 0
            while (true) {
                val header = readLine(input) ?: break
                if (header.isEmpty()) break
                if (header.startsWith("Content-Length:", ignoreCase = true)) length = header.substringAfter(':').trim().toIntOrNull() ?: 0
            }
            if (length in 1..4096) repeat(length) { input.read() }
            val method = requestLine.substringBefore(' ')
            val target = requestLine.substringAfter(' ').substringBefore(' ')
            val path = target.substringBefore('?')
            val query = target.substringAfter('?', "").split('&').filter { '=' in it }
                .mapNotNull { runCatching { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }.getOrNull() }.toMap()
            val address = s.inetAddress?.hostAddress.orEmpty()
            val reply = when {
                method == "GET" && path == "/" -> Reply(200, "text/html; charset=utf-8", page())
                method == "GET" && path == "/session" -> Reply(200, "application/json", session().toString())
                method == "POST" && path == "/input" -> input(query, address)
                else -> Reply(404, "application/json", JSONObject().put("error", "not_found").toString())
            }
            val body = reply.body.toByteArray(Charsets.UTF_8)
            val out = s.getOutputStream()
            out.write(("HTTP/1.1 ${reply.code} ${if (reply.code == 200) "OK" else "Error"}\r\n" +
                "Content-Type: ${reply.type}\r\nContent-Length: ${body.size}\r\n" +
                "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
            out.write(body)
            out.flush()
        }
    }

    private fun input(query: Map<String, String>, address: String): Reply {
        val button = query["b"]?.toIntOrNull() ?: -1
        if (button !in 0 until RetroInputSettings.MAX_BUTTONS) return Reply(400, "application/json", JSONObject().put("error", "invalid_button").toString())
        val pressed = query["p"] != "0"
        val firstTime = synchronized(clients) { clients.add(address) }
        val target = listener
        main.post {
            if (firstTime) target?.onWebControllerConnected(address)
            target?.onWebControllerButton(button, pressed)
        }
        return Reply(200, "application/json", JSONObject().put("ok", true).toString())
    }

    private fun session(): JSONObject = JSONObject()
        .put("title", gameTitle)
        .put("core", core)
        .put("buttons", JSONArray(RetroInputSettings.labelsForProfile(core)))

    private fun page(): String {
        val buttons = RetroInputSettings.labelsForProfile(core).mapIndexed { index, label ->
            "<button data-b=\"$index\">${escape(label)}</button>"
        }.joinToString("")
        return """<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,user-scalable=no">
<title>${escape(gameTitle)}</title><style>
body{margin:0;background:#111;color:#eee;font-family:sans-serif;text-align:center}
#pad{display:grid;grid-template-columns:repeat(4,1fr);gap:10px;padding:12px}
button{height:70px;font-size:18px;border:0;border-radius:12px;background:#2b2f3a;color:#fff}
button.on{background:#e53935}</style></head><body>
<h3>${escape(gameTitle)}</h3><div id="pad">$buttons</div><script>
function send(b,p){fetch('/input?b='+b+'&p='+p,{method:'POST'});}
document.querySelectorAll('button').forEach(function(el){
var b=el.dataset.b;
el.addEventListener('pointerdown',function(e){e.preventDefault();el.classList.add('on');send(b,1);});
['pointerup','pointercancel','pointerleave'].forEach(function(t){el.addEventListener(t,function(){if(el.classList.contains('on')){el.classList.remove('on');send(b,0);}});});
});</script></body></html>"""
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            if (line.length > 8192) return null
            line.append(c.toChar())
        }
    }

    private class Reply(val code: Int, val type: String, val body: String)

    companion object {
        const val PREFERRED_PORT = 8787
    }
}
