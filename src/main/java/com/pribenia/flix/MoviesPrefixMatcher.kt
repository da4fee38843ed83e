/*
 * True for strings starting with "movies|"; the match is case-sensitive and includes the pipe.
 */
package com.pribenia.flix

internal object MoviesPrefixMatcher : (String) -> Boolean {
        override fun invoke(text: String): Boolean = text.startsWith("movies|")
    }
