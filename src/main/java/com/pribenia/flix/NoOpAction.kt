/*
 * A shared singleton callback that does nothing when invoked.
 */
package com.pribenia.flix

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
