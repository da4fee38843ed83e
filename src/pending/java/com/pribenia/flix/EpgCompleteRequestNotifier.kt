/*
 * When invoked, delivers one fetch snapshot to each callback in list order; an empty list does
 * nothing.
 */
package com.pribenia.flix

private class EpgCompleteRequestNotifier(
                val callbacks: List<(EpgManager.FetchSnapshot) -> Unit>,
                val snapshot: EpgManager.FetchSnapshot
        ) : () -> Unit {
                override fun invoke() {
                    callbacks.forEach { it(snapshot) }
                }
}
