/*
 * Sets, cancels and restores wake-up alarms for scheduled EPG programs, and opens the scheduled
 * channel in the player. schedule and cancel each build a broadcast PendingIntent to
 * EPGAlarmReceiver whose request code comes from the agendamento id, so cancel finds what schedule
 * created. rescheduleAll runs rescheduleAllNow on a background thread, which asks the repo to
 * clear expired entries and then schedules each entry that starts in the future. openChannelNow
 * closes the app's tasks, hands the channel to SharedPlayerManager, then starts PlayerActivityTv
 * in a new task. Exceptions from platform calls are caught and ignored.
 */
package com.pribenia.flix

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import kotlin.concurrent.thread

object EPGScheduler {

    fun schedule(ctx: Context, item: EPGAgendamento) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(ctx, EPGAlarmReceiver::class.java).apply {
            putExtra("ag_id", item.id)
            putExtra("canal_nome", item.canalNome)
            putExtra("canal_logo", item.canalLogo)
            putExtra("canal_url", item.canalUrl)
            putExtra("epg_start", item.inicio)
        }

        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent that already has this
        // request code, so scheduling the same id again updates it instead of adding a second
        // alarm.
        val pi = PendingIntent.getBroadcast(
            ctx,
            item.id.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // inicio is used as a wall-clock epoch time in milliseconds, because the alarm type is
        // RTC_WAKEUP.
        val triggerAt = item.inicio

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, without the exact-alarm permission, this falls back to
                // an inexact alarm that the system may defer, and returns before the exact call.
                if (!am.canScheduleExactAlarms()) {
                    am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                    return
                }
            }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } catch (_: Exception) {
            // If exact scheduling throws, an inexact alarm is tried instead, and a second failure
            // is ignored.
            try { am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi) } catch (_: Exception) {}
        }
    }

    /**
     * Cancela alarme com agId dado.
     */
    fun cancel(ctx: Context, agId: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(ctx, EPGAlarmReceiver::class.java)
        // Extras are not part of PendingIntent matching, so a bare intent with the same component
        // and request code finds the scheduled one; FLAG_NO_CREATE yields null when none exists.
        val pi = PendingIntent.getBroadcast(
            ctx,
            agId.toInt(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return

        try { am.cancel(pi) } catch (_: Exception) {}
        // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup for this id returns
        // null.
        try { pi.cancel() } catch (_: Exception) {}
    }

    /**
     * Reschedula todos os agendamentos futuros numa thread separada.
     */
    fun rescheduleAll(ctx: Context) {
        // The application context is captured so the background thread holds no Activity.
        val app = ctx.applicationContext
        thread(name = "EPGReschedule") {
            rescheduleAllNow(app)
        }
    }

    internal fun rescheduleAllNow(ctx: Context) {
        try {
            val app = ctx.applicationContext
            val repo = IPTVRepo(app)

            repo.limparAgendamentosVencidos()

            // The comparison is strict, so an entry whose start equals the current millisecond is
            // not scheduled.
            val futuros = repo.listarAgendamentosEPG()
                .filter { it.inicio > System.currentTimeMillis() }

            futuros.forEach { ag ->
                try { schedule(app, ag) } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    fun openChannelNow(ctx: Context, item: EPGAgendamento) {
        try { killAnyPlayers(ctx) } catch (_: Exception) {}

        try {
            SharedPlayerManager.playEntry(
                ctx,
                SharedPlayerManager.ChannelEntry(
                    url = item.canalUrl,
                    name = item.canalNome,
                    logo = item.canalLogo,
                    category = "Agendado",
                    streamId = LiveItem(item.canalNome, item.canalLogo, item.canalUrl, "", "Agendado").resolvedStreamId()
                ),
                index = -1
            )
        } catch (_: Exception) {}

        // NEW_TASK is needed because ctx may not be an Activity; combined with CLEAR_TASK, any
        // existing task for the player is cleared first.
        val it = Intent(ctx, PlayerActivityTv::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("play_list_enabled", false)
            putExtra("url", item.canalUrl)
            putExtra("canal_nome", item.canalNome)
            putExtra("canal_logo", item.canalLogo)
            putExtra("play_list_category", "Agendado")
            putExtra("epg_start", item.inicio)
            putExtra("from_epg_schedule", true)
        }

        try { ctx.startActivity(it) } catch (_: Exception) {}
    }

    /**
     * Finishes and removes every task that ActivityManager lists for this app, including the
     * caller's own.
     */
    fun killAnyPlayers(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasks = am.appTasks ?: return
            tasks.forEach { t ->
                try { t.finishAndRemoveTask() } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }
}
