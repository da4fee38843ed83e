package com.pribenia.flix

import android.app.Application

/**
 * The Application: installs the crash guard and the panel endpoints before any screen starts.
 */
class TheFullTvApp : Application() {

    val networkManager: NetworkManager by lazy { NetworkManager(this) }

    override fun onCreate() {
        super.onCreate()
        app = this
        AppRuntimeGuard.install(this)
        VxEndpointRuntime.init(this)
    }

    companion object {
        @Volatile
        private var app: TheFullTvApp? = null

        val instance: TheFullTvApp
            @JvmName("instance") get() = app ?: throw IllegalStateException("TheFullTvApp not created")

        @JvmStatic
        fun getInstance(): TheFullTvApp = instance
    }
}
