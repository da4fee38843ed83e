package com.pribenia.flix

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView for posters and logos loaded in lists: a bitmap that was recycled or failed while the
 * view drew is dropped instead of crashing the screen.
 */
class SafeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        } catch (_: RuntimeException) {
            setImageDrawable(null)
        }
    }
}
