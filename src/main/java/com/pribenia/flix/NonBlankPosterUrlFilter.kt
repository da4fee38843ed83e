/*
 * Keeps only the poster URLs that contain a non-whitespace character.
 */
package com.pribenia.flix

internal object NonBlankPosterUrlFilter : (String) -> Boolean {
    override fun invoke(url: String): Boolean = url.isNotBlank()
}
