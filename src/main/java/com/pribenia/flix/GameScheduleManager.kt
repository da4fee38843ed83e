/*
 * Stores game reminders as a JSON array in SharedPreferences and pairs each stored entry with an
 * AlarmManager broadcast to GameAlarmReceiver. Both add and remove first read the whole list
 * through getAll, then rewrite it with save, and only after that schedule or cancel the alarm, so
 * the stored list and the alarms change together. Entries are keyed by the pipe-joined string from
 * idFor. The hash of that string is also the PendingIntent request code, which lets remove rebuild
 * a matching intent to cancel the alarm.
 */
package com.pribenia.flix

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gerencia agendamentos de lembretes de jogos de football usando AlarmManager.
 *
 * Persistência: SharedPreferences ("game_schedules") com JSON array.
 */
object GameScheduleManager {

    /**
     * One stored reminder. The list holds at most one entry per id, because add drops any existing
     * entry with the same id before appending.
     */
    data class GameSchedule(
        val id: String,             // competicao|time1|time2|dataJogo
        val competicao: String,
        val time1: String,
        val time2: String,
        val dataJogo: String,
        val horario: String,
        val inicioMs: Long,         // epoch millis
        val canalNome: String,
        val canalUrl: String,
        val canalLogo: String
    )

    private const val PREF = "game_schedules"
    private const val KEY  = "schedules_json"

    // ── Leitura ────────────────────────────────────────────────────────────────

    fun getAll(ctx: Context): List<GameSchedule> {
        // A missing key reads as an empty array, so a fresh install yields an empty list.
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, "[]") ?: "[]"
        // Malformed stored JSON yields an empty list instead of throwing, and array elements that
        // are not objects are skipped by mapNotNull.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { fromJson(it) }
            }
        } catch (_: Exception) { emptyList() }
    }

    fun isScheduled(ctx: Context, item: SportGameItem): Boolean {
        val id = idFor(item)
        return getAll(ctx).any { it.id == id }
    }

    /**
     * Games with equal competition, teams and date share one id; for example "Liga|A|B|10/05" for
     * both means a second add replaces the first.
     */
    fun idFor(item: SportGameItem): String =
        "${item.competicao}|${item.time1}|${item.time2}|${item.dataJogo}"

    // ── Escrita ────────────────────────────────────────────────────────────────

    /**
     * Agenda (ou atualiza) lembrete para [item] com canal [channel].
     * [inicioMs] = epoch millis do início do jogo.
     */
    fun add(ctx: Context, item: SportGameItem, channel: SportChannel, inicioMs: Long) {
        val id = idFor(item)
        // Each channel field prefers the liveItem value when it is non-blank, otherwise it falls
        // back to the channel's own value.
        val schedule = GameSchedule(
            id          = id,
            competicao  = item.competicao,
            time1       = item.time1,
            time2       = item.time2,
            dataJogo    = item.dataJogo,
            horario     = item.horario,
            inicioMs    = inicioMs,
            canalNome   = channel.liveItem?.nome?.takeIf { it.isNotBlank() } ?: channel.nome,
            canalUrl    = channel.liveItem?.url?.takeIf { it.isNotBlank() }  ?: channel.url,
            canalLogo   = channel.liveItem?.logo?.takeIf { it.isNotBlank() } ?: channel.logo
        )
        // Removing before appending makes add an upsert, and the updated entry moves to the end of
        // the list.
        val list = getAll(ctx).toMutableList().also { l -> l.removeAll { it.id == id } }
        list.add(schedule)
        save(ctx, list)
        scheduleAlarm(ctx, schedule)
    }

    fun remove(ctx: Context, id: String) {
        val list = getAll(ctx).toMutableList()
        // The entry is captured before removal so its fields can rebuild the PendingIntent; an
        // unknown id still rewrites the list but cancels nothing.
        val found = list.firstOrNull { it.id == id }
        list.removeAll { it.id == id }
        save(ctx, list)
        if (found != null) cancelAlarm(ctx, found)
    }

    // ── Alarme ─────────────────────────────────────────────────────────────────

    private fun scheduleAlarm(ctx: Context, s: GameSchedule) {
        // Past start times are still persisted by add, but no alarm is set for them.
        if (s.inicioMs <= System.currentTimeMillis()) return // já passou
        val am      = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = buildPendingIntent(ctx, s)
        val trigger = s.inicioMs
        try {
            // On Android 12 and later, without the exact-alarm permission, it uses an inexact
            // alarm that can still fire in Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Sem permissão de alarm exato: usa setAndAllowWhileIdle (pode atrasar alguns minutos)
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending)
            } else {
                // This call can throw SecurityException when exact alarms are not allowed; the
                // catch below retries with the inexact variant and ignores a second failure.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending)
            }
        } catch (_: Exception) {
            // Fallback final: alarme não exato
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending) } catch (_: Exception) {}
        }
    }

    private fun cancelAlarm(ctx: Context, s: GameSchedule) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancel matches on request code and target component, not extras, so a rebuilt intent
        // with the same id finds the alarm.
        am.cancel(buildPendingIntent(ctx, s))
    }

    private fun buildPendingIntent(ctx: Context, s: GameSchedule): PendingIntent {
        val intent = Intent(ctx, GameAlarmReceiver::class.java).apply {
            putExtra("canal_nome",  s.canalNome)
            putExtra("canal_url",   s.canalUrl)
            putExtra("canal_logo",  s.canalLogo)
            putExtra("time1",       s.time1)
            putExtra("time2",       s.time2)
            putExtra("competicao",  s.competicao)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // rescheduling the same id carries the new channel data. Android 12 and later require an
        // explicit mutability flag.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, s.id.hashCode(), intent, flags)
    }

    // ── JSON helpers ───────────────────────────────────────────────────────────

    private fun save(ctx: Context, list: List<GameSchedule>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    private fun toJson(s: GameSchedule) = JSONObject().apply {
        put("id",         s.id)
        put("competicao", s.competicao)
        put("time1",      s.time1)
        put("time2",      s.time2)
        put("dataJogo",   s.dataJogo)
        put("horario",    s.horario)
        put("inicioMs",   s.inicioMs)
        put("canalNome",  s.canalNome)
        put("canalUrl",   s.canalUrl)
        put("canalLogo",  s.canalLogo)
    }

    /**
     * Missing keys read as empty strings and inicioMs as 0, so partial records still load.
     */
    private fun fromJson(o: JSONObject) = GameSchedule(
        id         = o.optString("id"),
        competicao = o.optString("competicao"),
        time1      = o.optString("time1"),
        time2      = o.optString("time2"),
        dataJogo   = o.optString("dataJogo"),
        horario    = o.optString("horario"),
        inicioMs   = o.optLong("inicioMs"),
        canalNome  = o.optString("canalNome"),
        canalUrl   = o.optString("canalUrl"),
        canalLogo  = o.optString("canalLogo")
    )
}
