/*
 * Keeps at most one ExoPlayer prepared ahead of time for a single URL so a later screen can take
 * it over instead of starting from nothing. preload builds and prepares the player under the
 * object's lock, and a listener marks it ready or clears the URL on error. takePlayerIfMatches
 * hands the player to the caller and resets all state without releasing it, while release and any
 * URL change free it. The lock-free checks hasWarmUrl and isReady read the volatile fields
 * directly.
 */
package com.pribenia.flix

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.Locale

object PreloadedPlayerStore {

    /**
     * Volatile, so hasWarmUrl and isReady, which skip the lock, see the latest writes made inside
     * it.
     */
    @Volatile private var warmedPlayer: ExoPlayer? = null
    @Volatile private var warmedUrl: String = ""
    @Volatile private var warmedReady: Boolean = false
    @Volatile private var warmedPosition: Long = 0L
    @Volatile private var isPreparing: Boolean = false

    fun preload(context: Context, url: String, startPositionMs: Long = 0L, playWhenReady: Boolean = false) {
        if (url.isBlank()) return

        // Skip warm-up on low-spec devices, or when capability detection fails.
        val lowSpec = runCatching { TvPerformanceProfiles.detect(context).lowSpec }.getOrDefault(true)
        if (lowSpec) {
            release()
            return
        }

        synchronized(this) {
            // If already preparing for the same URL, do not interrupt.
            if (isPreparing && warmedUrl == url) return

            // If already warmed for the same URL, keep it.
            if (warmedPlayer != null && warmedUrl == url) return

            // URL changed or no warm player: release and create new.
            releaseLocked()

            isPreparing = true
            warmedUrl = url
            warmedReady = false
            warmedPosition = startPositionMs

            val appContext = context.applicationContext
            val loadControl = TvPlaybackTuner.buildLoadControl(
                appContext
            )
            val trackSelector = TvPlaybackTuner.buildVod4kTrackSelector(
                appContext
            )
            val renderersFactory = TvPlaybackTuner.buildRenderersFactory(appContext)

            val dataSourceFactory = PlaybackDataSourceFactory.create(appContext, 25_000, 60_000)
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

            val player = ExoPlayer.Builder(appContext)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()

            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Events from a player that was since replaced, released or taken are ignored,
                    // so they cannot change state describing another player.
                    if (warmedPlayer !== player) return
                    if (playbackState == Player.STATE_READY) {
                        warmedReady = true
                        isPreparing = false
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (warmedPlayer !== player) return
                    warmedReady = false
                    isPreparing = false
                    // A failed player no longer matches any URL, so the next preload replaces it.
                    warmedUrl = ""
                }
            })

            val mediaItemBuilder = MediaItem.Builder().setUri(Uri.parse(url))
            detectMime(url)?.let { mediaItemBuilder.setMimeType(it) }
            val mediaItem = mediaItemBuilder.build()

            try {
                // The second argument resets the position, so the seek below alone sets where
                // playback starts.
                player.setMediaItem(mediaItem, true)
                if (startPositionMs > 0) {
                    player.seekTo(startPositionMs)
                }
                player.playWhenReady = playWhenReady
                player.prepare()
                // Assigned only after prepare succeeds, so a failure leaves no half-built player
                // in the field.
                warmedPlayer = player
            } catch (_: Exception) {
                try {
                    // warmedPlayer is not set yet at this point, so releaseLocked would not free
                    // this player; it is released here directly.
                    player.release()
                } catch (_: Exception) {
                }
                releaseLocked()
            }
        }
    }

    fun hasWarmUrl(url: String): Boolean = warmedUrl.isNotBlank() && warmedUrl == url

    fun isReady(url: String): Boolean = warmedUrl == url && warmedReady && warmedPlayer != null

    /**
     * Ownership moves to the caller, who must release the returned player, because the store
     * forgets it without releasing it.
     */
    fun takePlayerIfMatches(url: String): ExoPlayer? {
        synchronized(this) {
            if (warmedUrl != url) return null
            val p = warmedPlayer ?: return null
            warmedPlayer = null
            warmedReady = false
            isPreparing = false
            warmedUrl = ""
            warmedPosition = 0L
            return p
        }
    }

    fun release() {
        synchronized(this) {
            releaseLocked()
        }
    }

    /**
     * Callers must hold the lock; release and preload are its only callers and both do.
     */
    private fun releaseLocked() {
        try {
            warmedPlayer?.release()
        } catch (_: Exception) {
        }
        warmedPlayer = null
        warmedUrl = ""
        warmedReady = false
        warmedPosition = 0L
        isPreparing = false
    }

    private fun detectMime(url: String): String? {
        val u = url.lowercase(Locale.ROOT)
        return when {
            u.contains(".m3u8") -> "application/x-mpegURL"
            u.contains(".mpd") -> "application/dash+xml"
            u.contains(".ism") || u.contains(".isml") -> "application/vnd.ms-sstr+xml"
            u.contains(".mp4") || u.contains(".m4v") -> "video/mp4"
            u.contains(".mkv") -> "video/x-matroska"
            u.contains(".webm") -> "video/webm"
            u.contains(".ts") -> "video/mp2t"
            u.contains(".mov") -> "video/quicktime"
            u.contains(".avi") -> "video/avi"
            u.contains(".flv") -> "video/x-flv"
            u.contains(".3gp") -> "video/3gpp"
            u.contains(".3g2") -> "video/3gpp2"
            u.contains(".wmv") -> "video/x-ms-wmv"
            else -> null
        }
    }
}
