/*
 * Marks the captured card image as failed through PremiumCardLoaderHelper when invoked.
 */
package com.pribenia.flix

internal class ShelfCardFailAction(
    private val image: SafeImageView
) : () -> Unit {
    override fun invoke() {
        PremiumCardLoaderHelper.fail(image)
    }
}
