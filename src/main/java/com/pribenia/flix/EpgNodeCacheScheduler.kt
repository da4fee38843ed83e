/*
 * Keeps a daily EPG cache refresh going. It stores the last success time, a pending-due flag and
 * the last alarm target in the "iptv" shared preferences, and arms a wake-up alarm that broadcasts
 * to EpgNodeCacheReceiver. Every public entry point ends in ensureScheduled, so the alarm is
 * recomputed from the latest stored state after each change. triggerIfDue decides whether a
 * refresh is owed and starts EPGCacheService with force set. onUpdateFinished records a success
 * and clears the due flag, while markDue sets the flag so a later trigger will act on it.
 */
package com.pribenia.flix

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

object EpgNodeCacheScheduler {
    private const val PREFS = "iptv"
    private const val KEY_LAST_SUCCESS = "epg_node_cache_last_success"
    private const val KEY_PENDING_DUE = "epg_node_cache_due"
    private const val KEY_SCHEDULED_AT = "epg_node_cache_alarm_at"
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used both for the due check and
     * for the alarm target.
     */
    private const val INTERVAL_MS = 24L * 60L * 60L * 1000L

    /**
     * Computes the next target time and re-arms the alarm, unless a matching alarm is already set.
     */
    fun ensureScheduled(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()

        val lastSuccess = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        // The target is one interval after the last success, or after now if no success is stored,
        // but always at least 15 minutes ahead. For example, a success 30 hours ago gives a target
        // 6 hours in the past, which is raised to now + 15 min.
        val triggerAt = ((if (lastSuccess > 0L) lastSuccess else now) + INTERVAL_MS)
            .coerceAtLeast(now + 15L * 60L * 1000L)

        // An alarm already set within five minutes of the target is kept as is.
        val scheduledAt = prefs.getLong(KEY_SCHEDULED_AT, 0L)
        // The FLAG_NO_CREATE lookup also requires the PendingIntent to still exist, so a matching
        // stored target on its own does not skip rescheduling.
        if (kotlin.math.abs(scheduledAt - triggerAt) <= 5L * 60L * 1000L && pendingIntent(app, PendingIntent.FLAG_NO_CREATE) != null) return

        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = pendingIntent(app) ?: return
        // Any earlier alarm on the same PendingIntent is cancelled before the new time is set; a
        // failure here is ignored.
        try { alarmManager.cancel(pending) } catch (_: Exception) {}
        try {
            // From API S onward, exact alarms need permission. Without it, an inexact while-idle
            // alarm is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        } catch (_: Exception) {
            // If the exact call throws, an inexact alarm is tried; a second failure is swallowed.
            try { alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending) } catch (_: Exception) {}
        }
        // Storing the target lets the next call recognize this alarm and return early.
        prefs.edit().putLong(KEY_SCHEDULED_AT, triggerAt).apply()
    }

    /**
     * Returns true only when the refresh service was started. A refresh is due if it is flagged,
     * if no success is stored, or if 24 h have passed since the last one. For example, a success
     * 25 h ago is due, while one 23 h ago is due only if flagged.
     */
    fun triggerIfDue(context: Context, markOnly: Boolean = false): Boolean {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // While a download is flagged as running, nothing starts and the due flag is left
        // unchanged.
        val downloading = prefs.getBoolean("epg_download_running", false)
        val now = System.currentTimeMillis()
        val lastSuccess = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        val due = prefs.getBoolean(KEY_PENDING_DUE, false) ||
            lastSuccess <= 0L || now - lastSuccess >= INTERVAL_MS

        if (!due || downloading) {
            ensureScheduled(app)
            return false
        }
        // markOnly records that a refresh is owed without starting the service, so a later call
        // will start it.
        if (markOnly) {
            prefs.edit().putBoolean(KEY_PENDING_DUE, true).apply()
            ensureScheduled(app)
            return false
        }

        return try {
            // The due flag is cleared before startService; the catch block sets it again if the
            // start throws, so the owed refresh is kept.
            prefs.edit().putBoolean(KEY_PENDING_DUE, false).apply()
            val intent = Intent(app, EPGCacheService::class.java).putExtra("force", true)
            app.startService(intent)
            ensureScheduled(app)
            true
        } catch (_: Exception) {
            prefs.edit().putBoolean(KEY_PENDING_DUE, true).apply()
            ensureScheduled(app)
            false
        }
    }

    /**
     * Stamps the success time and clears the due flag, which moves the next alarm target to 24 h
     * from now.
     */
    fun onUpdateFinished(context: Context) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING_DUE, false)
            .putLong(KEY_LAST_SUCCESS, System.currentTimeMillis())
            .apply()
        ensureScheduled(app)
    }

    /**
     * Flags a refresh as owed without starting one; the alarm target is still derived from the
     * last success.
     */
    fun markDue(context: Context) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING_DUE, true).apply()
        ensureScheduled(app)
    }

    /**
     * The fixed request code and action make every call address the same PendingIntent, so cancel
     * and reschedule replace it.
     */
    // FLAG_NO_CREATE gives null when no alarm's PendingIntent exists (a reboot drops it).
    private fun pendingIntent(context: Context, mode: Int = PendingIntent.FLAG_UPDATE_CURRENT): PendingIntent? = PendingIntent.getBroadcast(
        context,
        24041,
        Intent(context, EpgNodeCacheReceiver::class.java).setAction("com.pribenia.flix.EPG_NODE_CACHE_UPDATE"),
        mode or PendingIntent.FLAG_IMMUTABLE
    )
}
