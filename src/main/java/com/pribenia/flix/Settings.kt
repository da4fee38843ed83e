/*
 * Keeps the token and the premium flag in the private preferences file "iptv", opened through the
 * application context. Writes use apply, which stores them asynchronously.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences

object Settings {
    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)

    /**
     * Returns "" when no token is stored.
     */
    fun getToken(ctx: Context): String = prefs(ctx).getString("token", "") ?: ""
    fun setToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString("token", token).apply()
    }

    fun isPremium(ctx: Context): Boolean = prefs(ctx).getBoolean("premium", false)
    fun setPremium(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean("premium", value).apply()
    }
}
