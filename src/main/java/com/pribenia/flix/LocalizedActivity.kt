/*
 * Base activity that passes its context and resources through AppLanguageManager at each stage:
 * the base context is wrapped before attachment and resources are applied before onCreate and
 * onResume. AppUiTranslator is installed after creation, run again on resume and whenever focus
 * returns, and uninstalled before destruction.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.os.Bundle

open class LocalizedActivity : Activity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLanguageManager.applyToResources(this)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        AppUiTranslator.install(this)
    }

    override fun onResume() {
        AppLanguageManager.applyToResources(this)
        super.onResume()
        AppUiTranslator.translateNow(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) AppUiTranslator.translateNow(this)
    }

    override fun onDestroy() {
        AppUiTranslator.uninstall(this)
        super.onDestroy()
    }
}
