/*
 * Remembers in memory which remote image URLs failed to load, so callers can skip them for five
 * minutes. URLs are normalized first. Listeners from drawableListener record failures and
 * successes, and sanitize and shouldSkip consult the map before a load. TMDB image URLs are exempt
 * from backoff.
 */
package com.pribenia.flix

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.util.concurrent.ConcurrentHashMap

object RemoteImageFailureGuard {
    private const val FAILURE_BACKOFF_MS = 5 * 60_000L
    /**
     * Maps a normalized URL to the time of its latest failure; the concurrent map allows updates
     * from more than one thread.
     */
    private val failureMap = ConcurrentHashMap<String, Long>()

    fun normalize(url: String?): String {
        val value = url?.trim().orEmpty()
        if (value.isBlank()) return ""
        return when {
            // The sentinel "__NO_POSTER__", in any letter case, counts as no URL.
            value.equals("__NO_POSTER__", ignoreCase = true) -> ""
            else -> value
        }
    }

    fun sanitize(url: String?): String {
        val value = normalize(url)
        if (value.isBlank()) return ""
        // Returns the usable URL, or "" when there is none or it is in backoff.
        return if (shouldSkip(value)) "" else value
    }

    fun shouldSkip(url: String?): Boolean {
        val value = normalize(url)
        if (value.isBlank()) return true

        // TMDB image hosts are never put on backoff
        val lowered = value.lowercase()
        if (lowered.contains("image.tmdb.org") || lowered.contains("themoviedb.org/t/p")) {
            return false
        }

        val last = failureMap[value] ?: return false
        // Example: after a failure at time t the URL is skipped until t+299,999 ms; at t+300,000
        // the difference is no longer below FAILURE_BACKOFF_MS.
        return System.currentTimeMillis() - last < FAILURE_BACKOFF_MS
    }

    fun recordFailure(url: String?) {
        val value = normalize(url)
        if (value.isBlank()) return

        val lowered = value.lowercase()
        if (lowered.contains("image.tmdb.org") || lowered.contains("themoviedb.org/t/p")) {
            return
        }

        failureMap[value] = System.currentTimeMillis()
    }

    fun recordSuccess(url: String?) {
        val value = normalize(url)
        if (value.isBlank()) return
        // A success lifts any backoff at once.
        failureMap.remove(value)
    }

    fun drawableListener(
        url: String?,
        onFailure: (() -> Unit)? = null,
        onSuccess: (() -> Unit)? = null
    ): RequestListener<Drawable> {
        // The key is normalized once, when the listener is built.
        val key = normalize(url)
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                recordFailure(key)
                try {
                    onFailure?.invoke()
                } catch (_: Exception) {
                }
                // Returning false lets Glide handle the failure as usual, such as showing an error
                // drawable; exceptions from onFailure are swallowed so they cannot escape the
                // callback.
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                recordSuccess(key)
                try {
                    onSuccess?.invoke()
                } catch (_: Exception) {
                }
                // Returning false lets Glide set the resource on the target as usual.
                return false
            }
        }
    }
}
