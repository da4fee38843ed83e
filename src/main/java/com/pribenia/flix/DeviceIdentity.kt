/*
 * Produces a device identifier written as an uppercase, colon-separated MAC. normalizedMac tries
 * three sources in turn: the "mac" field of the UserDB record, then the hardware address of wlan0
 * or eth0, then ANDROID_ID. Each value passes through normalizeMac, and the first one that is not
 * blank is returned.
 */
package com.pribenia.flix

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object DeviceIdentity {
    @JvmStatic
    fun normalizedMac(context: Context): String {
        // Any exception while reading UserDB counts as no stored value.
        var mac = normalizeMac(
            try {
                (UserDB.getInstance(context).get()?.get("mac") ?: "").trim()
            } catch (_: Exception) {
                ""
            }
        )
        if (mac.isBlank()) mac = normalizeMac(readHardwareMac())
        // For example, a 16-digit hex ID keeps its first 12 digits, shown as six pairs.
        if (mac.isBlank()) mac = normalizeMac(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        return mac
    }

    @JvmStatic
    fun normalizeMac(raw: String?): String {
        val hex = (raw ?: "")
            .trim()
            .replace(Regex("[^A-Fa-f0-9]"), "")
            .uppercase(Locale.US)
        // Shorter input comes back bare, so "aa-bb-cc" gives "AABBCC"; "a4:5e:60:12:34:56:78"
        // gives "A4:5E:60:12:34:56".
        if (hex.length < 12) return hex
        return hex.take(12).chunked(2).joinToString(":")
    }

    private fun readHardwareMac(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in interfaces) {
                val name = nif.name?.lowercase(Locale.US).orEmpty()
                // Only wlan0 and eth0 count; the first one in enumeration order with a non-empty
                // address wins.
                if (name != "wlan0" && name != "eth0") continue
                val mac = nif.hardwareAddress ?: continue
                if (mac.isEmpty()) continue
                // A negative byte is formatted unsigned, so -1 gives "FF".
                return mac.joinToString(":") { "%02X".format(it) }
            }
        } catch (_: Exception) {
        }
        return ""
    }
}
