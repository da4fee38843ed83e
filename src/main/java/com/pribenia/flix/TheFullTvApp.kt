package com.pribenia.flix

import android.app.Application
import kotlin.concurrent.thread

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
        // Boot maintenance (alarms, caches, session revalidation) runs once the first screen is up.
        thread(isDaemon = true, name = "boot-maintenance") { BootMaintenanceTask(BOOT_MAINTENANCE_DELAY_MS, this)() }
    }

    companion object {
        private const val BOOT_MAINTENANCE_DELAY_MS = 8_000L

        @Volatile
        private var app: TheFullTvApp? = null

        val instance: TheFullTvApp
            @JvmName("instance") get() = app ?: throw IllegalStateException("TheFullTvApp not created")

        @JvmStatic
        fun getInstance(): TheFullTvApp = instance
    }
}
