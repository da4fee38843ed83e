package com.pribenia.flix

import android.content.Context

/**
 * The panel's logo URL (prefs "panel_branding"), kept in memory after the first read; clear() makes
 * the next read go back to the preferences.
 */
object BrandingPrefs {
    @Volatile
    private var cachedUrl: String? = null

    @JvmStatic
    fun getUrlSync(context: Context): String {
        cachedUrl?.let { return it }
        return context.applicationContext.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
            .getString("logo_url", "").orEmpty().trim()
            .also { cachedUrl = it }
    }

    @JvmStatic
    fun clear() {
        cachedUrl = null
    }
}
