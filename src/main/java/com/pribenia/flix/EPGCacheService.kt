package com.pribenia.flix

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.File

// SHELL: placeholder until the EPG cache area writes the service; EPGCacheRepo (LiveEpgManager's
// cache) reads and merges the file it keeps.
class EPGCacheService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun epgCacheFile(context: Context): File = File(context.applicationContext.filesDir, "epg_cache.json")
    }
}
