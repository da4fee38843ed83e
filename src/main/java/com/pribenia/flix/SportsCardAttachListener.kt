/*
 * Sets up each sports game card as RecyclerView attaches it, so both new and recycled views get
 * the same handling with the open-channel button. Detaching does nothing.
 */
package com.pribenia.flix

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class SportsCardAttachListener(
    private val recycler: RecyclerView,
    private val btnOpenChannel: TextView
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(view: View) {
        VxCorePanelActivity.configureSportsGameCard(recycler, btnOpenChannel, view)
    }

    override fun onChildViewDetachedFromWindow(view: View) = Unit
}
