/*
 * Flips the shared checked flag, passes the new value to onChanged, then redraws the row from it.
 */
package com.pribenia.flix

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ToggleRowFlipAction(
    private val checked: Ref.BooleanRef,
    private val onChanged: (Boolean) -> Unit,
    private val row: Ref.ObjectRef<TextView>,
    private val label: String
) : () -> Unit {
    override fun invoke() {
        // The ref is shared, so every other holder sees the flipped value too.
        checked.element = !checked.element
        onChanged(checked.element)
        GoogleTvConfigModal.renderAddToggle(row, label, checked)
    }
}
