/*
 * Callback that stores a shelf item, or null, as the activity's homeTrendingMovie.
 */
package com.pribenia.flix

internal class HomeTrendingMovieSetter(
    private val activity: VxCorePanelActivity
) : (TmdbShelfItem?) -> Unit {

    override fun invoke(item: TmdbShelfItem?) {
        activity.homeTrendingMovie = item
    }
}
