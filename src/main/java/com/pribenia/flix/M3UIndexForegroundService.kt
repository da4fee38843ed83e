/*
 * Keeps one ongoing, low-importance notification whose progress bar follows download_percent in
 * the iptv prefs. A prefs listener is registered on the first start, reposts the notification on
 * each change, and is removed on destroy.
 */
package com.pribenia.flix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground companion of the catalogue sync: keeps the app in the foreground while
 * M3UCacheService downloads and indexes the list, showing its percent from the "iptv" prefs.
 * M3UCacheService starts it with each sync and stops it when the sync ends.
 */
class M3UIndexForegroundService : Service() {

    private var prefs: SharedPreferences? = null

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
        if (key == "download_percent") {
            // Reposting with the same id replaces the notification rather than adding a new one.
            runCatching { getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, build(sp)) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sp = getSharedPreferences("iptv", MODE_PRIVATE)
        // Notification channels exist only from Android O. Creating an existing channel again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Atualização da lista", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Called on every start, as required after startForegroundService.
        startForeground(NOTIFICATION_ID, build(sp))
        // Later starts reuse the listener already registered instead of adding a second one.
        if (prefs == null) {
            prefs = sp
            sp.registerOnSharedPreferenceChangeListener(listener)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        prefs?.unregisterOnSharedPreferenceChangeListener(listener)
        prefs = null
        super.onDestroy()
    }

    private fun build(sp: SharedPreferences): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Atualizando lista...")
            .setProgress(100, sp.getInt("download_percent", 0).coerceIn(0, 100), false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    private companion object {
        const val CHANNEL_ID = "m3u_sync"
        const val NOTIFICATION_ID = 24032
    }
}
