/*
 * Keeps the VPN on/off flag, an auto-reconnect flag and the chosen DNS profile in one private
 * preferences file. Profiles are sanitized before they are stored, and loadProfile validates them
 * again on read, so readers always get a usable primary address. Every write except the
 * auto-reconnect one also stamps a revision timestamp. activateProfile and disable use commit and
 * report success, while the other writers use apply. configurationFingerprint joins the flag and
 * the loaded profile into one comparable string.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences

object DnsVpnPreferences {
    private const val PREFS = "dns_vpn_prefs"
    private const val KEY_VPN_ENABLED = "vpn_enabled"
    private const val KEY_AUTO_RECONNECT = "auto_reconnect"
    private const val KEY_PROFILE_NAME = "profile_name"
    private const val KEY_PROFILE_DNS1 = "profile_dns1"
    private const val KEY_PROFILE_DNS2 = "profile_dns2"
    private const val KEY_PROFILE_REVISION = "profile_revision"

    /**
     * Uses the application context, so any Context that is passed in reaches the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isVpnEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VPN_ENABLED, false)

    fun setVpnEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_VPN_ENABLED, enabled)
            .putLong(KEY_PROFILE_REVISION, System.currentTimeMillis())
            .apply()
    }

    fun isAutoReconnect(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_RECONNECT, false)

    fun setAutoReconnect(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_RECONNECT, enabled).apply()
    }

    fun saveProfile(context: Context, profile: DnsVpnProfile) {
        val cleanProfile = profile.sanitize()
        prefs(context).edit()
            .putString(KEY_PROFILE_NAME, cleanProfile.name)
            .putString(KEY_PROFILE_DNS1, cleanProfile.dns1)
            .putString(KEY_PROFILE_DNS2, cleanProfile.dns2)
            .putLong(KEY_PROFILE_REVISION, System.currentTimeMillis())
            .apply()
    }

    /**
     * The profile and the enabled flag go in one edit, so they are stored together; commit writes
     * synchronously and returns false if the write fails.
     */
    fun activateProfile(context: Context, profile: DnsVpnProfile): Boolean {
        val cleanProfile = profile.sanitize()
        return prefs(context).edit()
            .putString(KEY_PROFILE_NAME, cleanProfile.name)
            .putString(KEY_PROFILE_DNS1, cleanProfile.dns1)
            .putString(KEY_PROFILE_DNS2, cleanProfile.dns2)
            .putBoolean(KEY_VPN_ENABLED, true)
            .putLong(KEY_PROFILE_REVISION, System.currentTimeMillis())
            .commit()
    }

    /**
     * Only clears the flag; the stored profile stays for the next activation.
     */
    fun disable(context: Context): Boolean =
        prefs(context).edit()
            .putBoolean(KEY_VPN_ENABLED, false)
            .putLong(KEY_PROFILE_REVISION, System.currentTimeMillis())
            .commit()

    fun loadProfile(context: Context): DnsVpnProfile {
        val prefs = prefs(context)
        val name = prefs.getString(KEY_PROFILE_NAME, DnsVpnProfile.DEFAULT.name).orEmpty().trim()
        val dns1 = prefs.getString(KEY_PROFILE_DNS1, DnsVpnProfile.DEFAULT.dns1).orEmpty().trim()
        val dns2 = prefs.getString(KEY_PROFILE_DNS2, DnsVpnProfile.DEFAULT.dns2).orEmpty().trim()
        // A missing or malformed primary address discards the whole stored profile, name included,
        // in favour of DEFAULT.
        if (!isValidIpv4(dns1)) return DnsVpnProfile.DEFAULT

        val profile = DnsVpnProfile(
            name = name.ifBlank { DnsVpnProfile.DEFAULT.name },
            dns1 = dns1,
            dns2 = dns2.takeIf(::isValidIpv4).orEmpty()
        )
        return DnsVpnProfile.ALL.firstOrNull {
            it.dns1 == profile.dns1 && it.dns2 == profile.dns2
        } ?: profile
    }

    fun configurationFingerprint(context: Context): String {
        val vpnEnabled = if (isVpnEnabled(context)) 1 else 0
        val profile = loadProfile(context)
        return buildString {
            append(vpnEnabled)
            append('|')
            append(profile.dns1)
            append('|')
            append(profile.dns2)
            append('|')
            append(profile.name.lowercase())
        }
    }

    private fun DnsVpnProfile.sanitize(): DnsVpnProfile {
        val primary = dns1.trim().takeIf(::isValidIpv4) ?: DnsVpnProfile.DEFAULT.dns1
        return DnsVpnProfile(
            name = name.trim().ifBlank { "DNS personalizado" },
            dns1 = primary,
            dns2 = dns2.trim().takeIf(::isValidIpv4).orEmpty()
        )
    }

    private fun isValidIpv4(value: String): Boolean {
        val parts = value.trim().split('.')
        return parts.size == 4 && parts.all { part ->
            part.isNotBlank() && part.length <= 3 && part.all(Char::isDigit) &&
                (part.toIntOrNull() ?: -1) in 0..255
        }
    }
}
