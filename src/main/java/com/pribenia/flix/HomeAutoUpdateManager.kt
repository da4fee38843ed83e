/*
 * Tracks automatic list updates in the "iptv" preferences through a running flag with its start
 * time, plus the time, start time and reason of the last attempt. checkAndStartIfNeeded hands
 * scheduling to DbAutoUpdateScheduler, and startBackgroundUpdate asks M3UCacheService to run with
 * the saved credentials and marks the update as running. markSuccess, markFailed and forceReset
 * clear the flag. A running flag with no start time, or one older than two hours, is cleared by
 * normalizeLegacyRunningState when no download is running. Every public method swallows
 * exceptions.
 */
package com.pribenia.flix

import android.content.Context

object HomeAutoUpdateManager {

    private const val PREFS_NAME = "iptv"

    private const val KEY_AUTO_HOME_UPDATE_RUNNING = "auto_home_update_running"
    private const val KEY_AUTO_HOME_UPDATE_STARTED_AT = "auto_home_update_started_at"
    private const val KEY_LAST_AUTO_HOME_UPDATE_AT = "last_auto_home_update_at"
    private const val KEY_LAST_AUTO_HOME_UPDATE_TRY_AT = "last_auto_home_update_try_at"
    private const val KEY_LAST_AUTO_HOME_UPDATE_REASON = "last_auto_home_update_reason"

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours.
     */
    private const val RUNNING_TIMEOUT_MS = 2 * 60 * 60 * 1000L

    /**
     * Normaliza estado antigo, garante o agendamento e tenta executar somente
     * se a rotina agendada já estiver vencida.
     */
    fun checkAndStartIfNeeded(context: Context): Boolean {
        // Returns the result of triggerIfDue, or false if any step throws.
        return try {
            val appCtx = context.applicationContext
            normalizeLegacyRunningState(appCtx)
            DbAutoUpdateScheduler.ensureScheduled(appCtx)
            DbAutoUpdateScheduler.triggerIfDue(appCtx, false)
        } catch (_: Exception) {
            false
        }
    }

    fun startBackgroundUpdate(context: Context, reason: String = "manual_or_due") {
        try {
            val appCtx = context.applicationContext
            val sp = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val saved = AuthSessionManager.getSavedCredentials(appCtx)
            // With incomplete credentials the failure is recorded and the method returns before
            // the service or the scheduler is touched.
            if (!saved.isComplete()) {
                markFailed(appCtx)
                return
            }

            normalizeLegacyRunningState(appCtx)

            // Resuming needs a ready cache and any reason except "startup_missing_cache"; for
            // example, cache_pronto true with the default reason gives true.
            val allowResume = sp.getBoolean("cache_pronto", false) && reason != "startup_missing_cache"
            val now = System.currentTimeMillis()
            // The lambda adds extras to the service intent: the auto flag, the reason, skipping
            // auth validation, and the saved DNS, user and password.
            val started = M3UCacheService.requestStart(appCtx, true, allowResume) { intent ->
                intent.putExtra("auto_update", true)
                intent.putExtra("update_reason", reason)
                intent.putExtra("skip_auth_validation", true)
                intent.putExtra("saved_dns", saved.dns)
                intent.putExtra("saved_user", saved.username)
                intent.putExtra("saved_pass", saved.password)
            }

            // A refused start still counts as running when a download is already in progress;
            // failure is recorded only when there was no start and no download is running.
            val alreadyRunning = sp.getBoolean("download_running", false)
            if (!started && !alreadyRunning) {
                markFailed(appCtx)
            } else {
                // The start time and the last attempt time share the same now value.
                sp.edit()
                    .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, true)
                    .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, now)
                    .putLong(KEY_LAST_AUTO_HOME_UPDATE_TRY_AT, now)
                    .putString(KEY_LAST_AUTO_HOME_UPDATE_REASON, reason)
                    .apply()
            }
            // Runs on both the success and the failure branch.
            DbAutoUpdateScheduler.ensureScheduled(appCtx)
        } catch (_: Exception) {
            markFailed(context.applicationContext)
        }
    }

    fun markSuccess(context: Context) {
        try {
            val appCtx = context.applicationContext
            val sp = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // Records the success time and clears the running state, then reschedules.
            sp.edit()
                .putLong(KEY_LAST_AUTO_HOME_UPDATE_AT, now)
                .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                .apply()
            DbAutoUpdateScheduler.ensureScheduled(appCtx)
        } catch (_: Exception) {}
    }

    fun markFailed(context: Context) {
        try {
            val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Leaves the last attempt and last success times untouched.
            sp.edit()
                .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                .apply()
        } catch (_: Exception) {}
    }

    fun isRunning(context: Context): Boolean {
        return try {
            // Normalizing first keeps a stale flag from reporting a run; the result is true if
            // either the auto-update flag or "download_running" is set.
            normalizeLegacyRunningState(context.applicationContext)
            val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            sp.getBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false) || sp.getBoolean("download_running", false)
        } catch (_: Exception) {
            false
        }
    }

    fun getLastRunAt(context: Context): Long {
        return try {
            val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val lastHomeUpdateAt = sp.getLong(KEY_LAST_AUTO_HOME_UPDATE_AT, 0L)
            val lastSyncSuccessAt = sp.getLong("last_auto_update_success", 0L)
            // Takes the later of the two success times, for example 1000 and 5000 gives 5000, or 0
            // when neither was stored.
            maxOf(lastHomeUpdateAt, lastSyncSuccessAt)
        } catch (_: Exception) {
            0L
        }
    }

    fun forceReset(context: Context) {
        try {
            val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Makes the same writes as markFailed, with no checks.
            sp.edit()
                .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                .apply()
        } catch (_: Exception) {}
    }

    private fun normalizeLegacyRunningState(context: Context) {
        try {
            val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val homeRunning = sp.getBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
            if (!homeRunning) return
            val startedAt = sp.getLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
            val now = System.currentTimeMillis()
            val downloadRunning = sp.getBoolean("download_running", false)
            // A flag set three hours ago with no download running is cleared; while
            // "download_running" is true, the flag is kept whatever its age.
            val stale = startedAt <= 0L || (now - startedAt) > RUNNING_TIMEOUT_MS
            if (stale && !downloadRunning) {
                sp.edit()
                    .putBoolean(KEY_AUTO_HOME_UPDATE_RUNNING, false)
                    .putLong(KEY_AUTO_HOME_UPDATE_STARTED_AT, 0L)
                    .apply()
            }
        } catch (_: Exception) {}
    }
}
