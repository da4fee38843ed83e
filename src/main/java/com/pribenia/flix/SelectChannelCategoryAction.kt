/*
 * Callback that marks a channel category as selected, checks the row at position in the category
 * list and then shows that category's channels.
 */
package com.pribenia.flix

internal class SelectChannelCategoryAction(
    private val activity: VxCorePanelActivity,
    private val category: String,
    private val position: Int
) : () -> Unit {

    override fun invoke() {
        with(activity) {
            selectedChannelCategory = category
            listChannelCategories.setItemChecked(position, true)
            showChannelList(category)
        }
    }
}
