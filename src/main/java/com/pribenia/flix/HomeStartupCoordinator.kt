/*
 * Runs home-screen startup work on one low-priority daemon thread, so callers return at once.
 * prepareHomeCaches restores the disk cache into memory and then drops expired entries from both
 * caches; primeStartupVisuals preloads startup images. Each job has an AtomicBoolean, so a request
 * made while one is queued or running is dropped. Both jobs share the thread and run in the order
 * they were submitted.
 */
package com.pribenia.flix

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object HomeStartupCoordinator {

    private val preparing = AtomicBoolean(false)
    private val priming = AtomicBoolean(false)

    private val bootExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "home-startup-lite").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    fun prepareHomeCaches(context: Context, lowRamMode: Boolean) {
        val appContext = context.applicationContext

        // This runs on the caller's thread before the duplicate check, so it happens even when a
        // prepare is already pending.
        if (lowRamMode) {
            try { HomeMemoryCache.trimForLowRam() } catch (e: Exception) {}
        }

        if (!preparing.compareAndSet(false, true)) return

        bootExecutor.execute {
            try { HomeDiskCache.restoreToMemory(appContext) } catch (e: Exception) {}
            // Runs after the restore so that entries read back from disk also go through the
            // expiry pass.
            try { HomeMemoryCache.clearExpired() } catch (e: Exception) {}
            try { HomeWarmCache.clearExpired() } catch (e: Exception) {}

            if (lowRamMode) {
                // Trimmed again because the restore may have refilled lists beyond the low-RAM
                // caps.
                try { HomeMemoryCache.trimForLowRam() } catch (e: Exception) {}
            }

            preparing.set(false)
        }
    }

    fun primeStartupVisuals(context: Context, includeQr: Boolean = false) {
        val appContext = context.applicationContext
        if (!priming.compareAndSet(false, true)) return

        bootExecutor.execute {
            try { StartupImageCache.preload(appContext, includeQr) } catch (e: Exception) {}
            priming.set(false)
        }
    }
}
