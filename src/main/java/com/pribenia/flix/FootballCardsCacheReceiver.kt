package com.pribenia.flix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/**
 * Alarme de hora em hora (FootballCardsCacheScheduler): renova o cache dos cards de futebol da home
 * fora da thread principal e mantém o próximo alarme marcado.
 */
class FootballCardsCacheReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val pending = goAsync()
        thread(name = "FootballCardsRefresh") {
            try {
                FootballCardsCacheSync.refreshHomeCardsIfDue(app, IPTVRepo(app), force = true)
            } catch (_: Exception) {
            } finally {
                // A failed refresh schedules nothing itself, so the hourly alarm is kept here.
                runCatching { FootballCardsCacheScheduler.ensureScheduled(app) }
                pending.finish()
            }
        }
    }
}
