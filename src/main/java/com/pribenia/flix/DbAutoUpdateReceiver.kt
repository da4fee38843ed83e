package com.pribenia.flix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fired by the alarm DbAutoUpdateScheduler arms: starts the catalogue update when it is due and
 * arms the next alarm.
 */
class DbAutoUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        HomeAutoUpdateManager.checkAndStartIfNeeded(context)
    }
}
