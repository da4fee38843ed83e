/*
 * Creates OkHttp clients that attach the app token to requests whose path is /api or lies under
 * /api/. `newBuilder` installs the token interceptor, `createClient` adds timeouts, and `client`
 * is a lazily built shared instance with the default timeouts. The token is read on every request,
 * so a blank or failing lookup just sends the request without the token headers.
 */
package com.pribenia.flix

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

object AppHttp {
    private const val HEADER_APP_TOKEN = "X-App-Token"
    private const val HEADER_AUTHORIZATION = "Authorization"
    /**
     * The same token goes out twice, as X-App-Token and as a Bearer Authorization header,
     * replacing any existing values.
     */
    private val appTokenInterceptor = Interceptor { chain ->
        val original = chain.request()
        val builder = original.newBuilder()
        if (shouldAttachAppToken(original)) {
            val token = runCatching { VxEndpointRuntime.getAppToken().trim() }.getOrDefault("")
            if (token.isNotBlank()) {
                builder.header(HEADER_APP_TOKEN, token)
                builder.header(HEADER_AUTHORIZATION, "Bearer $token")
            }
        }
        chain.proceed(builder.build())
    }

    /**
     * Built on first access with 15 s connect, 20 s read and 20 s write timeouts.
     */
    val client: OkHttpClient by lazy {
        createClient()
    }

    fun newBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .addInterceptor(appTokenInterceptor)
            .retryOnConnectionFailure(true)
    }

    fun createClient(
        connectTimeoutSeconds: Long = 15,
        readTimeoutSeconds: Long = 20,
        writeTimeoutSeconds: Long = 20
    ): OkHttpClient {
        return newBuilder()
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
            .build()
    }

    fun requestBuilder(url: String): Request.Builder = Request.Builder().url(url)

    private fun shouldAttachAppToken(request: Request): Boolean {
        val path = request.url.encodedPath
        // Exact segment match: "/api/v1" qualifies, while "/apiv1" and "/v1/api" do not.
        return path == "/api" || path.startsWith("/api/")
    }
}
