/*
 * Acts as an Intent configurator that always sets skip_auth_validation and copies each non-null
 * saved DNS, user and password into extras.
 */
package com.pribenia.flix

import android.content.Intent

internal object SavedCredentialsExtras : (Intent) -> Unit {
    var savedDns: String? = null
    var savedUser: String? = null
    var savedPass: String? = null

    override fun invoke(intent: Intent) {
        intent.putExtra("skip_auth_validation", true)
        savedDns?.let { intent.putExtra("saved_dns", it) }
        savedUser?.let { intent.putExtra("saved_user", it) }
        savedPass?.let { intent.putExtra("saved_pass", it) }
    }
}
