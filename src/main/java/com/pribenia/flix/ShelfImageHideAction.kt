/*
 * Callback that hands the shelf image to PremiumCardLoaderHelper.hide.
 */
package com.pribenia.flix

internal class ShelfImageHideAction(
    private val image: SafeImageView
) : () -> Unit {

    override fun invoke() {
        PremiumCardLoaderHelper.hide(image)
    }
}
