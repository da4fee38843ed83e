/*
 * Runs a foreground VPN that captures only DNS traffic: the interface routes one /32 address and
 * advertises that same address as the DNS server, so queries sent to it arrive as raw IPv4/UDP
 * packets on the tunnel descriptor. A reader thread passes each packet to
 * DnsVpnPacketCodec.parseIpv4UdpDns. Each query it returns goes to a three-thread pool, which
 * tries DNS-over-HTTPS first, then plain UDP to the profile's two servers, and writes the wrapped
 * answer back under writeLock. Start, stop and probe outcomes are serialized on tunnelLock.
 * tunnelGeneration lets late work from an older tunnel see that it is stale and do nothing. The
 * tunnel is reported connected only after a probe query gets an answer with a matching id.
 */
package com.pribenia.flix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.SocketFactory
import kotlin.text.Charsets
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Lifecycle callbacks choose between start, restart and teardown. All tunnel resources are per
 * instance, while running and ready live in the companion so they can be read process-wide.
 */
class DnsVpnTunnelService : VpnService() {

    companion object {
        const val ACTION_START = "com.pribenia.flix.action.START_DNS_TUNNEL"
        const val ACTION_STOP = "com.pribenia.flix.action.STOP_DNS_TUNNEL"

        const val EXTRA_PROFILE_NAME = "profile_name"
        const val EXTRA_DNS_1 = "dns_1"
        const val EXTRA_DNS_2 = "dns_2"

        private const val CHANNEL_ID = "megaflix_dns_tunnel"
        private const val NOTIFICATION_ID = 9232

        private const val VPN_ADDRESS = "10.111.222.2"
        private const val VPN_DNS_ADDRESS = "10.111.222.1"

        /**
         * running is true from a successful establish until any close or stop. ready turns true
         * only after the probe answer is accepted, so ready implies running at that moment.
         */
        internal val running = AtomicBoolean(false)
        private val ready = AtomicBoolean(false)

        val isRunning: Boolean
            get() = running.get()

        val isReady: Boolean
            get() = ready.get()
    }

    /**
     * tunnelLock serializes tunnel setup, teardown and probe results. writeLock stops concurrent
     * workers from interleaving bytes of two response packets on the descriptor.
     */
    private val tunnelLock = Any()
    private val writeLock = Any()
    /**
     * The probe and every forwarded query share these three daemon threads, so slow upstream
     * lookups queue behind one another.
     */
    private val dnsWorkers: ExecutorService = Executors.newFixedThreadPool(3) { runnable ->
        Thread(runnable, "MegaFlix-DNS-Worker").apply { isDaemon = true }
    }

    @Volatile private var descriptor: ParcelFileDescriptor? = null
    @Volatile internal var output: FileOutputStream? = null
    @Volatile private var readerThread: Thread? = null
    @Volatile private var dohClient: OkHttpClient? = null
    @Volatile internal var activeProfile: DnsVpnProfile = DnsVpnProfile.CLOUDFLARE
    @Volatile private var foregroundStarted = false
    @Volatile private var stoppedByUser = false

    /**
     * tunnelGeneration is incremented on every establish and every stop; async tasks capture it
     * and abort if it has changed. dohUnavailableUntil holds epoch millis before which DoH is
     * skipped, and 0 means try now.
     */
    private val tunnelGeneration = AtomicInteger(0)
    private val dohUnavailableUntil = AtomicLong(0L)

    override fun onCreate() {
        super.onCreate()
        // If the notification channel or startForeground throws, the flag stays false and the
        // service stops itself; onStartCommand checks the same flag.
        foregroundStarted = runCatching {
            createNotificationChannel()
            startForeground(NOTIFICATION_ID, buildNotification("Preparando túnel DNS seguro"))
            true
        }.getOrElse {
            DnsVpnController.reportError("Não foi possível iniciar o serviço VPN")
            false
        }
        if (!foregroundStarted) stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!foregroundStarted) {
            stopSelf()
            return START_NOT_STICKY
        }

