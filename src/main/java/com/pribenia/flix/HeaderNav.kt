/*
 * Wires the shared header of the main screens: it marks the current tab, sends clicks and D-pad
 * center or Enter presses on a tab to another screen, and hooks up the update and settings
 * buttons. Tab navigation starts the target activity and finishes the current one. The update
 * button and a polling loop on the main thread share the "iptv" preferences: the button clears
 * "cache_pronto" and asks M3UCacheService to start, and the loop polls the download flags every
 * 600 ms to flash the sync icon. setup needs the header views to be in the activity's layout
 * already.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

/**
 * Helper de navegação do cabeçalho compartilhado entre Home, Live, Movies e Series.
 */
object HeaderNav {

    const val INICIO = "inicio"
    const val CANAIS = "canais"
    const val FILMES = "filmes"
    const val SERIES = "series"

    /**
     * Inicializa as 4 abas, botões direitos e marca a aba selecionada.
     */
    fun setup(activity: Activity, selected: String) {
        // If any of the four tabs is missing, setup returns with nothing wired; the buttons and
        // the sync icon are optional and are skipped when null.
        val navInicio = activity.findViewById<TextView?>(R.id.navInicio) ?: return
        val navCanais = activity.findViewById<TextView?>(R.id.navCanais) ?: return
        val navFilmes = activity.findViewById<TextView?>(R.id.navFilmes) ?: return
        val navSeries = activity.findViewById<TextView?>(R.id.navSeries) ?: return
        val btnUpdate = activity.findViewById<ImageButton?>(R.id.btnUpdate)
        val btnConfig = activity.findViewById<ImageButton?>(R.id.btnConfig)
        val syncOk = activity.findViewById<ImageView?>(R.id.imgSyncOk)
        // Bound to the main looper so the monitor and the delayed hide both change views on the UI
        // thread.
        val ui = Handler(Looper.getMainLooper())

        mark(navInicio, selected, INICIO)
        mark(navCanais, selected, CANAIS)
        mark(navFilmes, selected, FILMES)
        mark(navSeries, selected, SERIES)

        navInicio.setOnClickListener { go(activity, selected, INICIO) }
        navCanais.setOnClickListener { go(activity, selected, CANAIS) }
        navFilmes.setOnClickListener { go(activity, selected, FILMES) }
        navSeries.setOnClickListener { go(activity, selected, SERIES) }

        btnUpdate?.setOnClickListener { startUpdate(activity, syncOk) }
        btnConfig?.setOnClickListener { openConfig(activity) }

        // Only ACTION_DOWN of center or Enter navigates, so one press fires once; key-up events
        // and other keys return false so normal focus movement still works.
        listOf(
            navInicio to INICIO,
            navCanais to CANAIS,
            navFilmes to FILMES,
            navSeries to SERIES
        ).forEach { (view, target) ->
            view.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    go(activity, selected, target)
                    true
                } else {
                    false
                }
            }
        }

        // Cabeçalho: esquerda a partir de "Canais" foca nas abas.
        if (selected == INICIO) {
            navCanais.nextFocusLeftId = navInicio.id
            navFilmes.nextFocusLeftId = navCanais.id
            navSeries.nextFocusLeftId = navFilmes.id
        }

        // Monitor visual para sucesso de cache.
        ui.post(object : Runnable {
            // The runnable reposts itself every 600 ms, and the finishing or destroyed check is
            // its only way out.
            override fun run() {
                if (activity.isFinishing || activity.isDestroyed) return
                try {
                    val sp = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                    val finished = sp.getBoolean("download_just_finished", false)
                    val running = sp.getBoolean("download_running", false)

                    // The icon shows only when a download has just finished and none is running;
                    // clearing the flag at once means each finish shows it once, for 2200 ms.
                    if (!running && finished) {
                        syncOk?.visibility = View.VISIBLE
                        sp.edit().putBoolean("download_just_finished", false).apply()
                        ui.postDelayed({ syncOk?.visibility = View.GONE }, 2200)
                    }
                } catch (_: Exception) {}
                // Reached even after a swallowed exception, so a failed preferences read does not
                // stop the polling.
                ui.postDelayed(this, 600)
            }
        })
    }

    private fun mark(tv: TextView, selected: String, tab: String) {
        tv.isSelected = tab == selected
    }

    /**
     * A click on the current tab does nothing; any target other than canais, filmes or series goes
     * to VxCorePanelActivity and records "home". CLEAR_TOP with SINGLE_TOP reuses an existing
     * instance of the target in the task, and the caller is then finished.
     */
    private fun go(activity: Activity, selected: String, target: String) {
        if (target == selected) return

        val dest = when (target) {
            CANAIS -> LiveActivity::class.java
            FILMES -> MoviesActivity::class.java
            SERIES -> SeriesActivity::class.java
            else -> VxCorePanelActivity::class.java
        }

        AppState.ultimaTela = when (target) {
            CANAIS -> "live"
            FILMES -> "movies"
            SERIES -> "series"
            else -> "home"
        }

        activity.startActivity(
            Intent(activity, dest).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        )
        activity.finish()
    }

    /**
     * "cache_pronto" is cleared before the start request, so it stays false even when requestStart
     * returns false; the toast and the hidden icon happen only on a true result.
     */
    private fun startUpdate(activity: Activity, syncOk: ImageView?) {
        try {
            activity.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("cache_pronto", false)
                .apply()

            val started = M3UCacheService.requestStart(activity)
            if (started) {
                Toast.makeText(activity, "Atualizando lista...", Toast.LENGTH_SHORT).show()
                syncOk?.visibility = View.GONE
            }
        } catch (_: Exception) {}
    }

    /**
     * Started with no flags, so settings opens on top of the current screen, which stays alive;
     * launch errors are swallowed.
     */
    private fun openConfig(activity: Activity) {
        try {
            activity.startActivity(Intent(activity, ConfigActivity::class.java))
        } catch (_: Exception) {}
    }
}
