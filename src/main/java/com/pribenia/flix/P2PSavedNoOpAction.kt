/*
 * A singleton callback that ignores its invocation and has no effect.
 */
package com.pribenia.flix

internal object P2PSavedNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
