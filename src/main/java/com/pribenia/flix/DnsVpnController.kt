/*
 * Tracks a local DNS tunnel service as a three-state status and tells observers and broadcast
 * receivers when it changes. Starting goes through the VpnService consent check: startVpn either
 * launches the foreground service at once or opens the consent screen, after which
 * onPermissionGranted or onPermissionDenied must be called with the result. startVpnBackground
 * launches only when no consent is needed. The internal report methods move the status; the
 * connected, disconnected and error reports also release the player singletons and send a
 * package-scoped broadcast. Observers are invoked on the main thread, and any exception they throw
 * is swallowed.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArraySet

object DnsVpnController {

    /**
     * Sent with setPackage, so only receivers inside this app's package get it.
     */
    const val ACTION_DNS_CHANGED = "com.pribenia.flix.action.DNS_CHANGED"

    enum class Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Written through updateStatus, except in restore, which sets it directly without notifying
     * observers; volatile so other threads read the latest value.
     */
    @Volatile
    var status: Status = Status.DISCONNECTED
        private set

    @Volatile
    var lastError: String? = null
        private set

    /**
     * Holds the profile between startVpn and the consent result; every stop, denial or background
     * start clears it.
     */
    @Volatile
    private var pendingProfile: DnsVpnProfile? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArraySet<(Status) -> Unit>()

    /**
     * The current status is pushed to the new observer right away, so it does not wait for the
     * next change; adding the same lambda instance twice has no effect because the set ignores
     * duplicates.
     */
    fun addObserver(observer: (Status) -> Unit) {
        observers.add(observer)
        dispatchObserver(observer, status)
    }

    fun removeObserver(observer: (Status) -> Unit) {
        observers.remove(observer)
    }

    /**
     * Both the controller's own status and the service's readiness flag must agree before the
     * tunnel counts as connected.
     */
    fun isConnected(): Boolean =
        status == Status.CONNECTED && DnsVpnTunnelService.isReady

    fun startVpn(activity: Activity, profile: DnsVpnProfile, requestCode: Int) {
        // The normalized profile is saved before asking for consent, so onPermissionGranted can
        // still fall back to the stored copy if pendingProfile is null.
        val officialProfile = profile.withOfficialTransport()
        pendingProfile = officialProfile
        lastError = null
        DnsVpnPreferences.saveProfile(activity.applicationContext, officialProfile)
        updateStatus(Status.CONNECTING)

        // prepare returns null when consent was already given; an exception is treated the same
        // way, so the service is launched directly.
        val permissionIntent = try {
            VpnService.prepare(activity)
        } catch (_: Throwable) {
            null
        }
        if (permissionIntent != null) {
            try {
                @Suppress("DEPRECATION")
                activity.startActivityForResult(permissionIntent, requestCode)
            } catch (_: Throwable) {
                // reportError sets DISCONNECTED, so the status does not stay at CONNECTING when
                // the consent screen cannot be opened.
                pendingProfile = null
                reportError("Não foi possível abrir a autorização de VPN")
            }
        } else {
            launchService(activity.applicationContext, officialProfile)
        }
    }

    fun onPermissionGranted(context: Context) {
        // Falls back to the stored profile when no pending one is held.
        val profile = pendingProfile ?: DnsVpnPreferences.loadProfile(context)
        pendingProfile = null
        launchService(context.applicationContext, profile)
    }

    fun onPermissionDenied(context: Context) {
        pendingProfile = null
        // The stored enabled setting is turned off, so the tunnel is not treated as wanted after
        // the user declines.
        DnsVpnPreferences.disable(context.applicationContext)
        lastError = "Autorização do túnel cancelada"
        updateStatus(Status.DISCONNECTED)
        broadcastChange(context.applicationContext)
    }

    /**
     * Without an activity no consent screen can be shown, so if consent is missing or prepare
     * throws, it records a hint and returns false without launching.
     */
    fun startVpnBackground(context: Context, profile: DnsVpnProfile): Boolean {
        val app = context.applicationContext
        val needsPermission = try {
            VpnService.prepare(app) != null
        } catch (_: Throwable) {
            true
        }
        if (needsPermission) {
            lastError = "Abra a opção DNS para autorizar o túnel"
            updateStatus(Status.DISCONNECTED)
            return false
        }
        pendingProfile = null
        lastError = null
        DnsVpnPreferences.saveProfile(app, profile.withOfficialTransport())
        updateStatus(Status.CONNECTING)
        return launchService(app, profile.withOfficialTransport())
    }

    /**
     * Resolver cache and players are cleared after the service stop, dropping lookups and player
     * instances made while the tunnel was up.
     */
    fun stopVpn(context: Context) {
        val app = context.applicationContext
        pendingProfile = null
        lastError = null
        DnsVpnPreferences.disable(app)
        try {
            app.stopService(Intent(app, DnsVpnTunnelService::class.java))
        } catch (_: Throwable) {
        }
        DnsAppResolver.clearCache()
        releaseNetworkPlayers()
        updateStatus(Status.DISCONNECTED)
        broadcastChange(app)
    }

    fun restore(context: Context) {
        // Readiness wins over running: a ready service gives CONNECTED even though it is also
        // running.
        status = when {
            DnsVpnTunnelService.isReady -> Status.CONNECTED
            DnsVpnTunnelService.isRunning -> Status.CONNECTING
            else -> Status.DISCONNECTED
        }
        // The last error is kept while the setting is still enabled or the service still runs.
        if (!DnsVpnPreferences.isVpnEnabled(context.applicationContext) && !DnsVpnTunnelService.isRunning) {
            lastError = null
        }
    }

    internal fun reportConnecting() {
        lastError = null
        updateStatus(Status.CONNECTING)
    }

    internal fun reportConnected() {
        lastError = null
        updateStatus(Status.CONNECTED)
        // If the application instance cannot be obtained, the status still changes but the release
        // and broadcast steps are skipped.
        val app = try {
            TheFullTvApp.getInstance().applicationContext
        } catch (_: Throwable) {
            null
        }
        if (app != null) {
            releaseNetworkPlayers()
            broadcastChange(app)
        }
    }

    internal fun reportDisconnected() {
        updateStatus(Status.DISCONNECTED)
        val app = try {
            TheFullTvApp.getInstance().applicationContext
        } catch (_: Throwable) {
            null
        }
        if (app != null) {
            DnsAppResolver.clearCache()
            releaseNetworkPlayers()
            broadcastChange(app)
        }
    }

    internal fun reportError(message: String) {
        // Blank or whitespace-only messages, such as "   ", become the default message.
        lastError = message.trim().ifBlank { "Falha ao iniciar o túnel DNS" }
        updateStatus(Status.DISCONNECTED)
        val app = try {
            TheFullTvApp.getInstance().applicationContext
        } catch (_: Throwable) {
            null
        }
        if (app != null) {
            DnsAppResolver.clearCache()
            releaseNetworkPlayers()
            broadcastChange(app)
        }
    }

    private fun launchService(context: Context, profileInput: DnsVpnProfile): Boolean {
        // Normalized again so every launch path sends the same transport, whichever caller passed
        // the profile.
        val profile = profileInput.withOfficialTransport()
        val intent = Intent(context, DnsVpnTunnelService::class.java).apply {
            action = "com.pribenia.flix.action.START_DNS_TUNNEL"
            putExtra("profile_name", profile.name)
            putExtra("dns_1", profile.dns1)
            putExtra("dns_2", profile.dns2)
        }
        return try {
            // Any failure to start the foreground service is reported as an error, which sets
            // DISCONNECTED and makes this return false.
            ContextCompat.startForegroundService(context, intent)
            true
        } catch (_: Throwable) {
            reportError("O Android bloqueou a inicialização do túnel")
            false
        }
    }

    /**
     * Each release has its own try so one failure does not skip the others.
     */
    private fun releaseNetworkPlayers() {
        try {
            SharedPlayerManager.release()
        } catch (_: Throwable) {
        }
        try {
            PreloadedPlayerStore.release()
        } catch (_: Throwable) {
        }
        try {
            PlayerWarmupManager.release()
        } catch (_: Throwable) {
        }
    }

    private fun broadcastChange(context: Context) {
        try {
            context.sendBroadcast(
                Intent(ACTION_DNS_CHANGED).setPackage(context.packageName)
            )
        } catch (_: Throwable) {
        }
    }

    private fun updateStatus(newStatus: Status) {
        status = newStatus
        for (observer in observers) {
            dispatchObserver(observer, newStatus)
        }
    }

    private fun dispatchObserver(observer: (Status) -> Unit, currentStatus: Status) {
        // Runs inline on the main thread, otherwise posts; the status is captured at dispatch
        // time, so a posted call delivers the value from that update even if the status changes
        // before it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                observer.invoke(currentStatus)
            } catch (_: Throwable) {
            }
        } else {
            mainHandler.post {
                try {
                    observer.invoke(currentStatus)
                } catch (_: Throwable) {
                }
            }
        }
    }
}
