/*
 * Walks a view hierarchy depth first, cancelling Glide requests and dropping the drawable on every
 * ImageView so their bitmaps can be released. clearActivity starts this walk from the window's
 * decor view. Each step catches its own exception, so one failing view does not stop the rest.
 */
package com.pribenia.flix

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageViewCleanup {

    /**
     * Libera referências de ImageViews na hierarquia (clear Glide + setImageDrawable(null)).
     */
    fun clearTree(root: View?) {
        if (root == null) return

        if (root is ImageView) {
            try {
                Glide.with(root).clear(root)
            } catch (e: Exception) {
            }
            try {
                root.setImageDrawable(null)
            } catch (e: Exception) {
            }
        }

        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                clearTree(root.getChildAt(i))
            }
        }
    }

    fun clearActivity(activity: Activity?) {
        if (activity == null) return
        try {
            clearTree(activity.window?.decorView)
        } catch (e: Exception) {
        }
    }
}
