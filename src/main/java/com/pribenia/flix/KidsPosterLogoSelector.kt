/*
 * Returns the logo of the movie, series or live item held by a kids entry. Because the when has no
 * else, a new Item subtype needs its own branch here.
 */
package com.pribenia.flix

internal object KidsPosterLogoSelector : (KidsContentAdapter.Item) -> String {
    override fun invoke(item: KidsContentAdapter.Item): String = when (item) {
                    is KidsContentAdapter.Item.Movie -> item.item.logo
                    is KidsContentAdapter.Item.Series -> item.item.logo
                    is KidsContentAdapter.Item.Live -> item.item.logo
                }
}
