/*
 * Classifies the device as low spec or not and returns one of two fixed TvPerformanceProfile
 * presets. The classification uses the ActivityManager memory class and low-RAM flag, plus
 * lowercase Build manufacturer, model and device strings. If the ActivityManager can't be
 * obtained, the memory class defaults to 128 MB, which by itself makes the device low spec.
 */
package com.pribenia.flix

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object TvPerformanceProfiles {
    fun detect(context: Context): TvPerformanceProfile {
        val appContext = context.applicationContext
        // The runCatching and safe cast turn a failed lookup or a wrong type into null instead of
        // an exception.
        val am = runCatching { appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager }.getOrNull()
        val memoryClass = am?.memoryClass ?: 128
        val manufacturer = Build.MANUFACTURER?.lowercase().orEmpty()
        val model = Build.MODEL?.lowercase().orEmpty()
        val device = Build.DEVICE?.lowercase().orEmpty()
        val isFireTv = manufacturer.contains("amazon") || model.contains("fire tv") || device.contains("aft")
        // A throw while reading the flag counts as low RAM. A null ActivityManager gives false
        // here, but its 128 MB default still trips the next check.
        val lowRamDevice = runCatching { am?.isLowRamDevice == true }.getOrDefault(true)
        // Example: memory class 256 on a non-Amazon device gives the full preset, while 192 gives
        // the low-spec one. Fire TV is always low spec.
        val lowSpec = lowRamDevice || memoryClass <= 192 || isFireTv

        // The low-spec preset trades quality for memory: 176x264 posters instead of 260x390, 3
        // preloads instead of 6, smaller page and search sizes, and a 260 ms debounce instead of
        // 170 ms.
        return if (lowSpec) {
            TvPerformanceProfile(
                lowSpec = true,
                fireTv = isFireTv,
                memoryClassMb = memoryClass,
                posterWidthPx = 176,
                posterHeightPx = 264,
                posterPreloadCount = 3,
                catalogWarmPageSize = 24,
                searchLimitPerType = 28,
                searchDebounceMs = 260L,
            )
        } else {
            TvPerformanceProfile(
                lowSpec = false,
                fireTv = isFireTv,
                memoryClassMb = memoryClass,
                posterWidthPx = 260,
                posterHeightPx = 390,
                posterPreloadCount = 6,
                catalogWarmPageSize = 32,
                searchLimitPerType = 40,
                searchDebounceMs = 170L,
            )
        }
    }
}
