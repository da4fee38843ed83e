/*
 * Maps a series item to its logo string as a reusable function object.
 */
package com.pribenia.flix

internal object SeriesLogoSelector : (SeriesItem) -> String {
    override fun invoke(item: SeriesItem): String = item.logo
}
