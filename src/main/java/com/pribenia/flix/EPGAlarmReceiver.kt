package com.pribenia.flix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Lembrete de programa (EPGScheduler): no início do programa agendado avisa e abre o canal no
 * player (EPGScheduler.openChannelNow), com os dados que o alarme traz nos extras.
 */
class EPGAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val item = EPGAgendamento(
            id = intent.getLongExtra("ag_id", 0L),
            canalNome = intent.getStringExtra("canal_nome").orEmpty(),
            canalLogo = intent.getStringExtra("canal_logo").orEmpty(),
            canalUrl = intent.getStringExtra("canal_url").orEmpty(),
            titulo = "",
            inicio = intent.getLongExtra("epg_start", 0L),
            fim = 0L,
            status = "agendado"
        )
        Toast.makeText(context, "Programa agendado: ${item.canalNome}", Toast.LENGTH_LONG).show()
        if (item.canalUrl.isBlank()) return
        EPGScheduler.openChannelNow(context, item)
    }
}
