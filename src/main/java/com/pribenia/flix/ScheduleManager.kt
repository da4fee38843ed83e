/*
 * Stores the list of scheduled programs as one JSON array string in private SharedPreferences, and
 * keeps no copy in memory. add, remove and isScheduled each load the full list through
 * getSchedules, and add and remove write the whole list back through save. An entry is identified
 * by its channelId and startTimestamp together. add rejects a second entry with the same pair, and
 * remove drops every entry that matches it.
 */
package com.pribenia.flix

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gerenciador de programas agendados.
 * SharedPreferences simples com JSON array.
 */
object ScheduleManager {

    private const val PREFS_NAME = "schedule_manager_v1"
    private const val KEY_SCHEDULES = "scheduled_programs"

    /**
     * Record stored for each entry; callers may leave out channelUrl and endTimestamp, which are
     * then saved as an empty string and zero.
     */
    data class ScheduledProgram(
        val channelId: Int,
        val channelName: String,
        val channelLogo: String,
        val programTitle: String,
        val startTime: String,
        val endTime: String,
        val startTimestamp: Long,
        val scheduledAt: Long,
        val channelUrl: String = "",
        val endTimestamp: Long = 0L
    )

    /**
     * Returns false without writing when the same channelId and startTimestamp already exist. The
     * position of the insert does not matter to readers, because getSchedules sorts by start time.
     */
    fun add(context: Context, program: ScheduledProgram): Boolean {
        val list = getSchedules(context).toMutableList()
        val exists = list.any {
            it.channelId == program.channelId &&
                    it.startTimestamp == program.startTimestamp
        }
        if (exists) return false
        list.add(0, program)
        save(context, list)
        return true
    }

    fun remove(context: Context, program: ScheduledProgram) {
        // Keeps every entry except those matching both keys, and saves even when nothing matched.
        val list = getSchedules(context).filter {
            !(it.channelId == program.channelId &&
                    it.startTimestamp == program.startTimestamp)
        }
        save(context, list)
    }

    fun getSchedules(context: Context): List<ScheduledProgram> {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key defaults to "[]", so a fresh install parses as an empty array.
        val raw = prefs.getString(KEY_SCHEDULES, "[]").orEmpty()
        val list = mutableListOf<ScheduledProgram>()

        // Any failure to parse the stored text discards the whole list, so callers get an empty
        // list and never a partial one.
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val ts = obj.optLong("startTimestamp", 0L)
                // Elements that are not objects, or whose start time is missing or non-positive,
                // are skipped; the next add or remove then saves the list without them.
                if (ts <= 0L) continue
                list.add(
                    ScheduledProgram(
                        channelId = obj.optInt("channelId", 0),
                        channelName = obj.optString("channelName").trim(),
                        channelLogo = obj.optString("channelLogo").trim(),
                        programTitle = obj.optString("programTitle").trim(),
                        startTime = obj.optString("startTime").trim(),
                        endTime = obj.optString("endTime").trim(),
                        startTimestamp = ts,
                        scheduledAt = obj.optLong("scheduledAt", 0L),
                        channelUrl = obj.optString("channelUrl").trim(),
                        endTimestamp = obj.optLong("endTimestamp", 0L)
                    )
                )
            }
        } catch (_: Exception) {
            return emptyList()
        }

        // Sorted ascending by start time: entries starting at 2000 and 1000 come back as 1000,
        // 2000, whatever order they were stored in.
        return list.sortedBy { it.startTimestamp }
    }

    fun isScheduled(context: Context, channelId: Int, startTimestamp: Long): Boolean {
        // A non-positive id or timestamp returns false without reading preferences.
        if (channelId <= 0 || startTimestamp <= 0L) return false
        return getSchedules(context).any {
            it.channelId == channelId && it.startTimestamp == startTimestamp
        }
    }

    private fun save(context: Context, programs: List<ScheduledProgram>) {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val array = JSONArray()
        for (program in programs) {
            array.put(
                JSONObject().apply {
                    put("channelId", program.channelId)
                    put("channelName", program.channelName)
                    put("channelLogo", program.channelLogo)
                    put("programTitle", program.programTitle)
                    put("startTime", program.startTime)
                    put("endTime", program.endTime)
                    put("startTimestamp", program.startTimestamp)
                    put("scheduledAt", program.scheduledAt)
                    put("channelUrl", program.channelUrl)
                    put("endTimestamp", program.endTimestamp)
                }
            )
        }

        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a later getSchedules in the same process sees this list.
        prefs.edit()
            .putString(KEY_SCHEDULES, array.toString())
            .apply()
    }
}
