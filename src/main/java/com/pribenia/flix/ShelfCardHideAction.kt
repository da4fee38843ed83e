/*
 * Hides the captured card image through PremiumCardLoaderHelper when invoked.
 */
package com.pribenia.flix

internal class ShelfCardHideAction(
    private val image: SafeImageView
) : () -> Unit {
    override fun invoke() {
        PremiumCardLoaderHelper.hide(image)
    }
}
