/*
 * Keys a movie by movieId; if that is blank it uses url, then the normalized nome.
 */
package com.pribenia.flix

internal object WarmHomeMovieKey : (MovieItem) -> String {
    override fun invoke(item: MovieItem): String = Premium4StartupPreloader.run {
        item.movieId.ifBlank { item.url }.ifBlank { normalize(item.nome) }
    }
}
