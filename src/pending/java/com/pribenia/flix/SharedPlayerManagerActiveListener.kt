/*
 * Player listener that mirrors media3 playback state into SharedPlayerManager. It toggles the
 * loading overlay, sends heartbeats, refreshes the EPG for the current channel name, and schedules
 * nudges and failsafes. All the state it reads and writes lives in SharedPlayerManager. The
 * delayed retry in onPlayerError compares playGeneration so that it skips a playback that has
 * since been replaced.
 */
package com.pribenia.flix

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.pribenia.flix.SharedPlayerManager.activePlaybackUrl
import com.pribenia.flix.SharedPlayerManager.activePlaybackUsesP2P
import com.pribenia.flix.SharedPlayerManager.activePlayer
import com.pribenia.flix.SharedPlayerManager.appContextSafe
import com.pribenia.flix.SharedPlayerManager.attachedView
import com.pribenia.flix.SharedPlayerManager.buildMediaItem
import com.pribenia.flix.SharedPlayerManager.currentName
import com.pribenia.flix.SharedPlayerManager.currentUrl
import com.pribenia.flix.SharedPlayerManager.ensureVideoSurface
import com.pribenia.flix.SharedPlayerManager.fallbackFromP2PToDirect
import com.pribenia.flix.SharedPlayerManager.hideLoading
import com.pribenia.flix.SharedPlayerManager.lastPlaybackErrorAt
import com.pribenia.flix.SharedPlayerManager.mainHandler
import com.pribenia.flix.SharedPlayerManager.playGeneration
import com.pribenia.flix.SharedPlayerManager.prepareWarmForNeighbors
import com.pribenia.flix.SharedPlayerManager.refreshEpgNowAsync
import com.pribenia.flix.SharedPlayerManager.renderedFirstFrameGeneration
import com.pribenia.flix.SharedPlayerManager.scheduleLoadingFailsafe
import com.pribenia.flix.SharedPlayerManager.schedulePlaybackNudge
import com.pribenia.flix.SharedPlayerManager.sendHeartbeat
import com.pribenia.flix.SharedPlayerManager.sendHeartbeatStopped
import com.pribenia.flix.SharedPlayerManager.showLoading
import com.pribenia.flix.SharedPlayerManager.startHeartbeatLoop
import com.pribenia.flix.SharedPlayerManager.surfaceGuardAttemptGeneration

class SharedPlayerManagerActiveListener internal constructor() : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> {
                showLoading("buffering")
                schedulePlaybackNudge(playGeneration.get())
            }
            Player.STATE_READY -> {
                hideLoading()
                attachedView?.let { playerView ->
                    ensureVideoSurface(playerView.context, playerView, force = false)
                }
                // On READY, warms neighbouring channels and refreshes the EPG; a blank currentName
                // skips the EPG fetch here and in the other callbacks.
                prepareWarmForNeighbors(appContextSafe)
                if (currentName.isNotBlank()) refreshEpgNowAsync(currentName)
                // A failure in hideController is ignored, so the heartbeat below is still sent.
                try { attachedView?.hideController() } catch (_: Exception) {}
                sendHeartbeat()
            }
            Player.STATE_ENDED -> {
                hideLoading()
                sendHeartbeatStopped()
            }
            Player.STATE_IDLE -> {
                // IDLE leaves the loading overlay as it is and only schedules the failsafe for the
                // current generation.
                scheduleLoadingFailsafe(playGeneration.get())
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            hideLoading()
            startHeartbeatLoop()
            if (currentName.isNotBlank()) refreshEpgNowAsync(currentName)
            sendHeartbeat()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Only pausing is reported here; resumed playback sends its heartbeat from
        // onIsPlayingChanged.
        if (!playWhenReady) {
            sendHeartbeatStopped()
        }
    }

    override fun onRenderedFirstFrame() {
        // Records which playback generation produced a frame and resets the surface-guard marker
        // to -1.
        renderedFirstFrameGeneration = playGeneration.get()
        surfaceGuardAttemptGeneration = -1
        hideLoading()
        try { attachedView?.hideController() } catch (_: Exception) {}
        if (currentName.isNotBlank()) refreshEpgNowAsync(currentName)
        // Vídeo renderizado = estamos realmente assistindo
        sendHeartbeat()
    }

    override fun onPlayerError(error: PlaybackException) {
        val now = SystemClock.elapsedRealtime()
        val gen = playGeneration.get()

        showLoading("reconnect")

        // ===== fallback P2P -> DIRECT =====
        val p = activePlayer
        // When fallbackFromP2PToDirect returns true, it has taken over recovery: the error time is
        // still stored for the next backoff, and the generic retry below is skipped.
        if (p != null && fallbackFromP2PToDirect(p, gen)) {
            // mantém o backoff padrão
            lastPlaybackErrorAt = now

            // nudge / failsafe
            schedulePlaybackNudge(gen)
            scheduleLoadingFailsafe(gen)
            return
        }

        // ===== backoff de reconexão =====
        val timeSinceLastError = now - lastPlaybackErrorAt
        // Errors that come in quick succession wait longer. An error 500 ms after the previous one
        // retries after 2500 ms, one 2000 ms after retries after 1500 ms, and anything 3000 ms or
        // more apart retries after 800 ms.
        val retryDelay = when {
            timeSinceLastError < 800 -> 2500L
            timeSinceLastError < 3000 -> 1500L
            else -> 800L
        }

        lastPlaybackErrorAt = now

        mainHandler.postDelayed({
            // Drops the retry if a newer playback started during the delay.
            if (gen != playGeneration.get()) return@postDelayed

            try {
                val p = activePlayer
                if (p != null) {
                    val url = currentUrl
                    // A blank currentUrl leaves nothing to reload, and the loading overlay stays
                    // shown.
                    if (url.isBlank()) return@postDelayed
                    val already = runCatching {
                        p.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
                    }.getOrDefault("")
                    // Replaces the media item only when none is set or it points to a different
                    // URL, and in that case records playback as direct rather than P2P.
                    if (p.currentMediaItem == null || already != url) {
                        p.stop()
                        p.clearMediaItems()
                        p.setMediaItem(buildMediaItem(url), true)

                        activePlaybackUrl = url
                        activePlaybackUsesP2P = false
                    }
                    // prepare runs in both branches to restart the player after the error.
                    p.prepare()
                    p.playWhenReady = true
                    p.play()
                }

                if (currentName.isNotBlank()) refreshEpgNowAsync(currentName)
                sendHeartbeat()
            } catch (_: Exception) {
                // Any exception during the retry only hides the loading overlay; no further retry
                // is scheduled from here.
                hideLoading()
            }
        }, retryDelay)
    }
}
