/*
 * Trims surrounding whitespace from the category, e.g. "  Drama " becomes "Drama".
 */
package com.pribenia.flix

val SafeAdultSeriesCategory: (String) -> String = {
    it.trim()
}
