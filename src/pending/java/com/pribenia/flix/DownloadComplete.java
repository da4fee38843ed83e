/*
 * Main-thread step run after a download finishes: unless the activity is null, finishing or
 * destroyed, it replaces the progress popup with the install dialog for the downloaded file.
 */
package com.pribenia.flix;

import android.app.Activity;

import java.io.File;

final class DownloadComplete implements Runnable {
    final Activity activity;
    final File apkFile;

    DownloadComplete(Activity activity, File apkFile) {
        this.activity = activity;
        this.apkFile = apkFile;
    }

    @Override
    public void run() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        OtaUpdateHelper.hideDownloadProgress();
        OtaUpdateHelper.showInstallDialog(activity, apkFile);
    }
}
