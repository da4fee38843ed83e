/*
 * Wraps an Xtream-style API and local session state for UI callers. Each fetch method gets an API
 * service for the given dns from the NetworkManager, enqueues a Retrofit call, and returns the
 * result on the main thread through post. List fetches share listCallback, which turns failures
 * into empty lists, while login and short EPG pass null instead. Preload, forced refresh and
 * silent refresh all save the session through AuthSessionManager before starting M3UCacheService.
 * Warm start is decided from a cached flag plus complete saved credentials.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DataRepository(
    private val context: Context,
    private val networkManager: NetworkManager = NetworkManager(context.applicationContext),
    private val dnsManager: DnsManager = DnsManager(context.applicationContext)
) {

    /**
     * Main-looper handler that post uses when a callback arrives on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tag = "DataRepository"

    /**
     * Clears the entire "app_cache_xtream" preferences file. apply writes asynchronously, and any
     * exception is swallowed, so callers never learn of a failure.
     */
    fun clearLocalSessionCache(context: Context = this.context) {
        try {
            context.applicationContext
                .getSharedPreferences("app_cache_xtream", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) { }
    }

    fun getXtreamApi(dns: String): XtreamApiService = networkManager.getXtreamApi(dns)

    /**
     * Only steps 1 and 6 of 6 are reported. Because the body runs on Dispatchers.IO, onProgress is
     * invoked on an IO thread rather than the main thread.
     */
    suspend fun preloadAllDataSequentially(
        dns: String,
        user: String,
        pass: String,
        onProgress: (step: Int, total: Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        AuthSessionManager.saveSession(context, dns, user, pass)
        onProgress(1, 6)
        // delay suspends, so cancelling the caller here stops before the cache service is started.
        delay(250)
        M3UCacheService.requestStart(context, forceRebuild = true)
        onProgress(6, 6)
    }

    /**
     * Takes exactly the same path as preloadAllDataSequentially, including its forceRebuild start.
     */
    suspend fun forceRefreshAllDataFromNetwork(
        dns: String,
        user: String,
        pass: String,
        onProgress: (step: Int, total: Int) -> Unit
    ) {
        preloadAllDataSequentially(dns, user, pass, onProgress)
    }

    /**
     * dns, user and pass are not read. The result is true only when "iptv" has "cache_pronto" set
     * and the saved credentials are complete. Any exception yields false.
     */
    fun tryWarmStartFromCache(
        context: Context = this.context,
        dns: String,
        user: String,
        pass: String
    ): Boolean {
        return try {
            val ok = context.applicationContext
                .getSharedPreferences("iptv", Context.MODE_PRIVATE)
                .getBoolean("cache_pronto", false)
            ok && AuthSessionManager.getSavedCredentials(context).isComplete()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Uses a plain thread rather than a coroutine, so nothing cancels it. Unlike a preload, it
     * starts the cache service without forceRebuild.
     */
    fun scheduleSilentRefresh(
        dns: String,
        user: String,
        pass: String,
        delayMs: Long = 15_000L
    ) {
        Thread {
            try {
                // A delayMs of zero or less skips the wait. An interrupt during sleep is caught
                // below and only logged.
                if (delayMs > 0L) Thread.sleep(delayMs)
                AuthSessionManager.saveSession(context, dns, user, pass)
                M3UCacheService.requestStart(context, forceRebuild = false)
            } catch (e: Exception) {
                Log.w(tag, "silent refresh falhou: ${e.message}")
            }
        }.apply { name = "XtreamSilentRefresh" }.start()
    }

    /**
     * Retrofit gives a null body for non-2xx responses, so the callback sees null for both HTTP
     * errors and network failures.
     */
    fun login(dns: String, user: String, pass: String, callback: (data: LoginResponse?) -> Unit) {
        getXtreamApi(dns).login(user, pass).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                post { callback(response.body()) }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                post { callback(null) }
            }
        })
    }

    /**
     * Follows the same null-on-error handling as login, with the result delivered on the main
     * thread.
     */
    fun getShortEpg(
        dns: String,
        user: String,
        pass: String,
        streamId: Int,
        callback: (data: ShortEpgResponse?) -> Unit
    ) {
        getXtreamApi(dns).getShortEpg(user, pass, streamId).enqueue(object : Callback<ShortEpgResponse> {
            override fun onResponse(
                call: Call<ShortEpgResponse>,
                response: Response<ShortEpgResponse>
            ) {
                post { callback(response.body()) }
            }

            override fun onFailure(call: Call<ShortEpgResponse>, t: Throwable) {
                post { callback(null) }
            }
        })
    }

    fun loadLiveCategories(dns: String, user: String, pass: String, callback: (list: List<Category>) -> Unit) {
        getXtreamApi(dns).getLiveCategories(user, pass).enqueue(listCallback(callback))
    }

    fun loadVodCategories(dns: String, user: String, pass: String, callback: (list: List<Category>) -> Unit) {
        getXtreamApi(dns).getVodCategories(user, pass).enqueue(listCallback(callback))
    }

    fun loadSeriesCategories(dns: String, user: String, pass: String, callback: (list: List<Category>) -> Unit) {
        getXtreamApi(dns).getSeriesCategories(user, pass).enqueue(listCallback(callback))
    }

    fun loadLiveStreams(dns: String, user: String, pass: String, callback: (list: List<LiveStream>) -> Unit) {
        getXtreamApi(dns).getLiveStreams(user, pass).enqueue(listCallback(callback))
    }

    fun loadVodStreams(
        dns: String,
        user: String,
        pass: String,
        categoryId: String = "0",
        callback: (list: List<VodStream>) -> Unit
    ) {
        // A blank or "0" category means no category filter
        val cat = categoryId.trim().takeIf { it.isNotBlank() && it != "0" }
        // Passing null for the category leaves the filter out of the request. For example, " 12 "
        // becomes "12", while "0" or "  " becomes null.
        getXtreamApi(dns).getVodStreams(user, pass, categoryId = cat).enqueue(listCallback(callback))
    }

    fun loadSeries(
        dns: String,
        user: String,
        pass: String,
        categoryId: String = "0",
        callback: (list: List<SeriesStream>) -> Unit
    ) {
        // A blank or "0" category means no category filter
        val cat = categoryId.trim().takeIf { it.isNotBlank() && it != "0" }
        getXtreamApi(dns).getSeries(user, pass, categoryId = cat).enqueue(listCallback(callback))
    }

    /**
     * Shared adapter for the list loaders. A failure, a non-2xx response or a null body all become
     * an empty list, so callers cannot tell an error apart from an empty result.
     */
    private fun <T> listCallback(callback: (list: List<T>) -> Unit): Callback<List<T>> {
        return object : Callback<List<T>> {
            override fun onResponse(call: Call<List<T>>, response: Response<List<T>>) {
                post {
                    callback(if (response.isSuccessful) response.body().orEmpty() else emptyList())
                }
            }

            override fun onFailure(call: Call<List<T>>, t: Throwable) {
                post { callback(emptyList()) }
            }
        }
    }

    /**
     * Runs the action inline when already on the main thread and otherwise queues it on
     * mainHandler. Either way, callbacks run on the main thread.
     */
    private fun post(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post { action() }
        }
    }
}
