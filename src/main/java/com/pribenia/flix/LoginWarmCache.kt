package com.pribenia.flix

import android.content.Context

import java.util.concurrent.Executors

object LoginWarmCache {
    private val exec = Executors.newSingleThreadExecutor()

    fun restoreQuick(context: Context) {
        HomeStartupCoordinator.prepareHomeCaches(context, lowRamMode = TvPerformanceProfiles.detect(context).lowSpec)
    }

    fun preloadLoginVisuals(context: Context) {
        exec.execute {
            try {
                HomeStartupCoordinator.primeStartupVisuals(context, includeQr = true)
            } catch (_: Exception) {
            }
        }
    }

    fun warmAfterAuth(context: Context) {
        exec.execute {
            HomeStartupCoordinator.prepareHomeCaches(context, lowRamMode = TvPerformanceProfiles.detect(context).lowSpec)
            try {
                HomeStartupCoordinator.primeStartupVisuals(context, includeQr = false)
            } catch (_: Exception) {
            }
        }
    }
}
