/*
 * Callback that only calls showAdultDetail on the settings activity.
 */
package com.pribenia.flix

internal class FillMenuAdultDetail(
    private val activity: GoogleTvSettingsActivity
) : Function0<Unit> {
    override fun invoke() = activity.showAdultDetail()
}
