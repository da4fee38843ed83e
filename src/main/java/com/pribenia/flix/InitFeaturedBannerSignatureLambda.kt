/*
 * Builds the hero key for a featured banner item with premium4HeroKey, using the backdrop URL when
 * it is non-blank and the poster URL otherwise.
 */
package com.pribenia.flix

internal class InitFeaturedBannerSignatureLambda(
    private val activity: VxCorePanelActivity
) : (TmdbShelfItem) -> CharSequence {
    override fun invoke(next: TmdbShelfItem): CharSequence {
        val nextImage = if (!next.backdropUrl.isNullOrBlank()) next.backdropUrl else next.posterUrl
        return activity.premium4HeroKey(next, nextImage)
    }
}
