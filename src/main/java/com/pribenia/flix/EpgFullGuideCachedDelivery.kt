/*
 * Wraps a callback and a cached guide list so that invoking it hands that list, possibly null, to
 * the callback.
 */
package com.pribenia.flix

internal class EpgFullGuideCachedDelivery(val onResult: (List<EpgManager.EpgListing>?) -> Unit, val cached: List<EpgManager.EpgListing>?) : () -> Unit {
                override fun invoke() = onResult(cached)
}