        when (intent?.action) {
            ACTION_STOP -> {
                // This is set before teardown so a pending probe cannot mark the tunnel ready, and
                // so onDestroy also clears the enabled preference.
                stoppedByUser = true
                DnsVpnPreferences.disable(applicationContext)
                stopTunnel(report = true)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_START -> {
                stoppedByUser = false
                startTunnel(profileFromIntent(intent))
            }
            // Restarted by the system without an action: reconnect only if the user asked for it
            null -> {
                // A null action is how the system redelivers a START_STICKY service; without both
                // preferences set, the service stops rather than reconnecting.
                if (!DnsVpnPreferences.isVpnEnabled(applicationContext) || !DnsVpnPreferences.isAutoReconnect(applicationContext)) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                stoppedByUser = false
                startTunnel(DnsVpnPreferences.loadProfile(applicationContext))
            }
        }

        // Sticky only when auto-reconnect is on, which is what later lets the null-action branch
        // above run.
        return if (DnsVpnPreferences.isAutoReconnect(applicationContext)) START_STICKY else START_NOT_STICKY
    }

    override fun onRevoke() {
        // Revocation, by the user in settings or by another VPN taking over, is handled like an
        // explicit stop.
        stoppedByUser = true
        DnsVpnPreferences.disable(applicationContext)
        stopTunnel(report = true)
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopTunnel(report = true)
        dnsWorkers.shutdownNow()
        if (stoppedByUser) DnsVpnPreferences.disable(applicationContext)
        super.onDestroy()
    }

    private fun startTunnel(profileInput: DnsVpnProfile) {
        synchronized(tunnelLock) {
            DnsVpnController.reportConnecting()
            // Closes any previous tunnel first. Closing sets running to false, so the old reader
            // loop and old workers stop before the new descriptor exists.
            closeTunnelResources()

            val profile = profileInput.withOfficialTransport()
            activeProfile = profile
            // Clears any DoH backoff left from the previous profile so the new client is tried
            // immediately.
            dohUnavailableUntil.set(0L)
            dohClient = buildDohClient(profile)

            val sessionIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, GoogleTvSettingsActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Only VPN_DNS_ADDRESS/32 is routed into the tunnel, so ordinary traffic keeps using
            // the normal network. setBlocking makes the reader's read() wait for packets, and
            // allowBypass lets apps opt out of the VPN.
            val builder = Builder()
                .setSession("MegaFlix DNS • ${profile.name}")
                .setMtu(1500)
                .addAddress(VPN_ADDRESS, 24)
                .addRoute(VPN_DNS_ADDRESS, 32)
                .addDnsServer(VPN_DNS_ADDRESS)
                .setBlocking(true)
                .setConfigureIntent(sessionIntent)
                .allowBypass()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }

            // establish() returns null when VPN permission is missing or revoked; exceptions are
            // folded into the same failure path.
            val pfd = runCatching { builder.establish() }.getOrNull()
            if (pfd == null) {
                running.set(false)
                DnsVpnController.reportError("Não foi possível criar a interface VPN")
                stopSelf()
                return
            }

            descriptor = pfd
            output = FileOutputStream(pfd.fileDescriptor)
            // running must be true before the reader starts, or its loop condition fails at once;
            // ready stays false until the probe passes.
            running.set(true)
            ready.set(false)

            // The probe below compares against this captured value to detect that a stop or
            // restart happened while it was waiting on the network.
            val generation = tunnelGeneration.incrementAndGet()
            val input = FileInputStream(pfd.fileDescriptor)
            val thread = Thread({ readLoop(input) }, "MegaFlix-DNS-Tunnel").apply {
                isDaemon = true
                start()
            }
            readerThread = thread

            // Verify the upstream resolver answers before reporting the tunnel as connected
            dnsWorkers.execute {
                val probe = buildProbeQuery()
                val response = queryDoh(probe)
                    ?: queryClassicDns(probe, profile.dns1)
                    ?: queryClassicDns(probe, profile.dns2)
                // An answer is accepted when it has at least a full 12-byte DNS header and its
                // first two bytes, the transaction id, equal the probe's id.
                val validProbe = response != null &&
                    response.size >= 12 &&
                    response[0] == probe[0] &&
                    response[1] == probe[1]

                // A stale or stopped tunnel simply drops the probe result without reporting
                // anything.
                if (generation != tunnelGeneration.get() || !running.get()) return@execute

                if (!validProbe) {
                    synchronized(tunnelLock) {
                        // The generation is checked again under the lock, because a stop may have
                        // run between the unlocked check and acquiring the lock.
                        if (generation == tunnelGeneration.get()) {
                            DnsVpnPreferences.disable(applicationContext)
                            closeTunnelResources()
                            DnsVpnController.reportError("O servidor DNS não respondeu")
                            updateNotification("Falha ao conectar ao DNS seguro")
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                    }
                    return@execute
                }

                synchronized(tunnelLock) {
                    // stoppedByUser is checked as well, so a stop request that arrived during the
                    // probe is not overridden by a late success.
                    if (generation != tunnelGeneration.get() || !running.get() || stoppedByUser) return@execute
                    ready.set(true)
                    DnsVpnPreferences.activateProfile(applicationContext, profile)
                    DnsAppResolver.clearCache()
                    DnsVpnController.reportConnected()
                    updateNotification("Túnel DNS ativo • ${profile.name}")
                }
            }
        }
    }

