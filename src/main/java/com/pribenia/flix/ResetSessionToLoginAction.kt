/*
 * Tears down the session: releases the shared player, wipes the iptv preferences, then opens
 * LoginActivity; failures in the first two steps are swallowed.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent

internal class ResetSessionToLoginAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        try {
            SharedPlayerManager.release()
        } catch (e: Exception) {
        }
        try {
            activity.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit().clear().apply()
        } catch (e: Exception) {
        }
        val intent = Intent(activity, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so Back cannot
        // return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}
