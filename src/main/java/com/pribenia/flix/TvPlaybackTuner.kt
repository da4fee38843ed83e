/*
 * Builds Media3 playback components sized to the device. These are a DefaultLoadControl whose
 * buffer times and byte target depend on the content kind and a low-RAM check,
 * DefaultTrackSelectors with Portuguese caption preference and video caps, an in-place Full HD
 * re-cap for an existing selector, and a renderers factory. Nothing is cached, so every builder
 * call queries the system again.
 */
package com.pribenia.flix

import android.app.ActivityManager
import android.content.Context
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * Buffer e tracks.
 */
object TvPlaybackTuner {
    /**
     * This check is stricter than TvPerformanceProfiles' lowSpec: it uses a threshold of 256
     * instead of 192, so a device with memory class 224 is low RAM here but not lowSpec there. It
     * reuses the profile only for Fire TV detection. Any exception yields true, which selects the
     * smaller settings.
     */
    private fun isLowRamDevice(context: Context): Boolean =
        runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val profile = TvPerformanceProfiles.detect(context)
            am.isLowRamDevice || am.memoryClass <= 256 || profile.fireTv
        }.getOrDefault(true)

    /**
     * Ajusta dinamicamente baseado na capacidade do dispositivo para evitar OOM.
     */
    fun buildLoadControl(
        context: Context,
        forLive: Boolean = false,
        forWarm: Boolean = false,
        forVod4k: Boolean = false,
    ): DefaultLoadControl {
        val lowRam = isLowRamDevice(context)
        // Each array holds the min buffer, max buffer, buffer for playback and buffer after
        // rebuffer, in ms, in setBufferDurationsMs order. forWarm wins over every other flag, then
        // 4K, then live, so forLive together with forVod4k gets the 4K durations.
        val durations = if (forWarm) {
            intArrayOf(800, 3000, 500, 800)
        } else if (forVod4k && lowRam) {
            // 4K em aparelho modesto: buffer menor
            intArrayOf(8_000, 32_000, 2_500, 5_000)
        } else if (forVod4k) {
            intArrayOf(12_000, 48_000, 3_000, 6_000)
        } else if (forLive && lowRam) {
            intArrayOf(3000, 10_000, 1500, 3000)
        } else if (forLive) {
            intArrayOf(4000, 15_000, 2000, 4000)
        } else if (lowRam) {
            intArrayOf(4_000, 16_000, 1_500, 3_500)
        } else {
            intArrayOf(6_000, 24_000, 2_000, 4_500)
        }
        // C.LENGTH_UNSET leaves the target to DefaultLoadControl's own default. Here live is
        // checked before 4K, so forLive plus forVod4k on a low-RAM device pairs the 4K durations
        // with the 18 MB target.
        val targetBytes = when {
            !lowRam -> C.LENGTH_UNSET
            forWarm -> 6 * 1024 * 1024   // 6MB para warm
            forLive -> 18 * 1024 * 1024  // 18MB para Live TV
            forVod4k -> 32 * 1024 * 1024 // 32MB para 4K
            else -> 24 * 1024 * 1024     // 24MB para VOD HD
        }
        // With time prioritised, the duration thresholds take precedence over the byte target when
        // the two conflict.
        val b = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                durations[0],
                durations[1],
                durations[2],
                durations[3],
            )
            .setTargetBufferBytes(targetBytes)
            .setPrioritizeTimeOverSizeThresholds(true)
        return b.build()
    }

    /**
     * Captions are disabled entirely unless subtitlesEnabled is set. Low-RAM devices are capped at
     * 12 Mbps and 1920x1080, while others have no bitrate or size cap.
     */
    fun buildTrackSelector(context: Context, subtitlesEnabled: Boolean = false): DefaultTrackSelector {
        val sel = DefaultTrackSelector(context)
        val lowRam = isLowRamDevice(context)
        sel.setParameters(
            sel.buildUponParameters()
                .setPreferredTextLanguage("pt")
                .setSelectUndeterminedTextLanguage(false)
                .setIgnoredTextSelectionFlags(0)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setExceedRendererCapabilitiesIfNecessary(false)
                .setExceedVideoConstraintsIfNecessary(false)
                .setForceHighestSupportedBitrate(false)
                .setTunnelingEnabled(false)
                .setViewportSizeToPhysicalDisplaySize(context, true)
                .setMaxVideoBitrate(if (lowRam) 12_000_000 else Int.MAX_VALUE)
                .setMaxVideoSize(
                    if (lowRam) 1920 else Int.MAX_VALUE,
                    if (lowRam) 1080 else Int.MAX_VALUE,
                )
                .build(),
        )
        return sel
    }

    /**
     * Seletor dedicado a VOD 4K (sem cap 1080p para aparelhos capazes).
     */
    fun buildVod4kTrackSelector(
        context: Context,
        subtitlesEnabled: Boolean = false,
        forceFullHdFallback: Boolean = false,
    ): DefaultTrackSelector {
        val sel = DefaultTrackSelector(context)
        // Unlike buildTrackSelector, this ignores the low-RAM check. The fallback gives 1920x1080
        // at 25 Mbps, otherwise 3840x2160 with no bitrate cap.
        val maxW = if (forceFullHdFallback) 1920 else 3840
        val maxH = if (forceFullHdFallback) 1080 else 2160
        val maxBr = if (forceFullHdFallback) 25_000_000 else Int.MAX_VALUE
        sel.setParameters(
            sel.buildUponParameters()
                .setPreferredTextLanguage("pt")
                .setSelectUndeterminedTextLanguage(false)
                .setIgnoredTextSelectionFlags(0)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setExceedRendererCapabilitiesIfNecessary(false)
                .setExceedVideoConstraintsIfNecessary(false)
                .setForceHighestSupportedBitrate(false)
                .setTunnelingEnabled(false)
                .setViewportSizeToPhysicalDisplaySize(context, true)
                .setMaxVideoBitrate(maxBr)
                .setMaxVideoSize(maxW, maxH)
                .build(),
        )
        return sel
    }

    /**
     * Fallback para Full HD em VOD.
     */
    fun applyVodFullHdFallback(
        selector: DefaultTrackSelector?,
        subtitlesEnabled: Boolean = false,
    ) {
        if (selector == null) return
        // The parameters are rebuilt from the selector's current ones, so settings not named here,
        // such as the viewport, carry over. Exceptions are caught and not propagated.
        try {
            selector.setParameters(
                selector.buildUponParameters()
                    .setPreferredTextLanguage("pt")
                    .setSelectUndeterminedTextLanguage(false)
                    .setIgnoredTextSelectionFlags(0)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
                    .setForceHighestSupportedBitrate(false)
                    .setTunnelingEnabled(false)
                    .setMaxVideoBitrate(25_000_000)
                    .setMaxVideoSize(1920, 1080)
                    .build(),
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Decoder fallback lets playback try another decoder if the first fails to initialise.
     * Extension renderers are off, so only the built-in renderers are used.
     */
    fun buildRenderersFactory(context: Context): DefaultRenderersFactory =
        DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
}
