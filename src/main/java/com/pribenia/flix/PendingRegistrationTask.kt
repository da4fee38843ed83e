/*
 * Sends one best-effort panel request on the calling thread. MacPanelSync.pendingRequest builds it
 * from the device snapshot, credential flag, reason and session state. VxEndpointRuntime is
 * initialized first, every failure is ignored and the response body is discarded. In all cases,
 * onDone and the shared callbackDone flag are handed to MacPanelSync.finishCallback.
 */
package com.pribenia.flix

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

internal class PendingRegistrationTask(
    private val snapshot: MacPanelSync.DeviceSnapshot,
    private val clearCredentials: Boolean,
    private val reason: String,
    private val panelSession: PanelSessionState.Snapshot,
    private val appCtx: Context,
    private val onDone: () -> Unit,
    private val callbackDone: AtomicBoolean
) : () -> Unit {
    override fun invoke() {
        try {
            try {
                VxEndpointRuntime.init(appCtx)
            } catch (_: Throwable) {
            }

            val req = MacPanelSync.pendingRequest(snapshot, clearCredentials, reason, panelSession)
            // A null request means nothing is sent, but the finally block still runs the callback.
            if (req != null) {
                MacPanelSync.panelHttp(appCtx).newCall(req).execute().use { resp ->
                    resp.body?.string()
                }
            }
        } catch (_: Throwable) {
            // falhas são ignoradas; o callback é chamado de qualquer forma
        } finally {
            MacPanelSync.finishCallback(onDone, callbackDone)
        }
    }
}
