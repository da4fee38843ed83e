/*
 * Stores the home theme name in private shared preferences and returns classic until a value is
 * set; setHomeTheme writes asynchronously through apply.
 */
package com.pribenia.flix

import android.content.Context

object ThemeManager {

    private const val PREF = "thefull_theme"
    private const val KEY = "home_theme"

    fun getHomeTheme(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, "classic") ?: "classic"
    }

    fun setHomeTheme(ctx: Context, theme: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, theme).apply()
    }

}
