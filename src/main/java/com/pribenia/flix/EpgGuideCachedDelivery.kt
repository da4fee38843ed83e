/*
 * Defers handing a cached guide list, possibly null, to its callback until the thunk is invoked.
 */
package com.pribenia.flix

internal class EpgGuideCachedDelivery(val onResult: (List<EpgManager.EpgListing>?) -> Unit, val cachedGuide: List<EpgManager.EpgListing>?) : () -> Unit {
                override fun invoke() = onResult(cachedGuide)
}
