/*
 * Manages the poster loader image that sits beside a card's ImageView in the same parent, found by
 * the id imgPosterLoader. show and fail blank the target's image and background, then cancel Glide
 * on the loader and hide it. hide only cancels and hides the loader. Each call returns silently on
 * a null target or on any exception.
 */
package com.pribenia.flix

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide

object PremiumCardLoaderHelper {

    fun show(target: ImageView?) {
        if (target == null) return
        try {
            target.setImageDrawable(null)
            target.setBackgroundColor(Color.TRANSPARENT)
            findLoader(target)?.let { loader ->
                try { Glide.with(loader).clear(loader) } catch (e: Exception) {}
                loader.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }

    fun hide(target: ImageView?) {
        if (target == null) return
        try {
            findLoader(target)?.let { it ->
                Glide.with(it).clear(it)
                it.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }

    fun fail(target: ImageView?) {
        if (target == null) return
        try {
            target.setImageDrawable(null)
            target.setBackgroundColor(Color.TRANSPARENT)
            findLoader(target)?.let {
                Glide.with(it).clear(it)
                it.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }

    private fun findLoader(target: ImageView): ImageView? {
        // Returns null when the target has no ViewGroup parent or the parent has no
        // imgPosterLoader view.
        val parent = target.parent as? ViewGroup ?: return null
        return parent.findViewById(R.id.imgPosterLoader)
    }
}
