/*
 * File-private function value that ignores its string argument and always returns "?".
 */
package com.pribenia.flix

private val CountKidsMoviesPlaceholder: (String) -> String = {
    "?" // placeholder
}
