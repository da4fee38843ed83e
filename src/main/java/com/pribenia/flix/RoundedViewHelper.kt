package com.pribenia.flix

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips a view (card, poster frame or image) to rounded corners of [radiusDp]. */
object RoundedViewHelper {
    @JvmStatic
    fun apply(view: View?, radiusDp: Int) {
        if (view == null) return
        val radiusPx = radiusDp * view.resources.displayMetrics.density
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(target: View, outline: Outline) {
                outline.setRoundRect(0, 0, target.width, target.height, radiusPx)
            }
        }
        view.clipToOutline = true
    }
}
