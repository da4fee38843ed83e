/*
 * Movie predicate that answers false for every item it is given.
 */
package com.pribenia.flix

private object AdultMovieFilter : (MovieItem) -> Boolean {

    override fun invoke(item: MovieItem): Boolean {
        return false
    }
}
