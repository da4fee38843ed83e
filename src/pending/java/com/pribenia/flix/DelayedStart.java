/*
 * Runnable that runs OtaUpdateHelper.check on the activity it holds, for posting after a delay.
 */
package com.pribenia.flix;

import android.app.Activity;

final class DelayedStart implements Runnable {
    final Activity activity;

    DelayedStart(Activity activity) {
        this.activity = activity;
    }

    @Override public void run() { OtaUpdateHelper.check(activity); }
}
