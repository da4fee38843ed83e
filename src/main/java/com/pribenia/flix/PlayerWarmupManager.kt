/*
 * Thin facade that passes warm-up requests, player lookups by URL, warm-URL checks and release
 * straight to PreloadedPlayerStore, which holds the warmed player.
 */
package com.pribenia.flix

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

object PlayerWarmupManager {
    fun preload(
        context: Context,
        url: String,
        startPositionMs: Long = 0L,
        subtitlesEnabled: Boolean = false
    ) {
        PreloadedPlayerStore.preload(context, url, startPositionMs, false)
    }

    fun takePlayerIfMatches(url: String): ExoPlayer? =
        PreloadedPlayerStore.takePlayerIfMatches(url)

    fun hasWarmUrl(url: String): Boolean =
        PreloadedPlayerStore.hasWarmUrl(url)

    fun release() {
        PreloadedPlayerStore.release()
    }
}
