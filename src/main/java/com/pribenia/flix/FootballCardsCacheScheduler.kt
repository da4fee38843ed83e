package com.pribenia.flix

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Keeps a single hourly refresh alarm and mirrors its trigger time in preferences, so repeated
 * calls do not keep pushing the alarm back.
 */
object FootballCardsCacheScheduler {
    private const val PREFS = "football_cards_refresh"
    private const val KEY_SCHEDULED_AT = "scheduled_at"
    private const val SCHEDULE_TOLERANCE_MS = 2 * 60 * 1000L
    private const val REQUEST_CODE = 24061
    private const val ACTION_REFRESH = "com.pribenia.flix.FOOTBALL_CARDS_REFRESH"

    fun ensureScheduled(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val scheduledAt = prefs.getLong(KEY_SCHEDULED_AT, 0L)
        // A stored trigger counts only if it falls between 2 and 62 minutes ahead. A missing value
        // (0), a past time, one due within 2 minutes, or one too far out all reschedule one hour
        // from now, and so does a lost alarm (a reboot drops its PendingIntent).
        val alreadyScheduled = scheduledAt > now + SCHEDULE_TOLERANCE_MS &&
            scheduledAt <= now + 62 * 60 * 1000L && pendingIntent(appContext, PendingIntent.FLAG_NO_CREATE) != null

        if (alreadyScheduled) return
        scheduleAt(appContext, now + 60 * 60 * 1000L)
    }

    fun scheduleNext(context: Context) {
        scheduleAt(context.applicationContext, System.currentTimeMillis() + 60 * 60 * 1000L)
    }

    private fun scheduleAt(appContext: Context, triggerAt: Long) {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = pendingIntent(appContext) ?: return

        // The PendingIntent matches on request code, component and action, so cancelling first
        // leaves at most one pending refresh alarm.
        runCatching { alarmManager.cancel(pendingIntent) }

        // The trigger time is stored only if setting the alarm did not throw.
        runCatching {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_SCHEDULED_AT, triggerAt)
                .apply()
        }
    }

    // FLAG_NO_CREATE gives null when no alarm's PendingIntent exists (a reboot drops it).
    private fun pendingIntent(context: Context, mode: Int = PendingIntent.FLAG_UPDATE_CURRENT): PendingIntent? {
        val intent = Intent(context, FootballCardsCacheReceiver::class.java).apply {
            action = ACTION_REFRESH
        }
        val flags = mode or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }
}
