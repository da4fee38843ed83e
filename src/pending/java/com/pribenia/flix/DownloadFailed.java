/*
 * Runnable that removes the download progress popup and, when it holds an activity, shows the
 * failure message in a long toast.
 */
package com.pribenia.flix;

import android.app.Activity;
import android.widget.Toast;

final class DownloadFailed implements Runnable {
    final Activity activity;
    final String message;

    DownloadFailed(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // Hiding uses only static helper state, so it runs even when no activity is held.
        OtaUpdateHelper.hideDownloadProgress();
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
