/*
 * Checks on the calling thread whether a usable local session exists and what the panel reports
 * for it, then posts a Boolean to the main looper. Without a local session it forces logout and
 * reports true. Otherwise it uses the stored user's mac, or the device's normalized MAC when that
 * is blank, for MacPanelSync.lookupSync. A null lookup or any exception reports false; otherwise
 * the enforcePanelState result is passed on.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Handler
import android.os.Looper

internal class VerifyCurrentSessionTask(
    private val appCtx: Context,
    private val onComplete: ((Boolean) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        fun post(res: Boolean) {
            // With no onComplete nothing is posted, and any error while posting is swallowed.
            val cb = onComplete ?: return
            try {
                Handler(Looper.getMainLooper()).post { cb(res) }
            } catch (_: Throwable) {}
        }

        try {
            val hasLocal = try { SessionPersistenceGuard.hasUsableSession(appCtx) } catch (_: Throwable) { false }
            if (!hasLocal) {
                MacPanelSync.forcarLogout(appCtx, "Acesso não configurado. Faça login novamente.")
                post(true)
                return
            }

            val user = try { UserDB.getInstance(appCtx).get() } catch (_: Throwable) { null }
            val macLocal = user?.get("mac").orEmpty().trim()
            val macEffective = if (macLocal.isNotBlank()) macLocal else try { DeviceIdentity.normalizedMac(appCtx).trim() } catch (_: Throwable) { "" }

            val result = MacPanelSync.lookupSync(appCtx, macEffective) ?: run {
                post(false)
                return
            }
            val enforced = MacPanelSync.enforcePanelState(appCtx, result)
            post(enforced)
        } catch (_: Throwable) {
            post(false)
        }
    }
}
