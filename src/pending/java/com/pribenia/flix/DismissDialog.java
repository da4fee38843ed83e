/*
 * Button handler that closes a dialog, clears OtaUpdateHelper.permissionPrompted and, 300 ms later
 * on the main handler, posts a new PermissionShow for the same activity.
 */
package com.pribenia.flix;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

final class DismissDialog implements View.OnClickListener {
    final Dialog dialog;
    final Activity activity;

    DismissDialog(Dialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        dialog.dismiss();
        // The flag is cleared before the post so the next PermissionShow does not start with a
        // stale prompted state.
        OtaUpdateHelper.permissionPrompted = false;
        try {
            AppGlobals.mainHandler.postDelayed(new PermissionShow(activity), 300L);
        } catch (Exception ignored) { }
    }
}
