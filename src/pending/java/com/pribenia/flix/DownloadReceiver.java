/*
 * Broadcast receiver for DownloadManager broadcasts that acts only on the one carrying its own
 * download id: it unregisters itself, clears OtaUpdateHelper.downloadReceiver, removes the
 * progress popup and, if the activity is still live, opens the install dialog for the file.
 */
package com.pribenia.flix;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

final class DownloadReceiver extends BroadcastReceiver {
    final long downloadId;
    final Activity activity;
    final File apkFile;

    DownloadReceiver(long downloadId, Activity activity, File apkFile) {
        this.downloadId = downloadId;
        this.activity = activity;
        this.apkFile = apkFile;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // -1 is returned when the extra is absent, so such broadcasts are ignored unless the
        // stored id is also -1.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id != downloadId) return;
        try {
            // Unregistering comes before the activity check so the receiver is detached even when
            // no dialog follows.
            activity.unregisterReceiver(this);
        } catch (Exception ignored) { }
        OtaUpdateHelper.downloadReceiver = null;
        OtaUpdateHelper.hideDownloadProgress();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        OtaUpdateHelper.showInstallDialog(activity, apkFile);
    }
}
