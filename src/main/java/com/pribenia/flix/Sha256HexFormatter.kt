/*
 * Formats one byte as two lowercase hex digits; masking to 0..255 makes byte -16 become "f0".
 */
package com.pribenia.flix

internal object Sha256HexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
