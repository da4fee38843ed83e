package com.pribenia.flix

import android.content.Context

import java.util.concurrent.Executors

object LoginWarmCache {
    private val exec = Executors.newSingleThreadExecutor()

    fun restoreQuick(context: Context) {
        HomeStartupCoordinator.prepareHomeCaches(context, includeFallbackBuild = true)
    }

    fun preloadLoginVisuals(context: Context) {
        exec.execute {
            try {
                HomeStartupCoordinator.primeStartupVisuals(context, force = true)
            } catch (_: Exception) {
            }
        }
    }

    fun warmAfterAuth(context: Context) {
        exec.execute {
            HomeStartupCoordinator.prepareHomeCaches(context, includeFallbackBuild = true)
            try {
                HomeStartupCoordinator.primeStartupVisuals(context, force = false)
            } catch (_: Exception) {
            }
        }
    }
}
