/*
 * Shows the stored game reminders as rows of GameFootballAdapter and lets the remote remove the
 * selected reminder. Each reminder becomes a LiveItem whose nome packs the match text and a status
 * computed at load time. The list is reloaded on every onResume and after every removal. Because
 * agendados keeps the same sorted order as the adapter rows, a list position indexes it directly.
 */
package com.pribenia.flix

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.Toast

/**
 * Jogos agendados (GameScheduleManager): cada lembrete numa linha de GameFootballAdapter, que abre o
 * canal do jogo. MENU ou DEL remove o lembrete da linha selecionada.
 */
class GameSchedulesActivity : LocalizedActivity() {

    private lateinit var lista: ListView
    private lateinit var adapter: GameFootballAdapter
    /**
     * This list must stay in the adapter's row order, since onKeyDown maps the selected position
     * straight into it.
     */
    private var agendados: List<GameScheduleManager.GameSchedule> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_schedules)
        findViewById<View>(R.id.rootGameSchedules).background = FootballConfigHelper.getSportsBackground(this)
        lista = findViewById(R.id.listJogosAgendados)
        // The empty-state text is shown whenever the adapter has no rows.
        lista.emptyView = findViewById(R.id.txtSemAgendamentos)
        adapter = GameFootballAdapter(this, mutableListOf())
        lista.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        carregar()
    }

    private fun carregar() {
        agendados = GameScheduleManager.getAll(this).sortedBy { it.inicioMs }
        adapter.setItems(agendados.map(::comoLinha))
    }

    // The adapter reads "liga •• data • casa x fora • hora • status • canais", the channel logo from
    // logo and the channel stream from url.
    private fun comoLinha(s: GameScheduleManager.GameSchedule): LiveItem {
        // Status trace: if inicioMs <= 0 or the start is still ahead, the row shows "Agendado". At
        // 30 minutes elapsed (1,800,000 ms), minutos is 30 and the row shows "Ao vivo 31'". From
        // 105 minutes on, it shows "Encerrado".
        val decorrido = System.currentTimeMillis() - s.inicioMs
        val minutos = decorrido / 60_000L
        val status = when {
            s.inicioMs <= 0L || decorrido < 0 -> "Agendado"
            minutos < 105 -> "Ao vivo ${minutos + 1}'"
            else -> "Encerrado"
        }
        val nome = "${s.competicao} •• ${s.dataJogo} • ${s.time1} x ${s.time2} • ${s.horario} • $status • ${s.canalNome}"
        return LiveItem(nome = nome, logo = s.canalLogo, url = s.canalUrl, epg = "")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_DEL) {
            // With no row selected, selectedItemPosition is -1 and getOrNull returns null. The key
            // then falls through to the default handling.
            val item = agendados.getOrNull(lista.selectedItemPosition)
            if (item != null) {
                GameScheduleManager.remove(this, item.id)
                Toast.makeText(this, "Lembrete removido", Toast.LENGTH_SHORT).show()
                carregar()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
