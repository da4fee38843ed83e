/*
 * Tracks the panel login session in private SharedPreferences: a token, an epoch counter bumped on
 * every login and logout, and the login time. Callers take a Snapshot before async work and later
 * call isCurrent, which treats the work as stale once the epoch or token has changed. A
 * process-wide AtomicBoolean stops logout from running twice: beginLogout claims it, and only
 * markAuthenticated or resetLogoutGuard release it.
 */
package com.pribenia.flix

import android.content.Context
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object PanelSessionState {
    private const val PREFS = "panel_session_state"
    private const val KEY_EPOCH = "session_epoch"
    private const val KEY_AUTH_AT = "authenticated_at"
    private const val KEY_TOKEN = "session_token"

    private val logoutInProgress = AtomicBoolean(false)

    data class Snapshot(
        val token: String,
        val epoch: Long,
        val credentialsSignature: String
    )

    fun markAuthenticated(context: Context, token: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank token keeps the stored one, so such a login still bumps the epoch without
        // clearing the token.
        val safeToken = token.trim().ifBlank { prefs.getString(KEY_TOKEN, "").orEmpty().trim() }
        prefs.edit()
            .putString(KEY_TOKEN, safeToken)
            .putLong(KEY_EPOCH, prefs.getLong(KEY_EPOCH, 0L) + 1L)
            .putLong(KEY_AUTH_AT, System.currentTimeMillis())
            .apply()
        logoutInProgress.set(false)
    }

    fun updateToken(context: Context, token: String) {
        val safeToken = token.trim()
        if (safeToken.isBlank()) return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, safeToken)
            .apply()
    }

    fun snapshot(context: Context): Snapshot {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Snapshot(
            token = prefs.getString(KEY_TOKEN, "").orEmpty().trim(),
            epoch = prefs.getLong(KEY_EPOCH, 0L),
            credentialsSignature = runCatching { MultiServerManager.credentialsSignature(app) }.getOrDefault("")
        )
    }

    fun isCurrent(context: Context, expected: Snapshot): Boolean {
        val now = snapshot(context)
        // credentialsSignature is captured in the snapshot but not compared here.
        return now.epoch == expected.epoch && now.token == expected.token
    }

    fun isInLoginGrace(context: Context, durationMs: Long = 25_000L): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val authenticatedAt = prefs.getLong(KEY_AUTH_AT, 0L)
        // With the 25 000 ms default, a login 10 000 ms ago is still in grace; after markLoggedOut
        // the stored time is 0, so this returns false.
        return authenticatedAt > 0L && System.currentTimeMillis() - authenticatedAt < durationMs
    }

    fun beginLogout(): Boolean = logoutInProgress.compareAndSet(false, true)

    /**
     * Leaves logoutInProgress set, so a later beginLogout returns false until markAuthenticated or
     * resetLogoutGuard runs.
     */
    fun markLoggedOut(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .putLong(KEY_EPOCH, context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_EPOCH, 0L) + 1L)
            .putLong(KEY_AUTH_AT, 0L)
            .apply()
    }

    fun resetLogoutGuard() {
        logoutInProgress.set(false)
    }

    fun newLogoutEventId(): String = UUID.randomUUID().toString()
}
