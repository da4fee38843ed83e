package com.pribenia.flix

// Formats one digest byte as two lower-case hex digits.
internal object Sha256ByteFormatterA : Function1<Byte, CharSequence> {
    /**
     * A Byte prints unsigned with two digits, so -1 becomes ff.
     */
    override fun invoke(it: Byte): CharSequence = String.format("%02x", it)
}
