/*
 * True for strings starting with "series|"; the match is case-sensitive and includes the pipe.
 */
package com.pribenia.flix

internal object SeriesPrefixMatcher : (String) -> Boolean {
        override fun invoke(text: String): Boolean = text.startsWith("series|")
    }