    /**
     * The 16384-byte buffer is far larger than the 1500 MTU, so any packet fits. Packets the codec
     * rejects are skipped, and each accepted query is resolved off this thread.
     */
    private fun readLoop(input: FileInputStream) {
        val packet = ByteArray(16384)
        try {
            while (running.get() && !Thread.currentThread().isInterrupted) {
                val count = input.read(packet)
                if (count <= 0) continue
                val query = DnsVpnPacketCodec.parseIpv4UdpDns(packet, count) ?: continue
                // After shutdownNow, execute throws RejectedExecutionException. The Throwable
                // catch below turns that, or a read failing on the closed descriptor, into the end
                // of the loop.
                dnsWorkers.execute { resolveAndReply(query) }
            }
        } catch (ignored: Throwable) {
            // The tunnel was closed or the workers were shut down; stop reading
        } finally {
            runCatching { input.close() }
        }
    }

    /**
     * When DoH and both UDP servers all fail, the query is dropped without a reply and the client
     * app simply times out. activeProfile is read when the query runs, so a restart switches
     * servers for queued queries too.
     */
    internal fun resolveAndReply(query: DnsVpnPacketCodec.Query) {
        if (!running.get()) return
        val dnsResponse = queryDoh(query.dnsPayload)
            ?: queryClassicDns(query.dnsPayload, activeProfile.dns1)
            ?: queryClassicDns(query.dnsPayload, activeProfile.dns2)
            ?: return

        val packetResponse = DnsVpnPacketCodec.buildIpv4UdpResponse(query, dnsResponse) ?: return
        // output is read once; if the tunnel was torn down meanwhile it is null and the answer is
        // discarded.
        val stream = output ?: return
        synchronized(writeLock) {
            // running is checked again inside the lock so nothing is written after teardown
            // begins. Write errors on a closing descriptor are swallowed.
            if (!running.get()) return
            runCatching {
                stream.write(packetResponse)
                stream.flush()
            }
        }
    }

