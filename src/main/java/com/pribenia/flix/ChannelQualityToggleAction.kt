/*
 * Saves each boolean it receives as the show_channel_quality preference, written in the background
 * by apply().
 */
package com.pribenia.flix

import android.content.SharedPreferences

internal class ChannelQualityToggleAction(
    private val prefs: SharedPreferences
) : (Boolean) -> Unit {
    override fun invoke(
        z: Boolean
    ) {
        prefs.edit().putBoolean("show_channel_quality", z).apply()
    }
}
