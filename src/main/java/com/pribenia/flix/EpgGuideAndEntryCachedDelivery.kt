/*
 * Captures a callback together with a cached guide and entry, and passes both to it in one call
 * when invoked; either value may be null.
 */
package com.pribenia.flix

internal class EpgGuideAndEntryCachedDelivery(
                val onResult: (List<EpgManager.EpgListing>?, EpgManager.EpgEntry?) -> Unit,
                val cachedGuide: List<EpgManager.EpgListing>?,
                val cachedEntry: EpgManager.EpgEntry?
        ) : () -> Unit {
                override fun invoke() = onResult(cachedGuide, cachedEntry)
}
