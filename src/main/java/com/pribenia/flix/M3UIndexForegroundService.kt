package com.pribenia.flix

import android.app.Service
import android.content.Intent
import android.os.IBinder

// SHELL: placeholder until the catalogue sync area writes the service (MultiServerManager stops it).
class M3UIndexForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
