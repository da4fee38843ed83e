package com.pribenia.flix

import android.content.Context
import okhttp3.OkHttpClient

/**
 * OkHttp builders for the app: [newBuilder] for the panel and the other app APIs (with the app
 * token of [AppHttp]), [newXtreamBuilder] for the Xtream server the user logged in to. Both resolve
 * host names through [DnsAppResolver] (the DNS VPN profile). Callers set their own timeouts.
 */
object AppHttpClientFactory {

    @JvmStatic
    fun newBuilder(context: Context): OkHttpClient.Builder =
        AppHttp.newBuilder().also { DnsAppResolver.applyTo(it, context) }

    @JvmStatic
    fun newXtreamBuilder(context: Context): OkHttpClient.Builder =
        OkHttpClient.Builder().also { DnsAppResolver.applyTo(it, context) }
}
