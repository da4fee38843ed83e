/*
 * A thunk that reports a missing fetch snapshot by calling its callback with null.
 */
package com.pribenia.flix

internal class EpgInternalEmptyDelivery(val onResult: (EpgManager.FetchSnapshot?) -> Unit) : () -> Unit {
                override fun invoke() = onResult(null)
}
