/*
 * Turns a picked image URI into a JPEG in the app cache for a profile upload. decodeScaled reads
 * the image already reduced toward MAX_EDGE, using a decoder target size from Android P onward and
 * power-of-two subsampling before that. createUploadFile then shrinks it to at most MAX_EDGE on
 * its longest side, compresses it at quality 88 and checks the file size. Any failure along the
 * way, including a rejected oversized source, yields null rather than an exception.
 */
package com.pribenia.flix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

object ProfileImageUtils {
    private const val MAX_EDGE = 1280
    /**
     * A 5 MiB cap on the written file; a larger JPEG counts as failure.
     */
    private const val MAX_BYTES = 5L * 1024L * 1024L

    fun createUploadFile(context: Context, uri: Uri): File? {
        val decoded = try {
            decodeScaled(context, uri)
        } catch (_: Throwable) {
            null
        } ?: return null
        var working = decoded

        try {
            val currentEdge = maxOf(working.width, working.height)
            // This matters mainly after the pre-P decode, which only gets within twice MAX_EDGE;
            // for example 2500x1500 gives scale 0.512 and becomes 1280x768.
            if (currentEdge > MAX_EDGE) {
                val scale = MAX_EDGE.toFloat() / currentEdge.toFloat()
                val width = (working.width * scale).toInt().coerceAtLeast(1)
                val height = (working.height * scale).toInt().coerceAtLeast(1)
                val resized = Bitmap.createScaledBitmap(working, width, height, true)
                working = resized
            }

            val safeName = "profile_upload_${System.nanoTime()}.jpg"
            val target = File(context.cacheDir, safeName)

            FileOutputStream(target).use { output ->
                val ok = working.compress(Bitmap.CompressFormat.JPEG, 88, output)
                check(ok)
                output.flush()
            }

            val produced = target.length()
            // An empty file or one over MAX_BYTES makes check throw, and the catch below returns
            // null.
            check(produced in 1..MAX_BYTES)
            return target
        } catch (_: Throwable) {
            return null
        } finally {
            // Both bitmaps are recycled on success and failure, since only the file leaves this
            // method; the identity check avoids recycling one bitmap twice when no resize
            // happened.
            if (working !== decoded && !working.isRecycled) {
                working.recycle()
            }
            if (!decoded.isRecycled) {
                decoded.recycle()
            }
        }
    }

    private fun decodeScaled(context: Context, uri: Uri): Bitmap? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val width = info.size.width.coerceAtLeast(1)
                val height = info.size.height.coerceAtLeast(1)
                val edge = max(width, height)

                // Sources over 40,000,000 pixels throw here, and createUploadFile's catch turns
                // that into null.
                require(width.toLong() * height.toLong() <= 40_000_000L) {
                    "Imagem com resolução muito alta"
                }

                // Example: 4000x3000 has edge 4000, scale 0.32, target 1280x960; images within
                // MAX_EDGE keep their size.
                val scale = if (edge > MAX_EDGE) MAX_EDGE.toFloat() / edge.toFloat() else 1f
                val targetWidth = (width * scale).toInt().coerceAtLeast(1)
                val targetHeight = (height * scale).toInt().coerceAtLeast(1)

                decoder.setTargetSize(targetWidth, targetHeight)
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }

            // The bounds pass only fills outWidth and outHeight; non-positive values mean the
            // stream was missing or undecodable.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            if (bounds.outWidth.toLong() * bounds.outHeight.toLong() > 40_000_000L) return null

            // Subsample by powers of two until the longest edge fits within twice the target edge
            var sample = 1
            // Example: a 5000-wide image stays above 2560 at sample 1 and drops to 2500 at sample
            // 2.
            while (max(bounds.outWidth / sample, bounds.outHeight / sample) > MAX_EDGE * 2) {
                sample *= 2
            }

            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            // The stream is reopened because the bounds pass consumed the first one; a null stream
            // gives a null bitmap.
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
        }
    }
}
