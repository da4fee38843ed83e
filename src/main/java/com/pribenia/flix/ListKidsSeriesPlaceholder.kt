/*
 * Public function value that ignores its string argument and always returns "?".
 */
package com.pribenia.flix

val ListKidsSeriesPlaceholder: (String) -> String = {
    "?" // placeholder
}
