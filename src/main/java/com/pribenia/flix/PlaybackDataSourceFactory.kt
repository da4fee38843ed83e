package com.pribenia.flix

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource

/**
 * The players' data source: http(s) with the given timeouts and redirects across http/https,
 * plus file, content and asset URIs through DefaultDataSource.
 */
object PlaybackDataSourceFactory {
    fun create(context: Context, connectTimeoutMs: Int, readTimeoutMs: Int): DataSource.Factory {
        val http = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(connectTimeoutMs)
            .setReadTimeoutMs(readTimeoutMs)
            .setAllowCrossProtocolRedirects(true)
        return DefaultDataSource.Factory(context.applicationContext, http)
    }
}
