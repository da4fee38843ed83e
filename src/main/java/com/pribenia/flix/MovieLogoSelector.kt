/*
 * Maps a movie item to its logo string as a reusable function object.
 */
package com.pribenia.flix

internal object MovieLogoSelector : (MovieItem) -> String {
    override fun invoke(item: MovieItem): String = item.logo
}
