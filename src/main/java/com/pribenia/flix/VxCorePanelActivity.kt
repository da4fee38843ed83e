package com.pribenia.flix

import android.os.Bundle
import android.widget.TextView

/**
 * The home panel after login: the header that switches between the sections, and the expiry notice
 * and session checks the panel drives.
 */
class VxCorePanelActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vx_core_panel)
        Premium4HeaderBinder.bind(this, sectionFromExtras())
        val nome = AuthSessionManager.getSavedCredentials(this).nome
        findViewById<TextView>(R.id.txtHomeWelcome).text = if (nome.isBlank()) "Bem-vindo" else "Bem-vindo, $nome"
    }

    override fun onResume() {
        super.onResume()
        MacPanelSync.verifyCurrentSessionAsync(this)
        // The notice needs the window shown, which happens after onResume.
        window.decorView.post { ExpirationNoticeManager.checkAndShow(this) }
        TvAppUpdateManager.check(this)
    }

    private fun sectionFromExtras(): Premium4HeaderBinder.Section =
        when (intent.getStringExtra("start_section")) {
            "channels" -> Premium4HeaderBinder.Section.CHANNELS
            "movies" -> Premium4HeaderBinder.Section.MOVIES
            "series" -> Premium4HeaderBinder.Section.SERIES
            "kids" -> Premium4HeaderBinder.Section.KIDS
            "anime" -> Premium4HeaderBinder.Section.ANIME
            "novelas" -> Premium4HeaderBinder.Section.NOVELAS
            else -> Premium4HeaderBinder.Section.EXPLORE
        }
}
