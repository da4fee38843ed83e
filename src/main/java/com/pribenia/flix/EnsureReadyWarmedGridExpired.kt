/*
 * Turns a start time and wait limit into a no-argument check that passes both to
 * ensureReadyBlockingExpired.
 */
package com.pribenia.flix

internal class EnsureReadyWarmedGridExpired(
    private val started: Long,
    private val maxWaitMs: Long
) : () -> Boolean {
    override fun invoke(): Boolean = Premium4StartupPreloader.run {
        ensureReadyBlockingExpired(started, maxWaitMs)
    }
}
