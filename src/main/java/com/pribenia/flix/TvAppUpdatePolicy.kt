/*
 * Decides whether the TV panel offers a newer build than the one installed. installed reads name
 * and code from PackageManager, and endpoint passes them to VxEndpointRuntime.appRoute as a
 * check_update query. isMismatch and description both read version_code and version_name from the
 * returned JSON.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Build
import org.json.JSONObject

object TvAppUpdatePolicy {
    data class InstalledVersion(val name: String, val code: Long)

    @JvmStatic
    fun installed(context: Context): InstalledVersion {
        val info = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Throwable) {
            null
        }
        /**
         * Any lookup failure leaves info null, giving name "" and code 0, which makes isMismatch
         * fall back to names.
         */
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info?.longVersionCode ?: 0L else @Suppress("DEPRECATION") info?.versionCode?.toLong() ?: 0L
        return InstalledVersion(info?.versionName.orEmpty(), code)
    }

    @JvmStatic
    fun endpoint(context: Context): String {
        val current = installed(context)
        return VxEndpointRuntime.appRoute("check_update", mapOf(
            "device_type" to "tv",
            "version_name" to current.name,
            "version_code" to current.code.toString()
        ))
    }

    @JvmStatic
    fun isMismatch(json: JSONObject, current: InstalledVersion): Boolean {
        val remoteCode = json.optLong("version_code", 0L)
        val remoteName = json.optString("version_name", "").trim()
        // Codes decide only when both are positive, e.g. remote 12 against local 10 is a mismatch;
        // otherwise names are compared. Only a newer remote counts, never an older one.
        return if (remoteCode > 0L && current.code > 0L) {
            remoteCode > current.code
        } else {
            remoteName.isNotBlank() && compareVersionNames(remoteName, current.name) > 0
        }
    }

    private fun compareVersionNames(remote: String, local: String): Int {
        val remoteNorm = AppVersionPolicy.normalize(remote)
        val localNorm = AppVersionPolicy.normalize(local)
        // An unusable remote name never triggers an update; a blank local one always loses.
        if (remoteNorm.isBlank()) return 0
        if (localNorm.isBlank()) return 1
        val remoteParts = remoteNorm.split(Regex("[^A-Za-z0-9]+"))
        val localParts = localNorm.split(Regex("[^A-Za-z0-9]+"))
        val max = maxOf(remoteParts.size, localParts.size)
        for (i in 0 until max) {
            // Missing parts read as "", so "1.2.1" beats "1.2" because 1 is numeric and "" is not.
            val r = remoteParts.getOrElse(i) { "" }
            val l = localParts.getOrElse(i) { "" }
            val rn = r.toLongOrNull()
            val ln = l.toLongOrNull()
            // Numeric parts rank above non-numeric ones
            val cmp = when {
                rn != null && ln != null -> rn.compareTo(ln)
                rn != null -> 1
                ln != null -> -1
                else -> r.compareTo(l, ignoreCase = true)
            }
            if (cmp != 0) return cmp
        }
        return 0
    }

    @JvmStatic
    fun description(json: JSONObject, current: InstalledVersion): String {
        val remoteName = json.optString("version_name", "").trim().ifBlank { "-" }
        val remoteCode = json.optLong("version_code", 0L)
        // A blank name shows "-"; an absent remote code shows 0.
        return "Instalada: ${current.name.ifBlank { "-" }} (${current.code})\nPainel TV: $remoteName ($remoteCode)"
    }
}
