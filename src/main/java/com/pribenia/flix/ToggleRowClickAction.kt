/*
 * Click handler that passes the opposite of the row's current checked state to onChanged.
 */
package com.pribenia.flix

internal class ToggleRowClickAction(
    private val onChanged: (Boolean) -> Unit,
    private val checked: Boolean
) : Function0<Unit> {
    override fun invoke() = onChanged(!checked)
}
