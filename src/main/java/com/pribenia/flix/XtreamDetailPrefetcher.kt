/*
 * Debounces movie and series detail prefetches: each request waits 320 ms on the main looper and
 * is dropped if a newer request has arrived, using an incrementing token checked again on a single
 * low-priority worker thread. The worker skips items that already have a fresh cached file.
 * Otherwise it builds a player API URL from stored credentials and fetches it with a lazily built
 * shared OkHttp client. The response body goes to XtreamDetailCache.put, which validates it and
 * stores it.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Debounced background prefetch that warms [XtreamDetailCache] with Xtream detail JSON.
 * Only the most recent request is executed; items with a fresh cached file are skipped.
 */
object XtreamDetailPrefetcher {
    private const val DEBOUNCE_MS = 320L

    private val main = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "xtream-detail-prefetch").apply { priority = Thread.MIN_PRIORITY }
    }
    /**
     * Each schedule call takes the next value, and a pending task runs only while it still holds
     * the latest one. For example, if A gets 1 and B gets 2 within 320 ms, A's callback sees 2 and
     * returns.
     */
    private val token = AtomicLong(0)
    @Volatile private var sharedClient: OkHttpClient? = null

    fun movie(context: Context, itemId: String, enabled: Boolean = true) {
        schedule(context, "movie", itemId, enabled)
    }

    fun series(context: Context, itemId: String, enabled: Boolean = true) {
        schedule(context, "series", itemId, enabled)
    }

    private fun schedule(context: Context, kind: String, itemId: String, enabled: Boolean) {
        if (!enabled || itemId.isBlank()) return
        val app = context.applicationContext
        val t = token.incrementAndGet()
        main.postDelayed({
            if (token.get() != t) return@postDelayed
            executor.execute {
                // Checked again on the worker because a newer request may arrive while this task
                // waits behind an earlier fetch.
                if (token.get() != t) return@execute
                // Skip the network request if a fresh detail payload is already cached.
                if (XtreamDetailCache.hasFresh(app, kind, itemId)) return@execute
                fetchAndStore(app, kind = kind, itemId = itemId)
            }
        }, DEBOUNCE_MS)
    }

    /**
     * Double-checked locking on the volatile field builds the client once and then reuses it
     * without taking the lock.
     */
    private fun client(context: Context): OkHttpClient {
        sharedClient?.let { return it }
        synchronized(this) {
            sharedClient?.let { return it }
            val c = AppHttpClientFactory.newXtreamBuilder(context.applicationContext)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(18, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
            sharedClient = c
            return c
        }
    }

    private fun fetchAndStore(context: Context, kind: String, itemId: String) {
        runCatching {
            // Returns from fetchAndStore without a request when any stored credential is blank.
            // Any exception during the fetch is swallowed by runCatching.
            val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            val host = prefs.getString("host", "").orEmpty().trim().trimEnd(*charArrayOf())
            val user = prefs.getString("user", "").orEmpty().trim()
            val pass = prefs.getString("pass", "").orEmpty().trim()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return
            // Any kind other than "movie" is sent as a series request.
            val action = if (kind == "movie") "get_vod_info" else "get_series_info"
            val param = if (kind == "movie") "vod_id" else "series_id"
            val url = XtreamUrlBuilder.playerApi(
                host,
                user,
                pass,
                action,
                mapOf(param to itemId)
            )
            client(context).newCall(
                Request.Builder()
                    .url(url)
                    .get()
                    .header("Accept", "application/json")
                    .header("User-Agent", "")
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) return
                val body = response.body ?: return
                // An unknown length (-1) passes this check; put then enforces the byte cap on the
                // full text.
                if (body.contentLength() > 4L * 1024L * 1024L) return
                val text = body.string()
                XtreamDetailCache.put(context, kind, itemId, text)
            }
        }
    }
}
