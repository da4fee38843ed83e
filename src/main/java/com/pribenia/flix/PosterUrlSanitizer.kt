/*
 * Adapts RemoteImageFailureGuard.sanitize to a function value and returns its result for each URL
 * unchanged.
 */
package com.pribenia.flix

internal object PosterUrlSanitizer : (String) -> String {
    override fun invoke(url: String): String = RemoteImageFailureGuard.sanitize(url)
}
