/*
 * Runs blocking HTTP GET and JSON POST calls through one shared OkHttp client and returns the
 * status, body text and Retry-After seconds. A network interceptor attaches the API token headers
 * only to requests bound for the retro API. Every response body is read with a size cap, so an
 * oversized reply throws IOException instead of filling memory.
 */
package com.pribenia.flix

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object RetroNetwork {
    data class Result(
        val code: Int,
        val body: String,
        val retryAfterSeconds: Long = 0L
    )

    /**
     * Built on first use. As a network interceptor it also sees each redirect hop, so a hop that
     * leaves the API host loses X-API-Token.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addNetworkInterceptor(Interceptor { chain ->
                val request = chain.request()
                val builder = request.newBuilder()
                if (RetroApiSmartCache.isRetroApiUrl(request.url.toString())) {
                    val token = RetroApiSmartCache.apiToken()
                    builder.header("X-API-Token", token)
                    builder.header("Authorization", "Bearer $token")
                } else {
                    builder.removeHeader("X-API-Token")
                }
                chain.proceed(builder.build())
            })
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(22, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
            .build()
    }

    fun get(url: String, headers: Map<String, String> = emptyMap()): Result {
        val builder = Request.Builder().url(url).get()
        headers.forEach { (k, v) -> builder.header(k, v) }
        return execute(builder.build())
    }

    fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap()): Result {
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val builder = Request.Builder().url(url).post(body)
        headers.forEach { (k, v) -> builder.header(k, v) }
        return execute(builder.build())
    }

    /**
     * Returns every status code as a Result rather than throwing, and only transport errors and
     * the size cap throw.
     */
    private fun execute(request: Request): Result {
        client.newCall(request).execute().use { response ->
            val responseBody = response.body
            // Game lists and ROM URLs get 4 MiB, and everything else gets 2 MiB.
            val maxBytes = if (request.url.encodedPath.contains("/api/games", ignoreCase = true) || request.url.toString().contains("retro_roms", ignoreCase = true)) 4L * 1024L * 1024L else 2L * 1024L * 1024L
            // A declared length above the cap fails before reading, so 5,000,000 bytes on the 4
            // MiB cap reports 4 MB, while an unknown length of -1 passes and is left to the
            // bounded read.
            val length = responseBody?.contentLength() ?: 0L
            if (length > maxBytes) throw IOException("Resposta da API excede o limite seguro (${length / 1024L / 1024L} MB)")
            val bodyText = if (responseBody == null) "" else readBodyBounded(responseBody.byteStream(), maxBytes)
            // Only the seconds form of Retry-After is parsed, and a date or a missing header gives
            // 0.
            val retryAfter = response.header("Retry-After")?.toLongOrNull() ?: 0L
            return Result(response.code, bodyText, retryAfter)
        }
    }

    /**
     * Reads 16 KiB at a time and throws as soon as the running total passes the cap, so at most
     * one chunk beyond it is read, and the bytes are decoded as UTF-8 whatever charset the
     * response declares.
     */
    private fun readBodyBounded(input: InputStream, maxBytes: Long): String {
        input.use { stream ->
            val out = ByteArrayOutputStream(64 * 1024)
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val read = stream.read(buffer)
                if (read <= 0) break
                total += read
                if (total > maxBytes) throw IOException("Resposta da API maior que o limite seguro")
                out.write(buffer, 0, read)
            }
            return out.toString(Charsets.UTF_8.name())
        }
    }
}
