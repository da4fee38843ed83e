/*
 * Sets the quality button's text to GoogleTvConfigModal.qualityLabel, computed from the current
 * preferences each time it runs.
 */
package com.pribenia.flix

import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class RefreshQualityLabelAction(
    private val btnQuality: Ref.ObjectRef<TextView>,
    private val prefs: SharedPreferences
) : () -> Unit {
    override fun invoke() {
        // A still-null ref throws UninitializedPropertyAccessException, just as reading an unset
        // lateinit property would.
        val textView = btnQuality.element
            ?: throw UninitializedPropertyAccessException("lateinit property btnQuality has not been initialized")
        textView.text = GoogleTvConfigModal.qualityLabel(prefs)
    }
}
