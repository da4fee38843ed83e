package com.pribenia.flix

import android.app.Activity
import android.content.Context

object LicenseRuntimeEnforcer {
    @JvmStatic
    fun enforce(activity: Activity?): Boolean = true

    @JvmStatic
    fun hasValidRuntime(context: Context?): Boolean = true
}
