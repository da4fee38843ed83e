/*
 * When invoked, builds a FetchSnapshot from a fresh entry and guide and hands it to the callback,
 * using an empty list in place of a null guide.
 */
package com.pribenia.flix

internal class EpgInternalFreshDelivery(
                val onResult: (EpgManager.FetchSnapshot?) -> Unit,
                val freshEntry: EpgManager.EpgEntry?,
                val freshGuide: List<EpgManager.EpgListing>?
        ) : () -> Unit {
                override fun invoke() = onResult(EpgManager.FetchSnapshot(freshEntry, freshGuide ?: emptyList()))
}
