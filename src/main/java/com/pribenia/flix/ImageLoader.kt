/*
 * Loads images into ImageViews through Glide and can show a bundled drawable directly. The main
 * load path trims the URL and skips work when the view's Activity is finishing or destroyed. A
 * blank URL clears the view to the fallback or to nothing. Any other URL gets a center-cropped,
 * RGB_565, non-animated request, sized from the layout params when they are fixed. Exceptions from
 * Glide or the view are swallowed here.
 */
package com.pribenia.flix

import android.app.Activity
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy

object ImageLoader {

    /**
     * Carrega a imagem no ImageView usando Glide com RGB_565 e sem transições por frame.
     */
    fun load(imageView: ImageView, imageUrl: String) {
        load(imageView, imageUrl, fallbackRes = null)
    }

    fun load(imageView: ImageView, imageUrl: String, @DrawableRes fallbackRes: Int?) {
        val url = imageUrl.trim()
        // Only Activity contexts are checked, since Glide.with throws for a destroyed Activity.
        val activityContext = imageView.context as? Activity
        if (activityContext != null && (activityContext.isFinishing || activityContext.isDestroyed)) return

        if (url.isBlank()) {
            try {
                Glide.with(imageView).clear(imageView)
                if (fallbackRes != null) imageView.setImageResource(fallbackRes) else imageView.setImageDrawable(null)
            } catch (e: Exception) {
            }
            return
        }

        try {
            // Missing params, 0, MATCH_PARENT (-1) and WRAP_CONTENT (-2) fail the positive check
            // below, so Glide then measures the view itself.
            val targetWidth = imageView.layoutParams?.width ?: 0
            val targetHeight = imageView.layoutParams?.height ?: 0

            var requestBuilder = Glide.with(imageView)
                .load(url)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .thumbnail(0.18f)
                .centerCrop()

            if (fallbackRes != null) {
                requestBuilder = requestBuilder
                    .placeholder(fallbackRes)
                    .error(fallbackRes)
                    .fallback(fallbackRes)
            }

            if (targetWidth > 0 && targetHeight > 0) {
                requestBuilder.override(targetWidth, targetHeight).into(imageView)
            } else {
                requestBuilder.into(imageView)
            }
        } catch (e: Exception) {
            // When the fallback is null, the view keeps whatever it last showed.
            if (fallbackRes != null) {
                try {
                    imageView.setImageResource(fallbackRes)
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /** True when the address is not a web URL, so a bundled image is shown instead. */
    fun isLocal(url: String): Boolean =
        !url.trim().startsWith("http://", true) && !url.trim().startsWith("https://", true)

    fun showDrawable(imageView: ImageView, @DrawableRes res: Int) {
        try {
            imageView.setImageResource(res)
        } catch (e: Exception) {
        }
    }

    fun showImage(imageView: ImageView, url: String, @DrawableRes placeholder: Int? = null, width: Int, height: Int) {
        try {
            var request = Glide.with(imageView).load(url).override(width, height).dontAnimate()
            if (placeholder != null) request = request.placeholder(placeholder).error(placeholder)
            request.into(imageView)
        } catch (e: Exception) {
        }
    }
}
