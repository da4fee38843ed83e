package com.pribenia.flix

import android.content.Intent
import android.os.Bundle
import android.widget.Button

/**
 * The settings entry of the channel screens (HeaderNav's config button): their header over the
 * settings modal, which opens at once and again from the screen's button.
 */
class ConfigActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        HeaderNav.setup(this, "config")
        val open = findViewById<Button>(R.id.btnConfigOpenModal)
        open.setOnClickListener { GoogleTvConfigModal.show(this) }
        AppAccentManager.applyToActivity(this)
        GoogleTvConfigModal.show(this) { open.requestFocus() }
    }

    override fun onResume() {
        super.onResume()
        RemoteMessageManager.checkAndShow(this)
    }

    // The DNS VPN consent asked from the modal (OpenDnsVpnAction) comes back here.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HomeVpnUiDelegate(this).handleActivityResult(requestCode, resultCode)
    }
}
