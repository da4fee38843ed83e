package com.pribenia.flix

import android.app.Activity
import android.app.Dialog

internal class LogoutAction(
    private val dialog: Dialog,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        // The dialog closes first; ResetSessionToLoginAction, which resets the session, is
        // passed as the callback.
        MacPanelSync.clearPanelCredentialsOnLogout(
            activity,
            ResetSessionToLoginAction(activity)
        )
    }
}
