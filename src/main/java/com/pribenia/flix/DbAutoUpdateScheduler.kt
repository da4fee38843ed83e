/*
 * Keeps one wake-up alarm set for a daily background refresh and decides when that refresh may
 * start. ensureScheduled works out the next alarm time from the last success plus 24 hours, and
 * sets the alarm on a broadcast PendingIntent aimed at DbAutoUpdateReceiver. triggerIfDue checks
 * the stored credentials, the due state, whether a download is running and the time since the last
 * try, and only then asks M3UCacheService to start. All state lives in the "iptv"
 * SharedPreferences. Every public entry point ends by calling ensureScheduled, so the alarm is set
 * again after each decision.
 */
package com.pribenia.flix

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

object DbAutoUpdateScheduler {
    private const val PREFS = "iptv"
    /**
     * Trigger time last given to AlarmManager; ensureScheduled compares against it to avoid
     * setting the same alarm again.
     */
    private const val KEY_SCHEDULED_AT = "db_auto_update_alarm_at"
    private const val KEY_LAST_SUCCESS = "last_auto_update_success"
    /**
     * Set while a refresh is owed but has not started; triggerIfDue then treats the refresh as due
     * whatever the interval says.
     */
    private const val KEY_PENDING_DUE = "db_auto_update_due"
    private const val DEFAULT_INTERVAL_HOURS = 24

    fun ensureScheduled(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Intervalo fixo de 24h.
        if (prefs.getInt("db_auto_update_interval_hours", DEFAULT_INTERVAL_HOURS) != DEFAULT_INTERVAL_HOURS) {
            // Overwrites any other stored value, so this preference always ends up reading 24.
            prefs.edit().putInt("db_auto_update_interval_hours", DEFAULT_INTERVAL_HOURS).apply()
        }

        val now = System.currentTimeMillis()
        val lastSuccess = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        val intervalMs = intervalMs(prefs)
        // With no recorded success the alarm is anchored on now. Example: last success 10:00
        // yesterday, now 11:00 today, so nextDue is 10:00 today and triggerAt becomes 11:15.
        val anchor = if (lastSuccess > 0L) lastSuccess else now
        val nextDue = anchor + intervalMs
        val due = prefs.getBoolean(KEY_PENDING_DUE, false)
        val triggerAt = when {
            // An overdue pending update is retried 15 minutes from now. Otherwise the alarm is
            // never set less than 15 minutes from now.
            due && nextDue <= now -> now + 15L * 60L * 1000L
            else -> maxOf(nextDue, now + 15L * 60L * 1000L)
        }

        val old = prefs.getLong(KEY_SCHEDULED_AT, 0L)
        // A new time within five minutes either side of the stored one is skipped, for example old
        // 12:00 and new 12:03. This holds only while the PendingIntent still exists; if it is gone
        // the alarm is set again.
        if (triggerAt in (old - 5L * 60L * 1000L)..(old + 5L * 60L * 1000L) && pendingIntent(appContext, PendingIntent.FLAG_NO_CREATE) != null) return

        // Returns before the time is stored, so the next call tries again.
        val am = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pendingIntent(appContext) ?: return
        try {
            // Clears any alarm already held by this PendingIntent; a failure here is ignored.
            am.cancel(pi)
        } catch (_: Exception) {
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Sem permissão de alarme exato no Android 12+, usa alarme inexato.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        } catch (_: Exception) {
            // If setting the alarm throws, an inexact alarm is tried; a second failure is
            // swallowed.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } catch (_: Exception) {
            }
        }

