package com.pribenia.flix

import android.app.Activity
import android.content.Intent

/**
 * The actions of the access notices: the expired-account notice (shown on the blocked screen) and
 * its "change login" button, which leaves it for the login screen.
 */
object AccessNoticeHelper {

    @JvmStatic
    fun handleAction(activity: Activity, action: String) {
        if (action != "change_login") return
        activity.startActivity(
            Intent(activity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("force_clean_login", true)
        )
        activity.finish()
    }

    @JvmStatic
    fun showExpiredNotice(activity: Activity, message: String, title: String, reason: String, showQr: Boolean, qrUrl: String) {
        activity.startActivity(
            Intent(activity, DeviceBlockedActivity::class.java)
                .putExtra("block_reason", reason)
                .putExtra("block_title", title)
                .putExtra("block_message", message)
                .putExtra("block_show_qrcode", showQr)
                .putExtra("block_qrcode_url", qrUrl)
                .putExtra("block_updated_at", System.currentTimeMillis())
        )
    }
}
