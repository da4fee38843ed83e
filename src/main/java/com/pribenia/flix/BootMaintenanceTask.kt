/*
 * Runs a one-shot background maintenance pass: it lowers the thread's priority, optionally waits,
 * then triggers several cache and scheduler jobs and finally revalidates a saved login. Each step
 * has its own try, so one throwing step does not stop the ones after it.
 */
package com.pribenia.flix

import android.content.Context

internal class BootMaintenanceTask(
    private val delayMs: Long,
    private val appCtx: Context
) : Function0<Unit> {
    override fun invoke() {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (e: Exception) {}
        // A zero or negative delay skips the wait and starts the steps at once.
        if (delayMs > 0L) {
            try {
                Thread.sleep(delayMs)
            } catch (e: Exception) {
                // An interrupted or failed sleep ends the whole run, so none of the steps below
                // execute.
                return
            }
        }
        try { P2PPanelConfigManager.ensureFresh(appCtx, false) } catch (e: Exception) {}
        try { DbAutoUpdateScheduler.ensureScheduled(appCtx) } catch (e: Exception) {}
        try { DbAutoUpdateScheduler.triggerIfDue(appCtx) } catch (e: Exception) {}
        try { FootballCardsCacheScheduler.ensureScheduled(appCtx) } catch (e: Exception) {}
        try { EpgNodeCacheScheduler.triggerIfDue(appCtx) } catch (e: Exception) {}
        try { PremiumCacheCleaner.runAuto(appCtx) } catch (e: Exception) {}
        try {
            val credentials = AuthSessionManager.getSavedCredentials(appCtx)
            val lastValidatedAt = AuthSessionManager.getLastValidatedAt(appCtx)
            val now = System.currentTimeMillis()
            // Revalidate the saved login at most every 12 hours.
            val shouldValidate = credentials.isComplete() && (lastValidatedAt <= 0L || (now - lastValidatedAt) >= 12L * 60L * 60L * 1000L)
            // A lastValidatedAt of zero or less counts as never validated; otherwise the gap must
            // reach 43,200,000 ms, so a check 13 hours ago triggers validation but one 11 hours
            // ago does not.
            if (shouldValidate) {
                val result = AuthSessionManager.validateWithPlayerApi(
                    appCtx,
                    credentials.dns,
                    credentials.username,
                    credentials.password
                )
                // Only success writes the session back, using the server's expiration text unless
                // it is blank.
                if (result.isAuthenticated) {
                    AuthSessionManager.saveSession(
                        appCtx,
                        credentials.dns,
                        credentials.username,
                        credentials.password,
                        credentials.dnsListJson,
                        credentials.nome,
                        credentials.whatsapp,
                        result.expirationText.ifBlank { credentials.vencimento }
                    )
                }
            }
        } catch (e: Exception) {
        }
    }
}
