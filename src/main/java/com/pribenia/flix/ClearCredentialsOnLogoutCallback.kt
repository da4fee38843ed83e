/*
 * Wraps an optional action as a function; invoking it does nothing when the action is null.
 */
package com.pribenia.flix

internal class ClearCredentialsOnLogoutCallback(private val onDone: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        onDone?.invoke()
    }
}
