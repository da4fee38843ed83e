/*
 * Builds a centred TextView whose text is rebuilt at runtime from an XOR-masked int table; view()
 * calls text() and styles the label, with compact mode making it smaller, non-bold and more
 * transparent.
 */
package com.pribenia.flix

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView

object TheFullSignature {

    private val P = intArrayOf(30, 63, 41, 53, 52, 44, 53, 54, 44, 51, 62, 53, 122, 57, 53, 55, 122, 170, 197, 200, 198, 122, 42, 53, 40, 122, 14, 18, 31, 28, 15, 22, 22)
    private const val K = 90

    fun text(): String {
        return try {
            // Each entry is XORed with K and cut to a byte, then the bytes are read as UTF-8; any
            // exception yields an empty string.
            val bytes = P.map { (it xor K).toByte() }.toByteArray()
            String(bytes, Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }

    fun view(context: Context, compact: Boolean = false): TextView {
        return TextView(context).apply {
            text = this@TheFullSignature.text()
            setTextColor(
                Color.argb(
                    if (compact) 150 else 210,
                    255,
                    255,
                    255
                )
            )
            textSize = if (compact) 9.5f else 12.5f
            typeface = Typeface.create(
                Typeface.DEFAULT,
                if (compact) Typeface.NORMAL else Typeface.BOLD
            )
            gravity = Gravity.CENTER
            includeFontPadding = false
            alpha = if (compact) 0.72f else 0.94f
            setPadding(dp(context, 4), dp(context, 2), dp(context, 4), dp(context, 2))
            background = null
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest; for example 4 dp at density 2.0 gives 4 * 2.0 +
     * 0.5 = 8.5, truncated to 8.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
