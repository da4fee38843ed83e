/*
 * A thunk that hands a cached EPG entry, possibly null, to its callback.
 */
package com.pribenia.flix

private class EpgCachedDelivery(val onResult: (EpgManager.EpgEntry?) -> Unit, val cached: EpgManager.EpgEntry?) : () -> Unit {
                override fun invoke() = onResult(cached)
}
