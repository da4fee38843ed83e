package com.pribenia.flix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Alarme diário do guia em cache (EpgNodeCacheScheduler): inicia o EPGCacheService quando a
 * atualização venceu e mantém o próximo alarme marcado.
 */
class EpgNodeCacheReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        EpgNodeCacheScheduler.triggerIfDue(context)
    }
}
