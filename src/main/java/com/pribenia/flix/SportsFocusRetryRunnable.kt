/*
 * Retries moving focus from the open-channel button down to the first sports game card, because
 * that card may not be attached yet. The pending flag and the attempt counter are shared Ref
 * holders, so the caller and every retry see the same values.
 */
package com.pribenia.flix

import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

internal class SportsFocusRetryRunnable(
    private val pendingSportsFocusDown: Ref.BooleanRef,
    private val activity: VxCorePanelActivity,
    private val attempts: Ref.IntRef,
    private val btnOpenChannel: TextView,
    private val recycler: RecyclerView,
    private val hub: LinearLayout
) : Runnable {
    override fun run() {
        // Stops once the request is cleared or the user has left the sports hub.
        if (!pendingSportsFocusDown.element || activity.currentSection != VxCorePanelActivity.Section.SPORTS || !activity.catalogHubVisible) return
        if (VxCorePanelActivity.focusFirstSportsGameCardRequestNow(recycler, hub, pendingSportsFocusDown, btnOpenChannel)) return
        attempts.element += 1
        // Retries every 60 ms for at most 8 attempts, and only while the button still holds focus.
        if (attempts.element < 8 && btnOpenChannel.hasFocus()) recycler.postDelayed(this, 60)
    }
}
