package com.pribenia.flix

import kotlin.jvm.internal.Ref

/** Flips a toggle row of ShowActionsDialog: new value first, then the saver, then the row's label. */
internal class ToggleListener(
    private val enabled: Ref.BooleanRef,
    private val onToggle: (Boolean) -> Unit,
    private val row: Ref.ObjectRef<Any?>
) : () -> Unit {
    override fun invoke() {
        enabled.element = !enabled.element
        onToggle(enabled.element)
        ModalUi.updateToggle(row, enabled)
    }
}
