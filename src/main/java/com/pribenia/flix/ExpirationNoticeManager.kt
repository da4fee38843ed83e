/*
 * Asks a server endpoint about the device's account expiration and acts on the answer on the UI
 * thread. It can store the new expiration date, refresh branding, force a logout when the account
 * has expired, or show a notice dialog. The public entry point is checkAndShow, which posts a
 * delayed checkNow. checkNow throttles requests, resolves the MAC and runs the POST on a single
 * background thread. It then posts the handling back to the main handler. The object keeps one
 * dialog at a time in currentDialog and currentOwner, and closing a notice stores today's day key
 * and a content signature so the same notice stays hidden until the day or content changes.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ExpirationNoticeManager {

    /**
     * Preferences file holding the throttle timestamp and the day key and signature of the last
     * notice the user closed.
     */
    private const val PREFS = "expiration_notice"
    private const val KEY_LAST_CHECK = "last_check"
    private const val KEY_CLOSED_DAY = "closed_day"
    private const val KEY_CLOSED_SIGNATURE = "closed_signature"
    /**
     * Minimum gap between unforced checks: a call 30 000 ms after the last recorded check returns
     * early, while one 45 000 ms or more after it proceeds.
     */
    private const val MIN_CHECK_MS = 45_000L

    /**
     * Network results and auto-close timers are posted here so all dialog work runs on the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single low-priority worker, so requests run one at a time in submission order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "expiration-notice").apply { priority = Thread.MIN_PRIORITY }
    }
    /**
     * Short timeouts and no connection retry; callTimeout caps a whole call at 12 s, and a stalled
     * request ends in the catch branch, so nothing is shown.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(7, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Every show path returns early while this dialog is showing, so at most one notice is
     * visible.
     */
    @Volatile private var currentDialog: Dialog? = null
    /**
     * Held weakly so the activity is not kept alive; dismissFor compares it by identity.
     */
    private var currentOwner: WeakReference<Activity?> = WeakReference(null)
    /**
     * Set under the object lock and cleared when the request finishes, so overlapping checks
     * cannot start a second request.
     */
    @Volatile private var inFlight = false

    /**
     * Waits 120 ms when the activity already has window focus, otherwise 480 ms, before checking;
     * force skips the 45-second throttle.
     */
    @JvmStatic
    fun checkAndShow(activity: Activity, force: Boolean = false) {
        if (!activityCanShow(activity)) return
        val delayMs = if (activity.hasWindowFocus()) 120L else 480L
        activity.window?.decorView?.postDelayed({ checkNow(activity, force) }, delayMs)
    }

    private fun checkNow(activity: Activity, force: Boolean) {
        // Visibility is checked again because the activity may have finished or been hidden during
        // the delay.
        if (!activityCanShow(activity)) return
        if (currentDialog?.isShowing == true) return

        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The stored time is when the last request started, not when one last succeeded.
        if (!force && now - prefs.getLong(KEY_LAST_CHECK, 0L) < MIN_CHECK_MS) return

        // Uses the stored user's "mac" when it is non-blank, otherwise DeviceIdentity; if reading
        // the record throws, DeviceIdentity is tried directly, and a failure there gives an empty
        // string.
        val mac = try {
            UserDB.getInstance(activity.applicationContext).get()?.get("mac").orEmpty().trim()
                .ifBlank { DeviceIdentity.normalizedMac(activity) }
        } catch (_: Exception) {
            try { DeviceIdentity.normalizedMac(activity) } catch (_: Exception) { "" }
        }

        // With no MAC, no request is made and no throttle timestamp is written.
        if (mac.isBlank()) return

        // The inFlight test-and-set and the timestamp write happen together under the lock, so two
        // callers cannot both pass.
        synchronized(this) {
            if (inFlight) return
            if (currentDialog?.isShowing == true) return
            inFlight = true
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
        }

        // Endpoint init errors are ignored; an exception, a non-2xx status or a blank body all
        // give null, and then nothing further happens.
        io.execute {
                try { VxEndpointRuntime.init(activity.applicationContext) } catch (_: Throwable) {}
                val json = try {
                val body = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", "tv")
                    .build()
                val request = Request.Builder()
                    .url(VxEndpointRuntime.Api.VENCIMENTO_CONFIG)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .post(body)
                    .build()
                http.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful || text.isBlank()) null else JSONObject(text)
                }
            } catch (_: Exception) {
                null
            } finally {
                // Cleared in finally so a failed request does not block later checks.
                inFlight = false
            }

            if (json == null) return@execute
            main.post {
                if (!activityCanShow(activity)) return@post
                val status = json.optString("status").trim()
                // Only status "ok" or "expired" (any case) is acted on; anything else, including a
                // missing status, changes nothing.
                if (!status.equals("ok", ignoreCase = true) && !status.equals("expired", ignoreCase = true)) {
                    return@post
                }
                // Prefers "vencimento" and falls back to "vencimento_text"; when both are blank
                // the sync is skipped.
                val versionLabel = json.optString("vencimento", "").ifBlank { json.optString("vencimento_text", "") }
                syncPanelExpiration(activity, versionLabel)
                // Branding errors are swallowed so they cannot stop the expiration handling below.
                try {
                    PanelBrandingManager.updateRemoteBranding(
                        activity,
                        json.optInt("revendedor_id", 0),
                        json.optString("logo_url", ""),
                        json.optLong("logo_version", 0L)
                    )
                } catch (_: Throwable) {}
                val expirationMs = json.optString("vencimento", "")
                    .ifBlank { json.optString("vencimento_text", "") }
                // Any one of four signals counts as expired: the "expired" flag, "status" or
                // "block_reason" equal to "expired", or MacPanelSync judging the value past.
                // Expired accounts are logged out instead of being shown a notice.
                if (json.optBoolean("expired", false) ||
                    json.optString("status").equals("expired", ignoreCase = true) ||
                    json.optString("block_reason").equals("expired", ignoreCase = true) ||
                    MacPanelSync.isExpirationExpired(expirationMs)
                ) {
                    redirectExpiredToLogin(activity, json)
                    return@post
                }
                // A dialog appears only when both "ativo" and "show_modal" are true; a missing key
                // counts as false.
                val active = json.optBoolean("ativo", false)
                val shouldShow = json.optBoolean("show_modal", false)
                if (active && shouldShow) showDialog(activity, json)
            }
        }
    }

    private fun showDialog(activity: Activity, json: JSONObject) {
        if (!activityCanShow(activity) || currentDialog?.isShowing == true) return
        val signature = buildSignature(json)
        val day = currentDayKey()
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Both values must match to suppress the notice. If a notice closed under day key 123
        // later arrives with a changed "mensagem", the signature differs and it shows again; the
        // next day, the key differs and it shows again.
        if (prefs.getInt(KEY_CLOSED_DAY, -1) == day &&
            prefs.getString(KEY_CLOSED_SIGNATURE, "").orEmpty() == signature
        ) return

        // A blank or missing "titulo" falls back to a built-in title.
        val title = json.optString("titulo", "").trim().ifBlank { "Seu acesso vence em breve" }
        val showQr = json.optBoolean("mostrar_qrcode", false)
        val qrUrl = json.optString("qrcode_image_url", "").trim()
            .ifBlank { json.optString("qrcode_url", "").trim() }
        // The QR URL is passed only when "mostrar_qrcode" is true; 0 disables auto-close, and
        // closing records today's key and signature.
        showNotice(activity, title, buildMessage(json, expired = false), if (showQr) qrUrl else "", 0) {
            markClosed(activity, day, signature)
        }
    }

    /**
     * The notice dialog (modal_vencimento): title, message, the QR image when [qrUrl] is given and a
     * close button. Closing it (button, Back or an outside tap) runs [onClose]; [autoCloseSeconds] > 0
     * dismisses it after that time without counting as a close.
     */
    @JvmStatic
    fun showNotice(activity: Activity, title: String, message: String, qrUrl: String, autoCloseSeconds: Int, onClose: Runnable?) {
        // Refuses while another dialog is showing.
        if (!activityCanShow(activity) || currentDialog?.isShowing == true) return
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.modal_vencimento)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        dialog.findViewById<TextView>(R.id.txtModalTitle)?.text = title
        dialog.findViewById<TextView>(R.id.txtModalMsg)?.text = message

        val qrView = dialog.findViewById<ImageView>(R.id.imgModalQr)
        if (qrUrl.isNotBlank() && qrView != null) {
            qrView.visibility = View.VISIBLE
            try { Glide.with(activity).load(qrUrl).into(qrView) } catch (_: Exception) {}
        } else {
            qrView?.visibility = View.GONE
        }

        val close = dialog.findViewById<Button>(R.id.btnModalClose)
        close?.text = localized(activity, "Fechar", "Close", "Cerrar")
        // The button runs onClose and then dismisses. Back or an outside tap reaches onClose
        // through the cancel listener, so each of those paths runs it once.
        close?.setOnClickListener {
            onClose?.run()
            try { dialog.dismiss() } catch (_: Exception) {}
        }
        dialog.setOnCancelListener {
            onClose?.run()
        }
        // Shared state is cleared only if this dialog is still the current one, so a late dismiss
        // of an older dialog cannot wipe a newer one.
        dialog.setOnDismissListener {
            if (currentDialog === dialog) {
                currentDialog = null
                currentOwner.clear()
            }
        }

        // Set before show() so the dismiss listener's identity check matches this dialog.
        currentDialog = dialog
        currentOwner = WeakReference(activity)
        try {
            dialog.show()
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.window?.setDimAmount(0f)
            dialog.window?.setLayout(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // Focus goes to the close button so key navigation can close the notice at once.
            close?.requestFocus()
            // With 5 seconds, a 5000 ms timer dismisses the dialog; a plain dismiss does not
            // cancel, so onClose is not run.
            if (autoCloseSeconds > 0) main.postDelayed({ if (dialog.isShowing) try { dialog.dismiss() } catch (_: Exception) {} }, autoCloseSeconds * 1000L)
        } catch (_: Exception) {
            // If show() throws, the state is reset so later notices are not blocked.
            if (currentDialog === dialog) currentDialog = null
            currentOwner.clear()
        }
    }

    private fun redirectExpiredToLogin(activity: Activity, json: JSONObject) {
        // Any visible notice is removed first, so no dialog stays over the logout.
        try { currentDialog?.dismiss() } catch (_: Exception) {}
        currentDialog = null
        currentOwner.clear()
        // The server's "mensagem" wins; otherwise a localized default is used.
        val message = json.optString("mensagem", "").trim().ifBlank {
            localized(
                activity,
                "Sua conta est\u00e1 vencida. Fa\u00e7a login ap\u00f3s a renova\u00e7\u00e3o.",
                "Your account has expired. Sign in after renewal.",
                "Tu cuenta est\u00e1 vencida. Inicia sesi\u00f3n despu\u00e9s de renovarla."
            )
        }
        MacPanelSync.forcarLogout(activity.applicationContext, message, true)
    }

    @JvmStatic
    fun dismissFor(activity: Activity) {
        // Does nothing unless this exact activity owns the current dialog.
        if (currentOwner.get() !== activity) return
        try { currentDialog?.dismiss() } catch (_: Exception) {}
        currentDialog = null
        currentOwner.clear()
    }

    /**
     * Appends a due-date line after a blank line. With "dias_restantes" 3 and "vencimento_text"
     * "X", the line is "Vence em 3 dias (X).". With a negative or missing count, a non-blank text
     * gives "Vencimento: X" and a blank text adds no line.
     */
    private fun buildMessage(json: JSONObject, expired: Boolean): String {
        val base = json.optString("mensagem", "").trim().ifBlank {
            if (expired) "Renove seu acesso para continuar assistindo." else "Renove para continuar assistindo."
        }
        val text = json.optString("vencimento_text", "").trim()
        val days = json.optInt("dias_restantes", -1)
        val dateLine = when {
            expired && text.isNotBlank() -> "Vencimento: $text"
            expired -> "A conta est\u00e1 vencida."
            days == 0 && text.isNotBlank() -> "Vence hoje ($text)."
            days == 0 -> "Vence hoje."
            days == 1 && text.isNotBlank() -> "Vence amanh\u00e3 ($text)."
            days == 1 -> "Vence amanh\u00e3."
            days > 1 && text.isNotBlank() -> "Vence em $days dias ($text)."
            days > 1 -> "Vence em $days dias."
            text.isNotBlank() -> "Vencimento: $text"
            else -> ""
        }
        return if (dateLine.isBlank()) base else "$base\n\n$dateLine"
    }

    /**
     * Joins six fields with "|"; a change in any of them makes a closed notice show again the same
     * day. Missing longs become "0" and a missing "dias_antes" becomes "-1".
     */
    private fun buildSignature(json: JSONObject): String = listOf(
        json.optLong("config_updated_at", 0L).toString(),
        json.optLong("vencimento", 0L).toString(),
        json.optString("vencimento_text", ""),
        json.optString("titulo", ""),
        json.optString("mensagem", ""),
        json.optInt("dias_antes", -1).toString()
    ).joinToString("|")

    private fun markClosed(activity: Activity, day: Int, signature: String) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_CLOSED_DAY, day)
            .putString(KEY_CLOSED_SIGNATURE, signature)
            .apply()
    }

    /**
     * Sends the value to AuthSessionManager, then re-saves the stored user with every other field
     * carried over. With no stored user only the first step happens, and each step's failure is
     * ignored.
     */
    private fun syncPanelExpiration(activity: Activity, expirationTimestamp: String) {
        val timestamp = expirationTimestamp.trim()
        if (timestamp.isBlank()) return
        try { AuthSessionManager.updateExpiration(activity, timestamp) } catch (_: Exception) {}
        try {
            val db = UserDB.getInstance(activity.applicationContext)
            val user = db.get() ?: return
            db.salvar(
                user["mac"].orEmpty(),
                user["dns"].orEmpty(),
                user["username"].orEmpty(),
                user["password"].orEmpty(),
                timestamp,
                user["nome_cliente"].orEmpty(),
                user["whatsapp"].orEmpty()
            )
        } catch (_: Exception) {}
    }

    /**
     * Key = year × 1000 + day of year; for example, day 45 of year Y gives Y×1000+45, which is
     * distinct for each day and changes at local midnight.
     */
    private fun currentDayKey(): Int {
        val calendar = Calendar.getInstance()
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Requires an activity that is not finishing or destroyed and whose decor view is shown; any
     * exception counts as not showable.
     */
    private fun activityCanShow(activity: Activity): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        return try { activity.window?.decorView?.isShown == true } catch (_: Exception) { false }
    }

    /**
     * "en" and "es" select those strings; every other language code falls back to the Portuguese
     * text.
     */
    private fun localized(activity: Activity, pt: String, en: String, es: String): String {
        return when (AppLanguageManager.currentCode(activity)) {
            "en" -> en
            "es" -> es
            else -> pt
        }
    }

    private fun dp(activity: Activity, value: Int): Int {
        return (value * activity.resources.displayMetrics.density).toInt().coerceAtLeast(value)
    }
}
