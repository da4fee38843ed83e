/*
 * A thunk that reports "no guide" by calling its callback with null when invoked.
 */
package com.pribenia.flix

internal class EpgFullGuideEmpty(val onResult: (List<EpgManager.EpgListing>?) -> Unit) : () -> Unit {
                override fun invoke() = onResult(null)
}
