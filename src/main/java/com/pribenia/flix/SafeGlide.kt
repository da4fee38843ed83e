/*
 * Wraps Glide so image views get their placeholder instead of a request when the model is null or
 * cleans to blank. If the view's activity is finishing, no request is made. String models go
 * through RemoteImageFailureGuard first: normalize for TMDB URLs and sanitize for others. TMDB
 * images also get ARGB decoding, a longer timeout and full disk caching. load passes results to
 * that guard through a listener, and preloadBlocking downloads on the calling thread for up to 12
 * seconds. clear releases a view's request and image. Glide calls sit inside try blocks, so
 * failures end in a placeholder or a false result.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Carga protegida de imágenes.
 *
 * Este wrapper evita pasar modelos vacíos o nulos a Glide, valida el contexto y muestra
 * el placeholder si la carga no se puede iniciar.
 */
object SafeGlide {
    private fun options(
        targetWidth: Int,
        targetHeight: Int,
        centerCrop: Boolean,
        fitCenter: Boolean,
        preferQuality: Boolean = false,
        preferTmdbDisk: Boolean = false
    ): RequestOptions {
        // ARGB_8888 is used when quality is requested or fitCenter is on. All other loads use
        // RGB_565, which takes two bytes per pixel instead of four.
        val decodeFormat = when {
            preferQuality || fitCenter -> DecodeFormat.PREFER_ARGB_8888
            else -> DecodeFormat.PREFER_RGB_565
        }
        // ALL keeps both the original download and transformed results on disk for TMDB images.
        // Other images use Glide's automatic choice.
        val cache = if (preferTmdbDisk) DiskCacheStrategy.ALL else DiskCacheStrategy.AUTOMATIC

        // Hardware bitmaps are disallowed for every load. The timeout is 15000 ms for quality
        // loads and 10000 ms otherwise.
        var options = RequestOptions()
            .diskCacheStrategy(cache)
            .skipMemoryCache(false)
            .dontAnimate()
            .disallowHardwareConfig()
            .format(decodeFormat)
            .timeout(if (preferQuality) 15_000 else 10_000)

        // The size override applies only when both dimensions are positive. A 0 in either leaves
        // sizing to the target view.
        if (targetWidth > 0 && targetHeight > 0) {
            options = options.override(targetWidth, targetHeight)
        }
        // When both flags are true, fitCenter is applied after centerCrop.
        if (centerCrop) options = options.centerCrop()
        if (fitCenter) options = options.fitCenter()
        return options
    }

    private fun isTmdb(model: Any?): Boolean {
        // Matching is a case-insensitive substring test on the model's string form, and a null
        // model gives false.
        val value = model?.toString()?.lowercase().orEmpty()
        return value.contains("image.tmdb.org") || value.contains("themoviedb.org/t/p")
    }

    /**
     * Returns null for a finishing or destroyed activity, or when Glide.with throws. Callers treat
     * null as a reason to skip the load.
     */
    private fun manager(view: View): RequestManager? {
        return try {
            val context = view.context
            if (context is Activity) {
                if (context.isFinishing || context.isDestroyed) null else Glide.with(context)
            } else {
                Glide.with(view)
            }
        } catch (_: Exception) {
            null
        }
    }

