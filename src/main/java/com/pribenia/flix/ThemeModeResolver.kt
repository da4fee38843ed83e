/*
 * Reads the theme choice from the home_cache preferences, but normalize ignores its input, so
 * every call resolves to premium_4.
 */
package com.pribenia.flix

import android.content.Context

object ThemeModeResolver {
    private const val PREF_HOME = "home_cache"
    private const val KEY_THEME_API = "theme_api"
    private const val KEY_THEME_MANUAL = "theme_manual"
    private const val KEY_THEME_MODE = "theme_mode"

    fun currentTheme(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
        val mode = prefs.getString(KEY_THEME_MODE, "auto") ?: "auto"
        // In manual mode theme_manual is read; otherwise theme_api is read, falling back to the
        // theme key and then premium_4.
        val raw = if (mode == "manual") {
            prefs.getString(KEY_THEME_MANUAL, "premium_4")
        } else {
            prefs.getString(KEY_THEME_API, prefs.getString("theme", "premium_4"))
        }
        return normalize(raw)
    }

    fun isPremium4(context: Context): Boolean = currentTheme(context) == "premium_4"

    fun normalize(raw: String?): String = "premium_4"
}
