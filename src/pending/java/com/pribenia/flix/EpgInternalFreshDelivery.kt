package com.pribenia.flix

private class EpgInternalFreshDelivery(
                val onResult: (EpgManager.FetchSnapshot?) -> Unit,
                val freshEntry: EpgManager.EpgEntry?,
                val freshGuide: List<EpgManager.EpgListing>?
        ) : () -> Unit {
                /**
                 * A null guide becomes an empty list, while the entry may stay null.
                 */
                override fun invoke() = onResult(EpgManager.FetchSnapshot(freshEntry, freshGuide ?: emptyList()))
}
