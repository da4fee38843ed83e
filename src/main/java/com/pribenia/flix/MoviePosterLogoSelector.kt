/*
 * Function object that maps a movie item to its logo string unchanged.
 */
package com.pribenia.flix

internal object MoviePosterLogoSelector : (MovieItem) -> String {
    override fun invoke(it: MovieItem): String = it.logo
}
