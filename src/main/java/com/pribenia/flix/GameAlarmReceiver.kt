/*
 * Turns a game-reminder broadcast into a long toast and, when the broadcast carries a channel URL,
 * starts PlayerActivityTv on that channel. Every value comes from a string extra, and a missing
 * extra becomes an empty string, so even a broadcast with no extras still shows a toast.
 */
package com.pribenia.flix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Lembrete de jogo (GameScheduleManager): no horário do jogo avisa e abre o canal agendado.
 */
class GameAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val time1 = intent.getStringExtra("time1").orEmpty()
        val time2 = intent.getStringExtra("time2").orEmpty()
        val competicao = intent.getStringExtra("competicao").orEmpty()
        val canalNome = intent.getStringExtra("canal_nome").orEmpty()
        val canalUrl = intent.getStringExtra("canal_url").orEmpty()
        // Blank parts are dropped before joining. For example, time1 "A", time2 "B", an empty
        // competicao and canalNome "Canal" give "Começou: A x B • Canal".
        val aviso = listOf("Começou: $time1 x $time2", competicao, canalNome).filter { it.isNotBlank() }.joinToString(" • ")
        Toast.makeText(context, aviso, Toast.LENGTH_LONG).show()
        // Without a URL the toast is the only effect.
        if (canalUrl.isBlank()) return
        try {
            context.startActivity(Intent(context, PlayerActivityTv::class.java).apply {
                // A receiver's context is not an Activity, so NEW_TASK is required to start one
                // from here.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("play_list_enabled", false)
                putExtra("url", canalUrl)
                putExtra("canal_nome", canalNome)
                putExtra("canal_logo", intent.getStringExtra("canal_logo").orEmpty())
            })
        } catch (_: Exception) {
        }
    }
}
