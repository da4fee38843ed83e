/*
 * Update-button handler that closes the dialog, sets OtaUpdateHelper.updating, opens the progress
 * popup and starts a DownloadTask on a background thread named ota-download, which writes
 * update.apk under the app's external files directory.
 */
package com.pribenia.flix;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import java.io.File;

final class DownloadClick implements View.OnClickListener {
    final Dialog dialog;
    final Activity activity;
    final String apkUrl;

    DownloadClick(Dialog dialog, Activity activity, String apkUrl) {
        this.dialog = dialog;
        this.activity = activity;
        this.apkUrl = apkUrl;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // updating is set before anything can fail, so check stays idle from this click onward.
        OtaUpdateHelper.updating = true;
        try {
            File out = new File(activity.getExternalFilesDir(null), "update.apk");
            OtaUpdateHelper.showDownloadProgress(activity);
            new Thread(new DownloadTask(activity, apkUrl, out), "ota-download").start();
        } catch (Exception e) {
            OtaUpdateHelper.hideDownloadProgress();
            Toast.makeText(activity, "Falha ao iniciar download: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