    fun load(
        target: ImageView?,
        model: Any?,
        width: Int = 0,
        height: Int = 0,
        centerCrop: Boolean = false,
        fitCenter: Boolean = false,
        placeholder: Drawable? = null,
        placeholderRes: Int = 0,
        errorRes: Int = 0,
        roundedDp: Int = 0
    ) {
        if (target == null) return

        // The raw string form, taken before cleaning, is the key handed to the failure listener.
        // The request itself uses the cleaned model.
        val urlKey = model?.toString().orEmpty()
        // Null models and strings that clean to blank show the placeholder and return without a
        // request. Non-string models go to Glide unchanged.
        val usableModel: Any? = when (model) {
            is String -> {
                val cleaned = if (isTmdb(model)) RemoteImageFailureGuard.normalize(model) else RemoteImageFailureGuard.sanitize(model)
                if (cleaned.isBlank()) {
                    try {
                        target.setImageDrawable(placeholder)
                    } catch (_: Exception) {
                    }
                    return
                }
                cleaned
            }
            null -> {
                try {
                    target.setImageDrawable(placeholder)
                } catch (_: Exception) {
                }
                return
            }
            else -> model
        }

        try {
            // With no usable manager, the view is left as it is and no placeholder is set.
            val rm = manager(target) ?: return
            var request = rm.load(usableModel)
                .apply(
                    if (roundedDp > 0) {
                        // Rounded mode ignores the caller's crop flags for the transform and
                        // always center-crops before rounding. The radius converts dp to pixels,
                        // so 8 dp at density 2.75 becomes 22 px, and it never drops below 1.
                        options(width, height, centerCrop = false, fitCenter = false, preferQuality = isTmdb(usableModel) || fitCenter, preferTmdbDisk = isTmdb(usableModel))
                            .transform(
                                MultiTransformation(
                                    CenterCrop(),
                                    RoundedCorners(
                                        (roundedDp * target.resources.displayMetrics.density)
                                            .toInt()
                                            .coerceAtLeast(1)
                                    )
                                )
                            )
                    } else {
                        // Without rounding, the caller's size and crop flags pass straight to
                        // options.
                        options(width, height, centerCrop, fitCenter, preferQuality = isTmdb(usableModel) || fitCenter, preferTmdbDisk = isTmdb(usableModel))
                    }
                )
                .listener(
                    RemoteImageFailureGuard.drawableListener(
                        urlKey,
                        { PremiumCardLoaderHelper.fail(target) },
                        { PremiumCardLoaderHelper.hide(target) }
                    )
                )

            // If both placeholder forms are given, the resource one is applied second and replaces
            // the drawable.
            if (placeholder != null) request = request.placeholder(placeholder)
            if (placeholderRes != 0) request = request.placeholder(placeholderRes)
            if (errorRes != 0) request = request.error(errorRes)

            request.into(target)
        } catch (_: Exception) {
            // If setting up the request throws, the placeholder is shown. When there is no
            // placeholder, the bitmap is also cleared.
            try {
                target.setImageDrawable(placeholder)
            } catch (_: Exception) {
            }
            try {
                if (placeholder == null) target.setImageBitmap(null)
            } catch (_: Exception) {
            }
        }
    }

    fun preloadBlocking(
        context: Context,
        model: Any?,
        width: Int = 0,
        height: Int = 0
    ): Boolean {
        // Input that is blank, or that cleans to blank, returns false without starting a request.
        val raw = model?.toString().orEmpty().trim()
        if (raw.isBlank()) return false

        val sanitized = if (isTmdb(raw)) RemoteImageFailureGuard.normalize(raw) else RemoteImageFailureGuard.sanitize(raw)
        if (sanitized.isBlank()) return false

        // The future is declared outside the try so the catch block can release a request that was
        // already submitted.
        var future: FutureTarget<File>? = null
        return try {
            future = Glide.with(context.applicationContext)
                .downloadOnly()
                .load(sanitized)
                .apply(options(width, height, false, false, preferQuality = isTmdb(sanitized), preferTmdbDisk = isTmdb(sanitized)))
                .submit()
            // Blocks the calling thread for up to 12 seconds, so callers need a background thread.
            // A timeout or load error throws and lands in the catch.
            future.get(12, TimeUnit.SECONDS)
            try {
                // The request is released once the file has been fetched, before success is
                // recorded.
                Glide.with(context.applicationContext).clear(future)
            } catch (_: Exception) {
            }
            RemoteImageFailureGuard.recordSuccess(sanitized)
            true
        } catch (_: Exception) {
            try {
                if (future != null) Glide.with(context.applicationContext).clear(future)
            } catch (_: Exception) {
            }
            // Failures are recorded only for non-TMDB URLs.
            if (!isTmdb(sanitized)) RemoteImageFailureGuard.recordFailure(sanitized)
            false
        }
    }

    fun clear(target: ImageView?) {
        if (target == null) return
        try {
            // Any pending request for the view is cancelled before its image is set to null.
            manager(target)?.clear(target)
        } catch (_: Exception) {
        }
        try {
            target.setImageDrawable(null)
        } catch (_: Exception) {
        }
        try {
            target.setImageBitmap(null)
        } catch (_: Exception) {
        }
    }
}
