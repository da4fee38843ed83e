/*
 * Asks a server, keyed by this device's MAC, whether there is a message for it, shows any such
 * message as a modal on the given activity, and then acknowledges it back to the server.
 * checkAndShow filters calls, sends the request on a background thread and reads the JSON reply
 * with fallback keys, then moves to the main thread to open the dialog. The dialog's dismiss
 * callback records the message in shared preferences and queues ackMessage on the same executor.
 * The inFlight flag and the stored last-check time keep calls from overlapping and space them at
 * least three seconds apart.
 */
package com.pribenia.flix

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object RemoteMessageManager {
    private const val PREFS = "remote_message_mac"
    private const val KEY_LAST_TOKEN = "last_message_token"
    private const val KEY_LAST_REPEAT_AT = "last_repeat_at_"
    private const val KEY_LAST_CHECK_AT = "last_check_at"

    private const val MIN_CHECK_INTERVAL_MS = 3_000L
    private const val MIN_REPEAT_INTERVAL_MS = 60_000L

    /**
     * One thread runs both checks and acks, so an ack waits behind any check that is already
     * running.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Set before the task is queued and cleared in its finally block, so a task that fails or
     * returns early still lets the next check run.
     */
    @Volatile
    private var inFlight = false

    fun checkAndShow(activity: Activity) {
        if (inFlight) return
        if (activity.isFinishing || activity.isDestroyed) return
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // For example, a last check at 10_000 and now at 12_000 gives 2_000, which is below 3_000,
        // so this call returns; the time is saved before the request, so failed requests also
        // count toward this limit.
        if (now - prefs.getLong(KEY_LAST_CHECK_AT, 0L) < MIN_CHECK_INTERVAL_MS) return

        val mac = DeviceIdentity.normalizedMac(activity)
        if (mac.isBlank()) return

        inFlight = true
        prefs.edit().putLong(KEY_LAST_CHECK_AT, now).apply()

        io.execute {
            try {
                val form = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", "tv")
                    .build()

                val req = Request.Builder()
                    .url(VxEndpointRuntime.Api.GET_MAC_MESSAGE)
                    .post(form)
                    .build()

                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // return@execute only leaves the task; use still closes the response and
                    // finally still clears inFlight.
                    if (!resp.isSuccessful || body.isBlank()) return@execute

                    val root = JSONObject(body)
                    // show_message is used when present, otherwise exibir, otherwise false.
                    val show = root.optBoolean("show_message", root.optBoolean("exibir", false))
                    if (!show) return@execute

                    val messageId = root.optString("message_id", "").trim()
                    if (messageId.isBlank()) return@execute
                    // A blank token falls back to the message id, so the key used for skipping
                    // repeats and for the ack is never blank.
                    val messageToken = root.optString("message_token", "").trim().ifBlank { messageId }

                    val shownOnce = root.optBoolean("shown_once", true)
                    val lastToken = prefs.getString(KEY_LAST_TOKEN, "").orEmpty()
                    // shown_once defaults to true; a one-time message is skipped once its token
                    // matches the last one saved on dismiss.
                    if (shownOnce && lastToken == messageToken) return@execute

                    if (!shownOnce) {
                        val lastRepeat = prefs.getLong(KEY_LAST_REPEAT_AT + messageToken, 0L)
                        // Repeating messages are spaced per token; a last repeat at 100_000 and
                        // now at 130_000 gives 30_000, which is below 60_000, so it is skipped.
                        if (now - lastRepeat < MIN_REPEAT_INTERVAL_MS) return@execute
                    }

                    val title = root.optString("title", root.optString("titulo", "Mensagem do servidor")).trim()
                        .ifBlank { "Mensagem do servidor" }
                    val message = root.optString("message", root.optString("mensagem", "")).trim()
                    val imageUrl = normalizeRemoteImageUrl(root.optString("image_url", "").trim())
                    if (message.isBlank() && imageUrl.isBlank()) return@execute
                    val autoCloseSeconds = root.optInt(
                        "auto_close_seconds",
                        root.optInt("tempo", 5)
                    ).coerceIn(0, 120)

                    main.post {
                        // The activity may have finished while the request ran, so this is checked
                        // again on the main thread.
                        if (activity.isFinishing || activity.isDestroyed) return@post
                        showDialog(
                            activity = activity,
                            mac = mac,
                            messageId = messageId,
                            messageToken = messageToken,
                            title = title,
                            message = message,
                            imageUrl = imageUrl,
                            autoCloseSeconds = autoCloseSeconds,
                            shownOnce = shownOnce
                        )
                    }
                }
            } catch (_: Exception) {
                // Falha silenciosa.
            } finally {
                inFlight = false
            }
        }
    }

    /**
     * Full http or https URLs are returned unchanged, and ones starting with // get https: in
     * front; other paths are joined to the panel base with exactly one slash, so base "p/" and
     * "img/a.png" give "p/img/a.png". If the base is blank, the trimmed input is returned.
     */
    private fun normalizeRemoteImageUrl(raw: String): String {
        val src = raw.trim()
        if (src.isBlank()) return ""
        if (src.startsWith("http://", ignoreCase = true) || src.startsWith("https://", ignoreCase = true)) {
            return src
        }
        if (src.startsWith("//")) return "https:$src"
        val base = VxEndpointRuntime.PANEL_BASE.trim().trimEnd('/')
        if (base.isBlank()) return src
        return if (src.startsWith("/")) "$base$src" else "$base/$src"
    }

    private fun showDialog(
        activity: Activity,
        mac: String,
        messageId: String,
        messageToken: String,
        title: String,
        message: String,
        imageUrl: String,
        autoCloseSeconds: Int,
        shownOnce: Boolean
    ) {
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        // Makes closeAndAck run its writes and its ack only once, even if onDismiss fires more
        // than once.
        var closed = false

        fun closeAndAck() {
            if (closed) return
            closed = true
            // One-time messages save their token so later checks skip them; repeating ones save
            // the dismiss time that starts the 60-second wait.
            if (shownOnce) {
                prefs.edit().putString(KEY_LAST_TOKEN, messageToken).apply()
            } else {
                prefs.edit().putLong(KEY_LAST_REPEAT_AT + messageToken, System.currentTimeMillis()).apply()
            }
            ackMessage(mac, messageId, messageToken)
        }

        GoogleTvModalHelper.show(
            activity,
            GoogleTvModalHelper.Options(
                title = title,
                message = message,
                imageUrl = imageUrl,
                autoCloseSeconds = autoCloseSeconds,
                primaryButtonText = "Fechar",
                showCountdown = false,
                hasBackdrop = true,
                onDismiss = { closeAndAck() }
            )
        )
    }

    /**
     * The response is closed unread and errors are ignored, so the local record stays even when
     * the server never gets the ack.
     */
    private fun ackMessage(mac: String, messageId: String, messageToken: String) {
        io.execute {
            try {
                val form = FormBody.Builder()
                    .add("mac", mac)
                    .add("message_id", messageId)
                    .add("message_token", messageToken)
                    .add("device_type", "tv")
                    .build()
                val req = Request.Builder()
                    .url(VxEndpointRuntime.Api.ACK_MAC_MESSAGE)
                    .post(form)
                    .build()
                http.newCall(req).execute().close()
            } catch (_: Exception) {
                // no-op
            }
        }
    }
}
