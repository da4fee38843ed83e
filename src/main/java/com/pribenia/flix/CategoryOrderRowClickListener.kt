package com.pribenia.flix

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlin.jvm.internal.Ref

/**
 * Forwards each click, with the captured state, to GoogleTvConfigModal.onCategoryOrderRowClick; counter
 * and target are shared refs, so changes there reach every holder. type is the category order
 * type (CategoryOrderManager.TYPE_*) whose rows the editor shows.
 */
class CategoryOrderRowClickListener(
    private val counter: Ref.IntRef,
    private val position: Int,
    private val items: ArrayList<*>,
    private val progress: ProgressBar,
    private val layout: LinearLayout,
    private val activity: Activity,
    private val target: Ref.ObjectRef<*>,
    private val type: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        GoogleTvConfigModal.onCategoryOrderRowClick(
            counter,
            position,
            items,
            progress,
            layout,
            activity,
            target,
            type,
            view
        )
    }
}
