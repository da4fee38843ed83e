/*
 * Accepts strings with at least one non-whitespace character and rejects empty or whitespace-only
 * ones.
 */
package com.pribenia.flix

internal object NonBlankUrlFilter : (String) -> Boolean {
    override fun invoke(url: String): Boolean = url.isNotBlank()
}
