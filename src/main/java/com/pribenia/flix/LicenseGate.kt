package com.pribenia.flix

import android.content.Context

/** Records the panel host and startup token of the last start that passed the device checks. */
object LicenseGate {
    @JvmStatic
    fun markValidated(context: Context, host: String, token: String) {
        context.applicationContext.getSharedPreferences("license_gate", Context.MODE_PRIVATE).edit()
            .putString("host", host)
            .putString("token", token)
            .putLong("validated_at", System.currentTimeMillis())
            .apply()
    }
}
