/*
 * Launcher activity that shows the brand layout and passes startup to StartupFlowAction, which
 * runs on a single background thread. The public members supply the pieces of that decision: a
 * locally stored device block, the panel's authorization for this device, Xtream credential checks
 * and a repair of the cache-ready flag. They also provide the exits to home, login, the blocked
 * screen or the expired-account notice. activityAtiva controls resumeStartup so the flow does not
 * start once the activity is destroyed. Each exit method starts the next screen and then finishes
 * the splash.
 */
package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The launcher screen: shows the brand while StartupFlowAction decides, from what is stored and the
 * panel's answer, whether to open login, home, the blocked screen or the expiry notice.
 */
open class InitialSplashActivity : LocalizedActivity() {

    /**
     * Set true in onCreate and false in onDestroy, and resumeStartup does nothing while it is
     * false. It is volatile so that other threads see the change.
     */
    @Volatile
    var activityAtiva = false

    @Volatile
    var localStartupToken: String = ""

    /**
     * A single daemon thread named startup-flow runs the decision and the database warm-up in the
     * order they are submitted. As a daemon it does not keep the process alive.
     */
    private val startupExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "startup-flow").apply { isDaemon = true }
    }

    data class BlockedStateSnapshot(
        val blocked: Boolean,
        val message: String,
        val code: String,
        val savedAt: Long,
        val host: String
    ) {
        /**
         * A block counts only while blocked is true and it was saved at most six hours ago. A
         * snapshot with nothing stored has blocked false and is never fresh.
         */
        fun isFresh(): Boolean = blocked && System.currentTimeMillis() - savedAt <= BLOCK_FRESH_MS
    }

    enum class DeviceCheckKind { BLOCKED, VALIDATED, NO_SUBSCRIPTION, UNAVAILABLE }

    /**
     * Only VALIDATED fills the credential fields and only BLOCKED fills the block fields. The
     * other kinds keep the defaults.
     */
    data class DeviceDecision(
        val kind: DeviceCheckKind,
        val dns: String = "",
        val user: String = "",
        val pass: String = "",
        val nome: String = "",
        val whatsapp: String = "",
        val vencimento: String = "",
        val dnsList: List<String> = emptyList(),
        val revendedorId: Int = 0,
        val blockMessage: String = "",
        val blockCode: String = "",
        val blockTitle: String = "",
        val blockQrUrl: String = "",
        val blockLogoUrl: String = "",
        val blockShowQr: Boolean = true
    )

    data class CredentialStatus(val ok: Boolean, val expired: Boolean, val expirationText: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_splash)
        activityAtiva = true
        resumeStartup(this)
    }

    override fun onDestroy() {
        // activityAtiva is cleared before the executor shuts down, so a later resumeStartup
        // returns early instead of submitting to a closed executor.
        activityAtiva = false
        startupExecutor.shutdown()
        super.onDestroy()
    }

    fun repararEstadoCacheLocalSePossivel(prefs: SharedPreferences) {
        // A "ready" flag without any stored channel or movie is stale: the next sync rebuilds it.
        if (!prefs.getBoolean("cache_pronto", false)) return
        val repo = IPTVRepo(this)
        // One movie page with offset 0 and limit 1 is enough to show whether the movies table has
        // any non-adult row.
        if (repo.listAllLiveChannels().isEmpty() && repo.listAllMoviesIndexedPaged(0, 1).isEmpty()) {
            prefs.edit().putBoolean("cache_pronto", false).apply()
        }
    }

    fun getDeviceMacFormatted(): String =
        MacPanelSync.preferredDeviceMac(this, DeviceIdentity.normalizedMac(this))

    fun extrairHostPainel(): String =
        Uri.parse(VxEndpointRuntime.PANEL_BASE).host.orEmpty()

    fun getDeviceFingerprintSha256(mac: String): String {
        // ANDROID_ID reads as empty when unavailable. The MAC, that id and the package name are
        // joined with '|' and hashed as UTF-8, giving 64 lowercase hex characters.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return sha256("$mac|$androidId|$packageName")
    }

    @Suppress("DEPRECATION")
    fun getCurrentSigningDigestSha256(): String {
        // Only the first reported signature is hashed. When the package reports none, the result
        // is an empty string.
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        val signature = info.signatures?.firstOrNull() ?: return ""
        return MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Missing keys give an unblocked snapshot with saved_at 0 and empty text.
     */
    fun lerBloqueioDispositivoLocal(): BlockedStateSnapshot {
        val prefs = getSharedPreferences(PREFS_BLOCK, Context.MODE_PRIVATE)
        return BlockedStateSnapshot(
            prefs.getBoolean("blocked", false),
            prefs.getString("message", "").orEmpty(),
            prefs.getString("code", "").orEmpty(),
            prefs.getLong("saved_at", 0L),
            prefs.getString("host", "").orEmpty()
        )
    }

    /**
     * The save time stored here is what isFresh measures the six hours from.
     */
    fun salvarBloqueioDispositivoLocal(msg: String, code: String, host: String) {
        getSharedPreferences(PREFS_BLOCK, Context.MODE_PRIVATE).edit()
            .putBoolean("blocked", true)
            .putString("message", msg)
            .putString("code", code)
            .putLong("saved_at", System.currentTimeMillis())
            .putString("host", host)
            .apply()
    }

    fun limparBloqueioDispositivoLocal() {
        // Clears the whole preference file, so every block field is removed at once.
        getSharedPreferences(PREFS_BLOCK, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun montarMensagemBloqueioPadrao(): String =
        "Este aparelho está bloqueado. Fale com seu revendedor para liberar o acesso."

    /**
     * True once irHomeUI has opened home at least once, because that is where the flag is set.
     */
    fun deveUsarPreloadLeveSegundoAcesso(): Boolean =
        getSharedPreferences(PREFS_BOOT, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_SPLASH_DONE, false)

    fun prepararSegundoAcessoLeve() {
        HomeStartupCoordinator.prepareHomeCaches(this, lowRamMode = TvPerformanceProfiles.detect(this).lowSpec)
    }

    fun prepararHomeLocalLeve() {
        LoginWarmCache.restoreQuick(this)
    }

    fun aquecerBancoEpgEmSegundoPlano() {
        // Opening the database on the startup thread moves its creation or upgrade off the main
        // thread. Any failure is ignored.
        startupExecutor.execute { runCatching { IPTVDb.getInstance(applicationContext).readableDatabase } }
    }

    fun buscarTokenLocalDesativado(): String? =
        getSharedPreferences("iptv", Context.MODE_PRIVATE).getString(KEY_LOCAL_TOKEN, null)

    fun consultarAutorizacaoDispositivo(mac: String, host: String, deviceFp: String, signingFp: String): DeviceDecision {
        // A null lookup means the panel gave no answer, which produces UNAVAILABLE instead of a
        // block.
        val result = MacPanelSync.lookupSync(this, mac) ?: return DeviceDecision(DeviceCheckKind.UNAVAILABLE)
        // Any one of the four block signals is enough to report BLOCKED along with the panel's
        // block details.
        if (result.blocked || result.status == "inactive" || result.status == "blocked" || result.blockReason == "tv_blocked") {
            return DeviceDecision(
                DeviceCheckKind.BLOCKED,
                revendedorId = result.revendedorId,
                blockMessage = result.blockMessage,
                blockCode = result.blockReason,
                blockTitle = result.blockTitle,
                blockQrUrl = result.blockQrUrl,
                blockLogoUrl = result.blockLogoUrl,
                blockShowQr = result.blockShowQr
            )
        }
        // The panel's active status is normalized to "ok" by MacPanelSync.
        val server = result.servers.firstOrNull { it.isComplete() }
        // Each top-level value is used when present. A blank one is filled from the first server
        // entry whose isComplete() is true, or left empty when there is none.
        val dns = result.dns.ifBlank { server?.dns.orEmpty() }
        val user = result.username.ifBlank { server?.username.orEmpty() }
        val pass = result.password.ifBlank { server?.password.orEmpty() }
        // A status other than ok, or a missing dns, user or password, gives NO_SUBSCRIPTION.
        if (result.status != "ok" || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            return DeviceDecision(DeviceCheckKind.NO_SUBSCRIPTION)
        }
        // The dns is passed through XtreamEndpoint.normalizeBase before it is handed on.
        return DeviceDecision(
            DeviceCheckKind.VALIDATED,
            dns = XtreamEndpoint.normalizeBase(dns),
            user = user,
            pass = pass,
            nome = result.nome,
            whatsapp = result.whatsapp,
            vencimento = result.vencimento,
            dnsList = result.dnsList,
            revendedorId = result.revendedorId
        )
    }

    fun consultarStatusXtream(dns: String, user: String, pass: String): AuthSessionManager.ValidationResult? =
        AuthSessionManager.validateWithPlayerApi(dns, user, pass)

    fun validarCredenciaisSalvas(dns: String, user: String, pass: String): CredentialStatus {
        // A transient failure counts as ok, so saved credentials are kept when the server can't be
        // reached. An authenticated account that has expired is not ok.
        val result = AuthSessionManager.validateWithPlayerApi(dns, user, pass)
        return CredentialStatus(
            ok = (result.isAuthenticated && !result.isExpired) || result.isTransientFailure,
            expired = result.isExpired,
            expirationText = result.expirationText
        )
    }

    fun salvarCredenciaisLocaisSeNecessario(dns: String, user: String, pass: String) {
        val saved = AuthSessionManager.getSavedCredentials(this)
        // The session is rewritten only when one of the three values changed. The stored server
        // list, name, contact and expiry are carried over.
        if (saved.dns == dns && saved.username == user && saved.password == pass) return
        AuthSessionManager.saveSession(this, dns, user, pass, saved.dnsListJson, saved.nome, saved.whatsapp, saved.vencimento)
    }

    fun limparEstadoCredenciaisInvalidas() {
        AuthSessionManager.clearSession(this, true)
        UserDB.getInstance(this).limpar()
    }

    fun verificarAtualizacaoAutomatica() {
        // The update check runs on the screen that follows (home or login): the splash closes next.
    }

    fun abrirHomeRapidoDoCache(): Boolean {
        // Goes home only if at least one channel is stored. Otherwise it returns false and the
        // splash stays open.
        if (IPTVRepo(this).listAllLiveChannels().isEmpty()) return false
        irHomeUI()
        return true
    }

    fun irHomeUI() {
        // The first-splash flag is set before leaving, which makes
        // deveUsarPreloadLeveSegundoAcesso true on later launches. The splash's own extras are
        // forwarded to home.
        getSharedPreferences(PREFS_BOOT, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIRST_SPLASH_DONE, true).apply()
        val home = Intent(this, VxCorePanelActivity::class.java)
        intent?.extras?.let { home.putExtras(it) }
        startActivity(home)
        finish()
    }

    fun irLoginUI(seedLocalIfEmpty: Boolean = true) {
        val login = Intent(this, LoginActivity::class.java)
        // Pre-fills the login screen with the stored server and user, but not the password.
        if (seedLocalIfEmpty) {
            val saved = AuthSessionManager.getSavedCredentials(this)
            login.putExtra("dns", saved.dns).putExtra("user", saved.username)
        }
        startActivity(login)
        finish()
    }

    fun irLoginUIComAutoLogin(
        dns: String,
        user: String,
        pass: String,
        clienteNome: String,
        whatsapp: String,
        vencimento: String,
        dnsList: List<String>,
        revendedorId: Int
    ) {
        // The panel's credentials and client details go to the login screen with auto_login set to
        // true, and the splash closes right after.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("auto_login", true)
                .putExtra("dns", dns)
                .putExtra("user", user)
                .putExtra("pass", pass)
                .putExtra("nome_cliente", clienteNome)
                .putExtra("whatsapp", whatsapp)
                .putExtra("vencimento", vencimento)
                .putStringArrayListExtra("dns_list", ArrayList(dnsList))
                .putExtra("revendedor_id", revendedorId)
        )
        finish()
    }

    fun irTelaDispositivoBloqueado(
        msg: String,
        code: String,
        title: String = "",
        qrUrl: String = "",
        logoUrl: String = "",
        showQr: Boolean = true,
        revendedorId: Int = 0
    ) {
        // block_updated_at is stamped with the moment this screen is opened.
        startActivity(
            Intent(this, DeviceBlockedActivity::class.java)
                .putExtra("block_reason", code)
                .putExtra("block_title", title)
                .putExtra("block_message", msg)
                .putExtra("block_show_qrcode", showQr)
                .putExtra("block_qrcode_url", qrUrl)
                .putExtra("block_updated_at", System.currentTimeMillis())
        )
        finish()
    }

    fun irTelaContaVencida(dns: String, user: String, pass: String, vencimento: String) {
        // The expiry is stored before the notice is shown. A blank expiry leaves the date out of
        // the message.
        AuthSessionManager.updateExpiration(this, vencimento)
        irTelaDispositivoBloqueado(
            msg = "Sua conta $user venceu${if (vencimento.isBlank()) "" else " em $vencimento"}. Renove para continuar assistindo.",
            code = "iptv_expired"
        )
    }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val PREFS_BLOCK = "device_block_state"
        private const val PREFS_BOOT = "home_boot_flow"
        private const val KEY_FIRST_SPLASH_DONE = "first_splash_done"
        private const val KEY_LOCAL_TOKEN = "local_startup_token"
        private const val BLOCK_FRESH_MS = 6L * 60L * 60L * 1000L

        /** Runs the startup decision off the main thread; also called after the update permissions. */
        @JvmStatic
        fun resumeStartup(activity: InitialSplashActivity) {
            if (!activity.activityAtiva) return
            // StartupFlowAction is built on the calling thread and invoked on the startup
            // executor, so the decision never runs on the main thread.
            val flow = StartupFlowAction(activity)
            activity.startupExecutor.execute { flow() }
        }
    }
}
