/*
 * Function object that maps a series item to its logo string unchanged.
 */
package com.pribenia.flix

internal object SeriesPosterLogoSelector : (SeriesItem) -> String {
    override fun invoke(it: SeriesItem): String = it.logo
}
