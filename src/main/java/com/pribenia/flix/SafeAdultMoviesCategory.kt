/*
 * Trims surrounding whitespace from the category, e.g. "  Drama " becomes "Drama".
 */
package com.pribenia.flix

val SafeAdultMoviesCategory: (String) -> String = {
    it.trim()
}
