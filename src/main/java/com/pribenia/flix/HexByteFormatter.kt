/*
 * Formats one byte as two lowercase hex digits; masking with 0xFF turns byte -1 into "ff".
 */
package com.pribenia.flix

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
