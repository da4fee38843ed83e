/*
 * Click handler that closes its dialog and passes the download address to whichever app handles
 * ACTION_VIEW for it, in a new task, showing a long toast with the exception message if that
 * launch throws.
 */
package com.pribenia.flix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

final class ApkUrlClick implements View.OnClickListener {
    final Dialog dialog;
    final Activity activity;
    final String apkUrl;

    ApkUrlClick(Dialog dialog, Activity activity, String apkUrl) {
        this.dialog = dialog;
        this.activity = activity;
        this.apkUrl = apkUrl;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the blank check, so a blank address still dismisses it and then
        // does nothing else.
        dialog.dismiss();
        if (kotlin.text.StringsKt.isBlank(apkUrl)) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Exception ex) {
            Toast.makeText(activity, "Não foi possível abrir o download: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
