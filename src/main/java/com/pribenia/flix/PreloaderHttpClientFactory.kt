/*
 * Builds an OkHttpClient with short limits: 4 s to connect or write, 6 s per read, 8 s for the
 * whole call, and it retries failed connections.
 */
package com.pribenia.flix

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object PreloaderHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
}
