package com.pribenia.flix

/**
 * Empty action; invoking it has no effect.
 */
internal object GoogleTvConfigModalShowP2PDialog1 : () -> Unit {
    override fun invoke() {
    }
}
