package com.pribenia.flix

import android.content.Context
import android.os.Process

internal class IniciarManutencaoDeBootAction(
    private val delayMs: Long,
    private val appCtx: Context,
) : () -> Unit {
    override fun invoke() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        } catch (_: Exception) {
        }

        if (delayMs > 0L) {
            try {
                Thread.sleep(delayMs)
            } catch (_: Exception) {
                return
            }
        }

        try {
            P2PPanelConfigManager.ensureFresh(appCtx, force = false)
        } catch (_: Exception) {
        }
        try {
            DbAutoUpdateScheduler.ensureScheduled(appCtx)
        } catch (_: Exception) {
        }
        try {
            DbAutoUpdateScheduler.triggerIfDue(appCtx)
        } catch (_: Exception) {
        }
        try {
            com.pribenia.flix.FootballCardsCacheScheduler.ensureScheduled(appCtx)
        } catch (_: Exception) {
        }
        try {
            com.pribenia.flix.PremiumCacheCleaner.runAuto(appCtx)
        } catch (_: Exception) {
        }
        try {
            val savedCredentials = AuthSessionManager.getSavedCredentials(appCtx)
            val lastValidatedAt = AuthSessionManager.getLastValidatedAt(appCtx)
            val shouldRefresh = lastValidatedAt <= 0L || (System.currentTimeMillis() - lastValidatedAt) >= (12L * 60L * 60L * 1000L)
            if (savedCredentials.isComplete && shouldRefresh) {
                val validation = AuthSessionManager.validateWithPlayerApi(
                    appCtx,
                    savedCredentials.dns,
                    savedCredentials.username,
                    savedCredentials.password,
                )
                if (validation.isAuthenticated) {
                    AuthSessionManager.saveSession(
                        context = appCtx,
                        dns = savedCredentials.dns,
                        username = savedCredentials.username,
                        password = savedCredentials.password,
                        dnsListJson = savedCredentials.dnsListJson,
                        nome = savedCredentials.nome,
                        whatsapp = savedCredentials.whatsapp,
                        vencimento = validation.expirationText.ifBlank { savedCredentials.vencimento },
                    )
                }
            }
        } catch (_: Exception) {
        }
    }
}
