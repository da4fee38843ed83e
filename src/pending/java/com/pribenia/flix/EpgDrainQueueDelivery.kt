/*
 * A thunk that delivers one fetch snapshot to a single queued callback when invoked.
 */
package com.pribenia.flix

private class EpgDrainQueueDelivery(
                val callback: (EpgManager.FetchSnapshot) -> Unit,
                val snapshot: EpgManager.FetchSnapshot
        ) : () -> Unit {
                override fun invoke() = callback(snapshot)
}
