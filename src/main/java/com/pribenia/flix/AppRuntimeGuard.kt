/*
 * Installs a process-wide uncaught-exception handler that records crash bookkeeping in shared
 * preferences before passing the crash on. A crash within 30 seconds of the last recorded one
 * raises the stored count, which is capped at 20; otherwise the count restarts at 1. The handler
 * also records whether the first splash had finished, and consumeFirstBootLoginRecovery reads that
 * flag once and then clears it. If no earlier handler exists, or the earlier one throws, the
 * process is killed.
 */
package com.pribenia.flix

import android.app.Application
import android.content.Context
import android.util.Log
import kotlin.system.exitProcess

object AppRuntimeGuard {
    private const val PREFS = "runtime_crash_guard_v2"
    private const val KEY_LAST_CRASH_AT = "last_crash_at"
    private const val KEY_CRASH_COUNT = "crash_count"
    private const val KEY_RECOVER_FIRST_BOOT_TO_LOGIN = "recover_first_boot_to_login"
    private const val CRASH_WINDOW_MS = 30_000L

    @Volatile
    private var installed = false

    fun install(app: Application) {
        // A second call returns early, so the handler is not wrapped around itself.
        if (installed) return
        installed = true

        // Captured before the replacement so the new handler can still delegate to it.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val now = System.currentTimeMillis()
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val lastCrashAt = prefs.getLong(KEY_LAST_CRASH_AT, 0L)
                // Example: last crash at 10_000 and now 35_000 gives 25_000 ≤ 30_000, so the
                // stored count is kept; at now 45_000 it resets to 0. A stored 0 means no crash
                // was recorded.
                val previousCount = if (lastCrashAt > 0L && now - lastCrashAt <= CRASH_WINDOW_MS) {
                    prefs.getInt(KEY_CRASH_COUNT, 0)
                } else {
                    0
                }
                val homePrefs = app.getSharedPreferences("home_boot_flow", Context.MODE_PRIVATE)
                val firstSplashDone = homePrefs.getBoolean("first_splash_done", false)

                // commit rather than apply, because the write must reach disk before the process
                // ends below.
                prefs.edit()
                    .putLong(KEY_LAST_CRASH_AT, now)
                    .putInt(KEY_CRASH_COUNT, (previousCount + 1).coerceAtMost(20))
                    .putBoolean(KEY_RECOVER_FIRST_BOOT_TO_LOGIN, !firstSplashDone)
                    .commit()

                Log.e(
                    "AppRuntimeGuard",
                    "Falha não tratada em ${thread.name}: ${throwable.javaClass.simpleName}: ${throwable.message}",
                    throwable
                )
            }
            if (previousHandler != null) {
                // Once the previous handler has run, the process is left to it.
                val delegated = runCatching { previousHandler.uncaughtException(thread, throwable) }.isSuccess
                // If the earlier handler threw, control falls through to the forced kill.
                if (delegated) return@setDefaultUncaughtExceptionHandler
            }
            runCatching { android.os.Process.killProcess(android.os.Process.myPid()) }
            // Runs if killProcess returns or fails, ending the process with status 2.
            exitProcess(2)
        }
    }

    /**
     * Returns true at most once per recorded flag; on any preference error it returns false and
     * leaves the flag as it is.
     */
    fun consumeFirstBootLoginRecovery(context: Context): Boolean {
        return runCatching {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val shouldRecover = prefs.getBoolean(KEY_RECOVER_FIRST_BOOT_TO_LOGIN, false)
            if (shouldRecover) {
                prefs.edit().putBoolean(KEY_RECOVER_FIRST_BOOT_TO_LOGIN, false).apply()
            }
            shouldRecover
        }.getOrDefault(false)
    }
}
