/*
 * Listens for a DownloadManager completion broadcast for one download id, then unregisters itself,
 * clears the activity's update receiver, hides the downloading overlay and asks the activity to
 * offer installing the file.
 */
package com.pribenia.flix

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

internal class ApkDownloadReceiver(
  private val downloadId: Long,
  private val activity: VxLauncherBridgeActivity,
  private val file: File,
) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Ignores broadcasts for other downloads; a broadcast without the extra reads as -1.
    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
    
    try {
      activity.unregisterReceiver(this)
    } catch (e: Exception) {
    }
    
    activity.updateReceiver = null
    activity.hideUpdateDownloadingOverlay()
    activity.mostrarModalInstalar(file)
  }
}