        // Read back at the next call by the five-minute check above.
        prefs.edit().putLong(KEY_SCHEDULED_AT, triggerAt).apply()
    }

    /**
     * Returns true only when M3UCacheService reports that it started. With markOnly, a due refresh
     * is recorded as pending instead of being started.
     */
    fun triggerIfDue(context: Context, markOnly: Boolean = false): Boolean {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val host = prefs.getString("host", "")?.trim().orEmpty()
        val user = prefs.getString("user", "")?.trim().orEmpty()
        val pass = prefs.getString("pass", "")?.trim().orEmpty()
        // Without host, user and pass nothing starts, but the alarm is still kept set.
        if (host.isBlank() || user.isBlank() || pass.isBlank()) {
            ensureScheduled(appContext)
            return false
        }

        val now = System.currentTimeMillis()
        val lastSuccess = prefs.getLong(KEY_LAST_SUCCESS, 0L)
        val pendingDue = prefs.getBoolean(KEY_PENDING_DUE, false)
        val downloadRunning = prefs.getBoolean("download_running", false)
        val cachePronto = prefs.getBoolean("cache_pronto", false)

        // Se o cache já está pronto e ainda não há sucesso registrado, ancora o intervalo
        // de 24h no cache atual em vez de iniciar uma carga nova.
        if (cachePronto && lastSuccess <= 0L) {
            // Because now is included, the anchor is now unless a stored time is later. Example:
            // cache built 08:00, now 12:00, so the next refresh falls at 12:00 tomorrow.
            val cacheAnchor = maxOf(
                prefs.getLong("last_cache_update", 0L),
                prefs.getLong("last_auto_home_update_at", 0L),
                now
            )
            prefs.edit()
                .putLong(KEY_LAST_SUCCESS, cacheAnchor)
                .putBoolean(KEY_PENDING_DUE, false)
                .apply()
            ensureScheduled(appContext)
            return false
        }

        // Due when flagged, never succeeded, or 24 hours have passed; a success 20 hours ago with
        // no flag is not due.
        val due = pendingDue || lastSuccess <= 0L || now - lastSuccess >= intervalMs(prefs)
        val lastTry = prefs.getLong("last_auto_update_try", 0L)
        // A try less than 30 minutes ago blocks the start, as does a running download.
        if (!due || downloadRunning || (lastTry > 0L && now - lastTry < 30L * 60L * 1000L)) {
            ensureScheduled(appContext)
            return false
        }

        // Leaves the flag set so a later triggerIfDue call starts the refresh.
        if (markOnly) {
            prefs.edit().putBoolean(KEY_PENDING_DUE, true).apply()
            ensureScheduled(appContext)
            return false
        }

        return try {
            val started = M3UCacheService.requestStart(appContext, true, cachePronto) { intent ->
                intent.putExtra("auto_update", true)
                // Gives "scheduled_24h", since the interval is fixed.
                intent.putExtra("update_reason", "scheduled_${intervalHours(prefs)}h")
                intent.putExtra("skip_auth_validation", true)
            }
            // When the service does not start, the flag stays true, and ensureScheduled sets an
            // alarm 15 minutes ahead once nextDue has passed.
            prefs.edit().putBoolean(KEY_PENDING_DUE, !started).apply()
            ensureScheduled(appContext)
            started
        } catch (_: Exception) {
            // A thrown error is handled like a refresh that did not start.
            prefs.edit().putBoolean(KEY_PENDING_DUE, true).apply()
            ensureScheduled(appContext)
            false
        }
    }

    /**
     * Clears the flag and sets the alarm again from the stored last success.
     */
    fun onUpdateFinished(context: Context) {
        val appContext = context.applicationContext
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PENDING_DUE, false)
            .apply()
        ensureScheduled(appContext)
    }

    /**
     * Sets the flag; the alarm moves to 15 minutes ahead only if 24 hours since the last success
     * have also passed.
     */
    fun markDue(context: Context) {
        val appContext = context.applicationContext
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PENDING_DUE, true)
            .apply()
        ensureScheduled(appContext)
    }

    private fun intervalHours(prefs: android.content.SharedPreferences): Int =
        DEFAULT_INTERVAL_HOURS

    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    private fun intervalMs(prefs: android.content.SharedPreferences): Long =
        intervalHours(prefs) * 60L * 60L * 1000L

    /**
     * FLAG_NO_CREATE gives null when no alarm's PendingIntent exists: a reboot or force-stop drops
     * it but not the stored time.
     */
    private fun pendingIntent(context: Context, mode: Int = PendingIntent.FLAG_UPDATE_CURRENT): PendingIntent? {
        // The receiver class, action and request code must match exactly for the FLAG_NO_CREATE
        // lookup to find the PendingIntent made with FLAG_UPDATE_CURRENT.
        val intent = Intent(context, DbAutoUpdateReceiver::class.java)
            .setAction("com.pribenia.flix.DB_AUTO_UPDATE")
        // Android 12 and later require a mutability flag on PendingIntents.
        val flags = mode or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, 24031, intent, flags)
    }
}
