/*
 * Checks with a remote endpoint whether the server-side rules for this device have changed.
 * Requests run one after another on a single background thread, and a new check is skipped for 30
 * seconds after a successful one. realtimeCheck posts the device identifier, the device type and
 * the last known rules timestamp. When the reply carries a newer timestamp, the code stores it,
 * clears ContentAccessManager's cache and calls onRulesChanged on the main thread. warm simply
 * starts that check. The timestamps are kept in a private preferences file that is shared by every
 * call.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object ContinueWatchingSyncManager {
    private const val PREFS = "continue_sync_state"
    private const val KEY_RULES_TS = "rules_updated_at"
    private const val KEY_LAST_RT_CHECK = "last_rt_check"
    private const val RT_CHECK_TTL_MS = 30_000L
    private const val DEVICE_TYPE = "tv"

    /**
     * The short timeouts and disabled retries make a failed check end quickly. The next attempt
     * then waits for a later call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Because this executor has one thread, queued checks run strictly one after another.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Called on the main looper, and only after a newer rules timestamp has been saved.
     */
    var onRulesChanged: (() -> Unit)? = null
    var onDeviceBlocked: (() -> Unit)? = null

    fun warm(context: Context) {
        realtimeCheck(context)
    }

    fun pull(context: Context, force: Boolean = false) {
    }

    fun push(
        context: Context,
        tipo: String,
        nome: String,
        logo: String,
        url: String,
        category: String,
        position: Long,
        duration: Long = 0L,
        serieId: String = "",
        episodeId: String = "",
        episodeTitle: String = "",
        season: Int = 0,
        episode: Int = 0
    ) {
    }

    fun remove(context: Context, tipo: String, urlOrName: String) {
    }

    fun realtimeCheck(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The last-check time is written only after an "ok" reply, so a failed or rejected request
        // does not start the 30-second wait.
        if (System.currentTimeMillis() - prefs.getLong(KEY_LAST_RT_CHECK, 0L) < RT_CHECK_TTL_MS) return
        val macAddress = mac(app)
        // A blank identifier, which also results when the identity lookup throws, skips the
        // network call entirely.
        if (macAddress.isBlank()) return
        io.execute {
            try {
                val body = FormBody.Builder()
                    .add("mac", macAddress)
                    .add("device_type", DEVICE_TYPE)
                    .add("last_ts", prefs.getLong(KEY_RULES_TS, 0L).toString())
                    .build()
                val request = Request.Builder().url(VxEndpointRuntime.Api.REALTIME_CHECK).post(body).build()
                http.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful || text.isBlank()) return@execute
                    val obj = JSONObject(text)
                    // The status is compared without regard to case. Any other value, or a missing
                    // one, ends the check without changing the stored state.
                    if (obj.optString("status").equals("ok", ignoreCase = true).not()) return@execute
                    prefs.edit().putLong(KEY_LAST_RT_CHECK, System.currentTimeMillis()).apply()
                    val remoteTs = obj.optLong(KEY_RULES_TS, 0L)
                    // Example: with 100 stored, a remote value of 150 is saved, the cache is
                    // cleared and listeners are notified. A remote value of 100, or a missing one
                    // read as 0, changes nothing.
                    if (remoteTs > prefs.getLong(KEY_RULES_TS, 0L)) {
                        prefs.edit().putLong(KEY_RULES_TS, remoteTs).apply()
                        ContentAccessManager.invalidateCache()
                        main.post { onRulesChanged?.invoke() }
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Any exception from the identity lookup becomes an empty string, which realtimeCheck treats
     * as a reason to skip the check.
     */
    private fun mac(context: Context): String = try { DeviceIdentity.normalizedMac(context) } catch (_: Exception) { "" }
}
