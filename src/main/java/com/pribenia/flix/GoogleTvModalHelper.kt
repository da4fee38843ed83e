/*
 * Builds a dialog in code from an Options value and shows it. Its single button dismisses it, and
 * an optional once-per-second tick dismisses it automatically, showing a countdown on the button
 * if asked. Every dismissal stops the pending tick and then runs onDismiss.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * The app's TV modal: title, message, an optional image (URL), one button, optional auto close
 * with a countdown on the button.
 */
object GoogleTvModalHelper {

    /**
     * By default there is no image, no auto close, an "OK" button, no countdown, no dimming, and
     * the back key can close the dialog.
     */
    data class Options(
        val title: String,
        val message: String,
        val imageUrl: String = "",
        val autoCloseSeconds: Int = 0,
        val primaryButtonText: String = "OK",
        val showCountdown: Boolean = false,
        val hasBackdrop: Boolean = false,
        val cancelable: Boolean = true,
        val onDismiss: (() -> Unit)? = null
    )

    fun show(activity: Activity, options: Options): Dialog? {
        /**
         * For a finishing or destroyed activity nothing is shown and onDismiss never runs.
         */
        if (activity.isFinishing || activity.isDestroyed) return null
        val density = activity.resources.displayMetrics.density
        /**
         * Density-independent units become pixels, with truncation. At density 1.5, 28 becomes 42.
         */
        fun dp(value: Int) = (value * density).toInt()
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(24), dp(28), dp(20))
            setBackgroundColor(Color.rgb(24, 26, 34))
        }
        root.addView(TextView(activity).apply {
            text = options.title
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        })
        /**
         * The image is added only for a non-blank URL, as a 160 dp square. Exceptions thrown by
         * the Glide call are swallowed.
         */
        if (options.imageUrl.isNotBlank()) {
            val image = ImageView(activity)
            root.addView(image, LinearLayout.LayoutParams(dp(160), dp(160)).apply { topMargin = dp(14) })
            runCatching { Glide.with(activity).load(options.imageUrl).into(image) }
        }
        root.addView(TextView(activity).apply {
            text = options.message
            setTextColor(Color.rgb(200, 206, 218))
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(18))
        })
        val button = Button(activity).apply {
            text = options.primaryButtonText
            setOnClickListener { dialog.dismiss() }
        }
        root.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.setContentView(root)
        dialog.setCancelable(options.cancelable)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        /**
         * Without a backdrop the dim amount is 0, so the screen behind keeps its full brightness.
         */
        if (!options.hasBackdrop) dialog.window?.setDimAmount(0f)

        val handler = Handler(Looper.getMainLooper())
        var left = options.autoCloseSeconds
        val tick = object : Runnable {
            override fun run() {
                // A tick that finds the dialog already closed stops, which also ends the chain.
                if (!dialog.isShowing) return
                // Trace with autoCloseSeconds 3 and showCountdown: the button shows "OK (3)", then
                // "OK (2)", then "OK (1)". The next tick, about three seconds after show, finds
                // left at 0 and dismisses.
                if (left <= 0) {
                    dialog.dismiss()
                    return
                }
                if (options.showCountdown) button.text = "${options.primaryButtonText} ($left)"
                left--
                handler.postDelayed(this, 1_000L)
            }
        }
        dialog.setOnDismissListener {
            // Removing the pending tick keeps a dialog closed early from being ticked again.
            handler.removeCallbacks(tick)
            options.onDismiss?.invoke()
        }
        dialog.show()
        button.requestFocus()
        /**
         * The first tick runs only after show, since a tick on a hidden dialog returns at once.
         */
        if (options.autoCloseSeconds > 0) tick.run()
        return dialog
    }
}
