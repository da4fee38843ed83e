package com.pribenia.flix

/**
 * No-op callback for places that require a () -> Unit action.
 */
internal object GoogleTvConfigModalShow1 : () -> Unit {
    override fun invoke() {
    }
}
