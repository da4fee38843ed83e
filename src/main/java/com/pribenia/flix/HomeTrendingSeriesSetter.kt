/*
 * Callback that stores a shelf item, or null, as the activity's homeTrendingSeries.
 */
package com.pribenia.flix

internal class HomeTrendingSeriesSetter(
    private val activity: VxCorePanelActivity
) : (TmdbShelfItem?) -> Unit {

    override fun invoke(item: TmdbShelfItem?) {
        activity.homeTrendingSeries = item
    }
}
