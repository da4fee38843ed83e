/*
 * Runs the login screen. onCreate binds the form, then either logs in at once with credentials
 * from the intent or shows the initial state. It also reads the free-trial flags from the panel in
 * the background. login validates on a single daemon thread and preloads the account's catalogue
 * there, then onAuthenticated saves the session and opens VxCorePanelActivity in a fresh task.
 * loginRunning, set through showLoading, keeps a second login or trial from starting while one
 * runs. The companion accessors let callers outside the class read and set the two private trial
 * flags.
 */
package com.pribenia.flix

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray

/**
 * Login with the Xtream server (DNS), user and password, validated through AuthSessionManager; the
 * free-trial button asks the panel for a test line and logs in with it.
 */
class LoginActivity : LocalizedActivity() {

    /**
     * startTrial goes on only when both this flag and loginTestEnabled are true.
     */
    private var allowTestButton = false
    private var loginTestEnabled = false
    /**
     * Makes continueStartup run at most once for each activity instance.
     */
    private var startupContinued = false
    /**
     * Mirrors the loading overlay; showLoading sets it, and startTrial clears it directly before
     * calling login.
     */
    private var loginRunning = false

    /**
     * One daemon thread runs the tasks in order and does not keep the process alive on its own.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "login").apply { isDaemon = true }
    }

    private lateinit var edtDns: EditText
    private lateinit var edtUser: EditText
    private lateinit var edtPass: EditText
    private lateinit var txtMsg: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        edtDns = findViewById(R.id.edtDns)
        edtUser = findViewById(R.id.edtUser)
        edtPass = findViewById(R.id.edtPass)
        txtMsg = findViewById(R.id.txtLoginMsg)
        prepareLogin()

        LoginUiHelper.restoreLoginTestFlags(this)
        LoginUiHelper.updateTestButtonVisibility(this)
        LoginUiHelper.showAutoLoginOverlay(this)
        // With auto_login the intent's credentials are submitted at once, and the initial login
        // state is not applied.
        if (intent.getBooleanExtra("auto_login", false)) {
            login(
                intent.getStringExtra("dns").orEmpty(),
                intent.getStringExtra("user").orEmpty(),
                intent.getStringExtra("pass").orEmpty()
            )
        } else {
            LoginUiHelper.applyInitialLoginState(this)
        }
        // Runs in both cases, so the panel flags are refreshed even during an auto login.
        refreshTestFlagsFromPanel()
    }

    override fun onResume() {
        super.onResume()
        TvAppUpdateManager.check(this)
    }

    override fun onDestroy() {
        // shutdown still lets queued tasks finish; each one checks isFinishing before touching
        // views.
        io.shutdown()
        super.onDestroy()
    }

    /** Binds the form: fields from the intent (or the saved session) and the two buttons. */
    fun prepareLogin() {
        // force_clean_login skips the saved session. A non-blank intent value wins over the saved
        // one, and the password is never filled in.
        val saved = if (intent.getBooleanExtra("force_clean_login", false)) null else AuthSessionManager.getSavedCredentials(this)
        edtDns.setText(intent.getStringExtra("dns")?.ifBlank { null } ?: saved?.dns.orEmpty())
        edtUser.setText(intent.getStringExtra("user")?.ifBlank { null } ?: saved?.username.orEmpty())
        findViewById<View>(R.id.btnEntrar).setOnClickListener {
            login(edtDns.text.toString(), edtUser.text.toString(), edtPass.text.toString())
        }
        findViewById<View>(R.id.btnTestarGratis).setOnClickListener { startTrial() }
        refreshLoginState()
    }

    /** Shows the message the screen was opened with (logout, expiry, reactivation, launcher). */
    fun refreshLoginState() {
        // "mensagem" is preferred over "login_message", and a blank value counts as absent.
        val message = intent.getStringExtra("mensagem")?.ifBlank { null }
            ?: intent.getStringExtra("login_message")?.ifBlank { null }
        // Leaves the message alone while a login runs, so a progress or error text is not
        // overwritten.
        if (message != null && !loginRunning) txtMsg.text = message
        LoginUiHelper.updateTestButtonVisibility(this)
    }

    fun resumeLogin() {
        if (!loginRunning) continueStartup()
    }

    /** Runs once the form is visible: shows the device id and registers it as pending on the panel. */
    fun continueStartup() {
        if (startupContinued) return
        startupContinued = true
        val mac = MacPanelSync.preferredDeviceMac(this, DeviceIdentity.normalizedMac(this))
        findViewById<TextView>(R.id.txtLoginMac).text = if (mac.isBlank()) "" else "ID/MAC: $mac"
        // A pending reactivation reports pending_reason, or "reactivation" when that is blank;
        // otherwise the reason is "login_screen".
        val reason = if (intent.getBooleanExtra("reactivation_pending", false)) {
            intent.getStringExtra("pending_reason").orEmpty().ifBlank { "reactivation" }
        } else {
            "login_screen"
        }
        MacPanelSync.ensurePendingRegistration(this, reason = reason)
        edtUser.requestFocus()
    }

