/*
 * Confirms that the developer credit label returned by AppConfig matches a stored encoded copy,
 * two 32-bit hashes and a native proof value, and refuses to continue otherwise. isTrusted runs
 * every check, and the assertTrusted variants turn a failure into a SecurityException. label and
 * bindCredit run the assertion before they read the label. bindCredit writes the label onto a
 * TextView and tags it with VIEW_PROOF, so verifyBoundCredit can later confirm both the text and
 * the tag.
 */
package com.pribenia.flix

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import kotlin.text.Charsets

object BrandIntegrityGuard {
    private const val EXPECTED_LENGTH = 24
    private const val EXPECTED_FNV = -1339216370
    private const val EXPECTED_MIX = -1288568527
    private const val EXPECTED_NATIVE_PROOF = 1551643642100734827L
    private const val VIEW_PROOF = 1243072979

    /**
     * Holds 24 entries, one per character of the expected label, matching EXPECTED_LENGTH;
     * matchesEncoded compares them index by index.
     */
    private val encodedLabel = intArrayOf(
        0x57, 0x56, 0x40, 0x56, 0x5D, 0x45, 0x5C, 0x5F,
        0x45, 0x5A, 0x57, 0x5C, 0x13, 0x43, 0x5C, 0x41,
        0x13, 0x67, 0x7B, 0x76, 0x75, 0x66, 0x7F, 0x7F
    )

    @JvmStatic
    fun label(): String {
        assertTrusted()
        return AppConfig.developerLabel()
    }

    @JvmStatic
    fun assertTrusted() {
        if (!isTrusted()) {
            throw SecurityException("Falha de integridade da identidade do aplicativo")
        }
    }

    @JvmStatic
    fun assertTrusted(activity: Activity) {
        if (isTrusted()) return
        // Wrapped in runCatching so that a failure while finishing the activities cannot stop the
        // SecurityException below.
        runCatching { activity.finishAffinity() }
        throw SecurityException("Falha de integridade da identidade do aplicativo")
    }

    @JvmStatic
    fun isTrusted(): Boolean {
        // If developerLabel throws, the value falls back to a string that fails the length check
        // of 24.
        val value = runCatching { AppConfig.developerLabel() }.getOrDefault("")
        // Comparing with trim() rejects any leading or trailing whitespace, even when the length
        // is right.
        if (value.length != EXPECTED_LENGTH || value.trim() != value) return false
        if (!matchesEncoded(value)) return false
        if (value.fnv1a() != EXPECTED_FNV) return false
        if (value.mixedHash() != EXPECTED_MIX) return false
        // The native proof is checked last, after the cheaper string checks; any exception it
        // throws counts as false.
        return runCatching { AppConfig.brandIntegrityCode() == EXPECTED_NATIVE_PROOF }
            .getOrDefault(false)
    }

    @JvmStatic
    fun bindCredit(view: TextView, sizeSp: Float, alpha: Float) {
        assertTrusted()
        val expected = AppConfig.developerLabel()
        // Text and description are only reassigned when they differ from the label.
        if (view.text?.toString() != expected) view.text = expected
        if (view.contentDescription?.toString() != expected) view.contentDescription = expected
        // verifyBoundCredit needs this tag together with the text.
        view.tag = VIEW_PROOF
        view.textSize = sizeSp
        // The clamp keeps the credit readable, so 0.9 becomes 0.72 and 0.1 becomes 0.28.
        view.alpha = alpha.coerceIn(0.28f, 0.72f)
        view.gravity = Gravity.CENTER
        view.textAlignment = View.TEXT_ALIGNMENT_CENTER
        view.typeface = Typeface.DEFAULT
        view.includeFontPadding = false
        view.visibility = View.VISIBLE
        view.isEnabled = true
        view.isClickable = false
        view.isLongClickable = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.setTextIsSelectable(false)
        view.filterTouchesWhenObscured = true
        view.setShadowLayer(2f, 0f, 1f, 0x78000000)
        view.bringToFront()
    }

    @JvmStatic
    fun verifyBoundCredit(view: TextView?): Boolean {
        if (view == null || !isTrusted()) return false
        val expected = AppConfig.developerLabel()
        // view.tag is Any?, so this equality holds only when the tag is the boxed Int VIEW_PROOF
        // set by bindCredit.
        return view.text?.toString() == expected && view.tag == VIEW_PROOF
    }

    // The expected label is stored with every character XOR-ed by 0x33.
    private fun matchesEncoded(value: String): Boolean {
        if (value.length != encodedLabel.size) return false
        return value.indices.all { index -> value[index].code xor 0x33 == encodedLabel[index] }
    }

    // 32-bit FNV-1a over the UTF-8 bytes.
    private fun String.fnv1a(): Int {
        // These are the 32-bit FNV-1a offset basis and prime written as a signed Int; the multiply
        // wraps on overflow, as the algorithm expects.
        var hash = -0x7ee3623b
        for (byte in toByteArray(Charsets.UTF_8)) {
            // Masking with 0xff turns a signed byte into 0..255, so byte -61 becomes 195 before
            // the xor.
            hash = hash xor (byte.toInt() and 0xff)
            hash *= 0x01000193
        }
        return hash
    }

    private fun String.mixedHash(): Int {
        var hash = 0x6d2b79f5
        for (byte in toByteArray(Charsets.UTF_8)) {
            hash = hash xor (byte.toInt() and 0xff)
            // Each byte is rotated, multiplied and then folded with its high 16 bits, so every
            // input byte affects all bits of the result.
            hash = hash.rotateLeft(5) * 0x45d9f3b
            hash = hash xor (hash ushr 16)
        }
        return hash
    }
}
