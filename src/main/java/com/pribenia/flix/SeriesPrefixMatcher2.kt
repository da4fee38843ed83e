/*
 * File-private copy of SeriesPrefixMatcher with the same case-sensitive "series|" prefix test.
 */
package com.pribenia.flix

private object SeriesPrefixMatcher2 : (String) -> Boolean {
        override fun invoke(text: String): Boolean = text.startsWith("series|")
    }
