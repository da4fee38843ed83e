/*
 * Adapts a snapshot callback into an entry callback by passing on the snapshot's entry, or null
 * when the snapshot itself is null.
 */
package com.pribenia.flix

private class EpgFetchEntryHandler(val onResult: (EpgManager.EpgEntry?) -> Unit) : (EpgManager.FetchSnapshot?) -> Unit {
                override fun invoke(snapshot: EpgManager.FetchSnapshot?) {
                    onResult(snapshot?.entry)
                }
}
