/*
 * Flags a movie as adult when AdultContentManager.isAdultHistoryContent accepts its nome and
 * category.
 */
package com.pribenia.flix

internal object WarmHomeAdultMovieFilter : (MovieItem) -> Boolean {
    override fun invoke(item: MovieItem): Boolean =
        AdultContentManager.isAdultHistoryContent(item.nome, item.category)
}