    // Builds a standard recursive A query for cloudflare.com with a random id
    private fun buildProbeQuery(): ByteArray {
        // The id is the low 16 bits of nanoTime; writeShort writes only those 16 bits.
        val id = (System.nanoTime() and 0xffff).toInt()
        val out = ByteArrayOutputStream(64)
        DataOutputStream(out).use { data ->
            data.writeShort(id)
            // The flags are 0x0100, recursion desired. The counts are one question, followed by
            // zero answer, authority and additional records.
            data.writeShort(0x0100)
            data.writeShort(1)
            data.writeShort(0)
            data.writeShort(0)
            data.writeShort(0)
            // The name is written as length-prefixed labels, 10 "cloudflare" then 3 "com", ended
            // by a zero byte. Then come type 1 (A) and class 1 (IN), making 12 + 16 + 4 = 32 bytes
            // in all.
            listOf("cloudflare", "com").forEach { label ->
                val bytes = label.toByteArray(Charsets.US_ASCII)
                data.writeByte(bytes.size)
                data.write(bytes)
            }
            data.writeByte(0)
            data.writeShort(1)
            data.writeShort(1)
        }
        return out.toByteArray()
    }

    private fun queryDoh(query: ByteArray): ByteArray? {
        // While the backoff window is open, every query goes straight to classic DNS.
        if (System.currentTimeMillis() < dohUnavailableUntil.get()) return null
        val client = dohClient ?: return null
        val profile = activeProfile.withOfficialTransport()
        val request = Request.Builder()
            .url(profile.dohUrl)
            .header("Accept", "application/dns-message")
            .header("Cache-Control", "no-cache")
            .post(query.toRequestBody("application/dns-message".toMediaType()))
            .build()

        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // Bodies outside 12..8192 bytes count as failures, as do HTTP errors and
                // exceptions.
                response.body?.bytes()?.takeIf { it.size in 12..8192 }
            }
        }.getOrNull().also { result ->
            // Back off from DoH for two minutes after a failure
            if (result == null) {
                // Any failure opens a 120 000 ms window. For example, a timeout at t=1000 skips
                // DoH until t=121000, and a single success closes the window early.
                dohUnavailableUntil.set(System.currentTimeMillis() + 120_000L)
            } else {
                dohUnavailableUntil.set(0L)
            }
        }
    }

    private fun queryClassicDns(query: ByteArray, serverIp: String): ByteArray? {
        val ip = serverIp.trim()
        // A blank server string means no fallback server and yields null.
        if (ip.isBlank()) return null
        return runCatching {
            DatagramSocket().use { socket ->
                protect(socket)
                socket.soTimeout = 1800
                socket.send(DatagramPacket(query, query.size, InetAddress.getByName(ip), 53))
                val buffer = ByteArray(8192)
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                // The reply is trimmed to the received length; anything shorter than a DNS header
                // is treated as no answer.
                buffer.copyOf(packet.length).takeIf { it.size >= 12 }
            }
        }.getOrNull()
    }

    private fun buildDohClient(profileInput: DnsVpnProfile): OkHttpClient {
        val profile = profileInput.withOfficialTransport()
        // Bootstrap entries that InetAddress.getByName cannot turn into an address are dropped.
        val bootstrapAddresses = profile.bootstrapIps
            .mapNotNull { ip -> runCatching { InetAddress.getByName(ip) }.getOrNull() }

        return OkHttpClient.Builder()
            .socketFactory(ProtectedSocketFactory())
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    // For the DoH host, the bootstrap addresses are returned, so no system lookup
                    // is needed. Such a lookup would otherwise be a query aimed at the tunnel's
                    // own DNS address.
                    if (hostname.equals(profile.dohHost, ignoreCase = true) && bootstrapAddresses.isNotEmpty()) {
                        return ArrayList(bootstrapAddresses)
                    }
                    return Dns.SYSTEM.lookup(hostname)
                }
            })
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectionPool(ConnectionPool(2, 5, TimeUnit.MINUTES))
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private fun profileFromIntent(intent: Intent?): DnsVpnProfile {
        val fallback = DnsVpnPreferences.loadProfile(applicationContext)
        if (intent == null) return fallback
        // Each missing or blank extra falls back to the saved profile's value.
        val name = intent.getStringExtra(EXTRA_PROFILE_NAME)?.takeIf { it.isNotBlank() } ?: fallback.name
        val dns1 = intent.getStringExtra(EXTRA_DNS_1)?.takeIf { it.isNotBlank() } ?: fallback.dns1
        val dns2 = intent.getStringExtra(EXTRA_DNS_2)?.takeIf { it.isNotBlank() } ?: fallback.dns2
        // When the DNS pair matches a predefined entry in ALL, that entry is returned and the name
        // extra is ignored; otherwise a custom profile is built from the three values.
        return DnsVpnProfile.ALL.firstOrNull { it.dns1 == dns1 && it.dns2 == dns2 } ?: DnsVpnProfile(name, dns1, dns2)
    }

    /**
     * Each overload creates an unconnected socket from the default factory and protects it before
     * any bind or connect, so OkHttp's DoH connections never enter the tunnel.
     */
    private inner class ProtectedSocketFactory : SocketFactory() {
        private val delegate = getDefault()

        override fun createSocket(): Socket = protectSocket(delegate.createSocket())

        override fun createSocket(host: String?, port: Int): Socket {
            val socket = protectSocket(delegate.createSocket())
            socket.connect(InetSocketAddress(host, port))
            return socket
        }

        override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
            val socket = protectSocket(delegate.createSocket())
            socket.bind(InetSocketAddress(localHost, localPort))
            socket.connect(InetSocketAddress(host, port))
            return socket
        }

        override fun createSocket(host: InetAddress?, port: Int): Socket {
            val socket = protectSocket(delegate.createSocket())
            socket.connect(InetSocketAddress(host, port))
            return socket
        }

        override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
            val socket = protectSocket(delegate.createSocket())
            socket.bind(InetSocketAddress(localAddress, localPort))
            socket.connect(InetSocketAddress(address, port))
            return socket
        }

        // Keeps DoH traffic outside the tunnel so it cannot loop back into it
        private fun protectSocket(socket: Socket): Socket {
            // If protect fails, the socket is closed and an IOException is thrown; OkHttp reports
            // it as a failed call, and queryDoh then starts the backoff.
            if (protect(socket)) return socket
            runCatching { socket.close() }
            throw IOException("Não foi possível proteger o socket DoH")
        }
    }

    private fun stopTunnel(report: Boolean) {
        synchronized(tunnelLock) {
            // Bumping the generation invalidates a probe still in flight, even one that has
            // already passed its first unlocked check.
            tunnelGeneration.incrementAndGet()
            running.set(false)
            ready.set(false)
            closeTunnelResources()
            // Clearing the resolver cache here and on connect keeps answers obtained through one
            // tunnel state from outliving it.
            DnsAppResolver.clearCache()
            if (report) DnsVpnController.reportDisconnected()
        }
    }

    private fun closeTunnelResources() {
        // running goes false first so workers stop writing. The reader leaves at its next loop
        // check or when a read on the closed descriptor throws, since interrupt alone does not end
        // a blocked read.
        running.set(false)
        ready.set(false)
        readerThread?.interrupt()
        readerThread = null
        runCatching { output?.close() }
        output = null
        runCatching { descriptor?.close() }
        descriptor = null
        // Evicting the pool closes idle DoH connections that were bound to the old client.
        dohClient?.connectionPool?.evictAll()
        dohClient = null
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O; on earlier versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Túnel DNS",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Mantém as consultas DNS protegidas enquanto o túnel estiver ativo"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(status: String): Notification {
        // Request codes 1 and 2 keep these PendingIntents separate from the session intent, which
        // uses code 0 with the same activity Intent.
        val openIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, GoogleTvSettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The action sends ACTION_STOP back to this service, which takes the stop branch of
        // onStartCommand.
        val stopIntent = PendingIntent.getService(
            this,
            2,
            Intent(this, DnsVpnTunnelService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_dns_modern)
            .setContentTitle("MegaFlix • DNS seguro")
            .setContentText(status)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "Desativar", stopIntent)
            .build()
    }

    private fun updateNotification(status: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification in place, and
        // setOnlyAlertOnce keeps these updates silent.
        manager.notify(NOTIFICATION_ID, buildNotification(status))
    }
}
