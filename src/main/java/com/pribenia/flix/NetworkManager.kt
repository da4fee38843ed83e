/*
 * Builds the two OkHttp clients used for Xtream traffic and hands out Retrofit services bound to
 * the API client. On construction, dnsManager is seeded with the saved credentials' main DNS
 * followed by its DNS list. Both clients start from AppHttpClientFactory.newXtreamBuilder, force
 * HTTP/1.1 and add browser-like headers. Only the API client also runs
 * executeXtreamRequestWithRetry, which backs off on 429 or 503 responses and on exceptions, then
 * moves the request to other base URLs before giving up.
 */
package com.pribenia.flix

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkManager(private val context: Context, private val dnsManager: DnsManager = DnsManager(context)) {
    private val tag = "NetworkManager"

    /**
     * Runs before the dispatchers and clients below, in declaration order; a failure reading
     * credentials is swallowed so that construction still succeeds.
     */
    init {
        // Garante que a DNS salva da configuração atual seja a principal.
        runCatching {
            val credentials = AuthSessionManager.getSavedCredentials(context.applicationContext)
            dnsManager.setDnsList(listOf(credentials.dns) + credentials.dnsList)
        }
    }

    /**
     * API calls are limited to 32 concurrent requests and 8 per host; the streaming dispatcher
     * allows twice that.
     */
    private val apiDispatcher = Dispatcher().apply {
        maxRequests = 32
        maxRequestsPerHost = 8
    }

    private val streamingDispatcher = Dispatcher().apply {
        maxRequests = 64
        maxRequestsPerHost = 16
    }

    private val headerInterceptor = Interceptor { chain ->
        val original = chain.request()
        // header() replaces any existing value with the same name.
        val request = original.newBuilder()
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .header("Accept", "application/json, text/plain, */*")
            .header("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7")
            .header("Connection", "keep-alive")
            .header("Cache-Control", "no-cache")
            .build()
        chain.proceed(request)
    }

    /**
     * Added after headerInterceptor, so every retry and fallback resends the request with those
     * headers.
     */
    private val apiRetryInterceptor = Interceptor { chain ->
        executeXtreamRequestWithRetry(chain)
    }

    val okHttpClient: OkHttpClient = AppHttpClientFactory.newXtreamBuilder(context.applicationContext)
        .dispatcher(apiDispatcher)
        .connectionPool(ConnectionPool(10, 5, TimeUnit.MINUTES))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .addInterceptor(headerInterceptor)
        .addInterceptor(apiRetryInterceptor)
        .build()

    /**
     * Has no retry interceptor, so streaming failures surface without the backoff or base-URL
     * fallback.
     */
    val streamingOkHttpClient: OkHttpClient = AppHttpClientFactory.newXtreamBuilder(context.applicationContext)
        .dispatcher(streamingDispatcher)
        .connectionPool(ConnectionPool(20, 5, TimeUnit.MINUTES))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .addInterceptor(headerInterceptor)
        .build()

    /**
     * Loops until a response is returned or an exception is rethrown. attempt is shared by the
     * status-code path and the exception path, and it is reset whenever the request moves to a new
     * base URL.
     */
    private fun executeXtreamRequestWithRetry(chain: Interceptor.Chain): Response {
        var currentRequest = chain.request()
        var attempt = 0
        // Holds every URL already tried, starting with the original, so a fallback never revisits
        // one.
        val visitedUrls = linkedSetOf(currentRequest.url.toString())
        while (true) {
            try {
                val response = chain.proceed(currentRequest)
                if (response.code == 429 || response.code == 503) {
                    // After three retries, the last 429 or 503 response is returned to the caller.
                    if (attempt >= 3) {
                        return response
                    }
                    val retryAfterSeconds = response.header("Retry-After")?.trim()?.toLongOrNull()
                    response.close()
                    // A Retry-After of 20 becomes 12000 ms, and 0 becomes 500 ms. Without that
                    // header, the waits are 1000, 2000 and 4000 ms.
                    val waitMs = retryAfterSeconds?.let { (it * 1000L).coerceIn(500L, 12000L) }
                        ?: (1000L shl minOf(attempt, 3)).coerceAtMost(8000L)
                    attempt++
                    Thread.sleep(waitMs)
                    continue
                }
                return response
            } catch (ex: Exception) {
                // Restores the interrupt flag before propagating.
                if (ex is InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw ex
                }
                // A cancelled call or an interrupted thread stops retrying at once.
                if (chain.call().isCanceled() || Thread.currentThread().isInterrupted) {
                    throw ex
                }
                attempt++
                if (attempt < 3) {
                    // Waits 1200 ms, then 2400 ms; the third failure falls through to the base-URL
                    // fallback.
                    val waitMs = (attempt * 1200L).coerceAtMost(4500L)
                    Thread.sleep(waitMs)
                    continue
                }
                // Takes the first candidate base whose rewritten URL is non-blank and not yet
                // visited; add() both checks and records it.
                val fallbackBase = XtreamEndpoint.candidateBases(currentRequest.url.toString())
                    .asSequence()
                    .map { fallback -> XtreamEndpoint.rebaseRequestUrl(currentRequest.url.toString(), fallback) }
                    .firstOrNull { it.isNotBlank() && visitedUrls.add(it) }
                if (!fallbackBase.isNullOrBlank()) {
                    currentRequest = currentRequest.newBuilder().url(fallbackBase).build()
                    attempt = 0
                    continue
                }
                // Used only when XtreamEndpoint offers no unvisited base and dnsManager.fallback()
                // reports true.
                if (dnsManager.fallback()) {
                    val nextBase = dnsManager.currentDns.orEmpty()
                    val fallbackUrl = XtreamEndpoint.rebaseRequestUrl(currentRequest.url.toString(), nextBase)
                    if (fallbackUrl.isNotBlank() && visitedUrls.add(fallbackUrl)) {
                        Log.i(tag, "Fallback Xtream para ${XtreamEndpoint.normalizeBase(nextBase)}")
                        currentRequest = currentRequest.newBuilder().url(fallbackUrl).build()
                        attempt = 0
                        continue
                    }
                }
                // Once every fallback is used up, the last exception propagates.
                throw ex
            }
        }
    }

    /**
     * A blank normalized base throws, and a trailing slash is appended because Retrofit requires
     * one. Each call builds a new Retrofit instance over the shared okHttpClient.
     */
    fun getXtreamApi(baseUrl: String): XtreamApiService {
        val normalized = XtreamEndpoint.normalizeBase(baseUrl)
        if (normalized.isBlank()) throw IllegalArgumentException("DNS Xtream vazia")
        val apiBase = if (normalized.endsWith('/')) normalized else "$normalized/"
        return Retrofit.Builder()
            .baseUrl(apiBase)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(XtreamApiService::class.java)
    }
}
