package com.pribenia.flix

internal object HexByteFormatterTwo : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