    private fun refreshTestFlagsFromPanel() {
        val mac = MacPanelSync.preferredDeviceMac(this, DeviceIdentity.normalizedMac(this))
        io.execute {
            // Looked up on the background thread; when there is no result, the flags restored in
            // onCreate stay in place.
            val raw = MacPanelSync.lookupSync(this, mac)?.raw
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (raw != null) {
                    allowTestButton = raw.optBoolean("login_test_button_enabled", false)
                    loginTestEnabled = raw.optBoolean("login_test_enabled", false)
                    LoginUiHelper.persistLoginTestFlags(this)
                    LoginUiHelper.updateTestButtonVisibility(this)
                }
                // The form is revealed once the lookup finishes, unless a login has put up the
                // overlay.
                if (!loginRunning) LoginUiHelper.showRootContent(this)
            }
        }
    }

    private fun startTrial() {
        if (loginRunning) return
        // Both panel flags must be true; otherwise only a message is shown and no request is sent.
        if (!allowTestButton || !loginTestEnabled) {
            txtMsg.text = "Teste grátis indisponível."
            return
        }
        showLoading(true)
        val mac = MacPanelSync.preferredDeviceMac(this, DeviceIdentity.normalizedMac(this))
        // The typed DNS is read on the main thread before the work starts; it is used when the
        // trial returns a blank DNS.
        val typedDns = edtDns.text.toString()
        io.execute {
            // Connect timeout is 10 s and read timeout 20 s for the trial request.
            val client = AppHttpClientFactory.newBuilder(applicationContext)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            val trial = TrialApiClient.create(client, VxEndpointRuntime.Api.TESTE, mac, "tv", "", "")
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // On failure the overlay is hidden and the panel's message, or a fallback, is
                // shown.
                if (!trial.isSuccess) {
                    showLoading(false)
                    txtMsg.text = trial.message.ifBlank { "Não foi possível criar o teste." }
                    return@runOnUiThread
                }
                // login returns at once while loginRunning is true, so the flag is cleared here;
                // the overlay stays up, and login shows it again.
                loginRunning = false
                edtUser.setText(trial.username)
                login(trial.dns.ifBlank { typedDns }, trial.username, trial.password, trial.dnsList, trial.expiration)
            }
        }
    }

    private fun login(
        dns: String,
        user: String,
        pass: String,
        dnsList: List<String> = intent.getStringArrayListExtra("dns_list").orEmpty(),
        expiration: String = intent.getStringExtra("vencimento").orEmpty()
    ) {
        if (loginRunning) return
        showLoading(true)
        io.execute {
            // Blocks the io thread until the server answers.
            val result = AuthSessionManager.validateWithPlayerApi(this, dns, user, pass)
            // Preloads only for an accepted, unexpired account. runBlocking holds the io thread,
            // so the result reaches the UI only after the catalogue preload returns; progress
            // callbacks are ignored.
            if (result.isAuthenticated && !result.isExpired) {
                // The catalogue of this account is downloaded while home opens.
                runBlocking { DataRepository(applicationContext).preloadAllDataSequentially(result.resolvedDns.ifBlank { dns }, user.trim(), pass.trim()) { _, _ -> } }
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A rejected or expired account hides the overlay and shows the server's message
                // or the expiry text.
                if (!result.isAuthenticated || result.isExpired) {
                    showLoading(false)
                    txtMsg.text = result.message.ifBlank { "Conta vencida. Renove para continuar." }
                    LoginUiHelper.showRootContent(this)
                    return@runOnUiThread
                }
                // Uses the DNS the server resolved and its expiration text when present, and the
                // given values otherwise.
                onAuthenticated(result.resolvedDns.ifBlank { dns }, user.trim(), pass.trim(), dnsList, result.expirationText.ifBlank { expiration })
            }
        }
    }

    private fun onAuthenticated(dns: String, user: String, pass: String, dnsList: List<String>, expiration: String) {
        val nome = intent.getStringExtra("nome_cliente").orEmpty()
        val whatsapp = intent.getStringExtra("whatsapp").orEmpty()
        // The DNS list is saved as a JSON array string together with the name and WhatsApp from
        // the intent.
        AuthSessionManager.saveSession(this, dns, user, pass, JSONArray(dnsList).toString(), nome, whatsapp, expiration)
        val mac = MacPanelSync.preferredDeviceMac(this, DeviceIdentity.normalizedMac(this))
        UserDB.getInstance(this).salvar(mac, dns, user, pass, expiration, nome, whatsapp)
        PanelSessionState.markAuthenticated(this, "")
        LoginWarmCache.warmAfterAuth(this)
        // NEW_TASK with CLEAR_TASK clears the back stack, so Back cannot return to this screen.
        startActivity(
            Intent(this, VxCorePanelActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    private fun showLoading(show: Boolean) {
        // Setting the flag here keeps loginRunning the same as the overlay's visibility.
        loginRunning = show
        findViewById<View>(R.id.loadingOverlay).visibility = if (show) View.VISIBLE else View.GONE
        // Clears the old message when the overlay appears.
        if (show) txtMsg.text = ""
    }

    companion object {
        @JvmStatic
        fun getAllowTestButton(activity: LoginActivity): Boolean = activity.allowTestButton

        @JvmStatic
        fun setAllowTestButton(activity: LoginActivity, value: Boolean) {
            activity.allowTestButton = value
        }

        @JvmStatic
        fun getLoginTestEnabled(activity: LoginActivity): Boolean = activity.loginTestEnabled

        @JvmStatic
        fun setLoginTestEnabled(activity: LoginActivity, value: Boolean) {
            activity.loginTestEnabled = value
        }
    }
}
