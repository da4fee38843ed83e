/*
 * Callback that hands the shelf image to PremiumCardLoaderHelper.fail.
 */
package com.pribenia.flix

internal class ShelfImageFailAction(
    private val image: SafeImageView
) : () -> Unit {

    override fun invoke() {
        PremiumCardLoaderHelper.fail(image)
    }
}
