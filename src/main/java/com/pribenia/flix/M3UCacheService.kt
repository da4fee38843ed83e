package com.pribenia.flix

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SHELL: placeholder until the catalogue sync area writes the service (MultiServerManager, which
// XtreamPlaybackUrlResolver needs, starts and stops it).
class M3UCacheService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun requestStart(context: Context, force: Boolean = false, configure: (Intent) -> Unit = {}): Boolean =
            runCatching {
                val intent = Intent(context, M3UCacheService::class.java).putExtra("force", force)
                configure(intent)
                context.startService(intent) != null
            }.getOrDefault(false)
    }
}
