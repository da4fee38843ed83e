package com.pribenia.flix

internal object HexByteFormatterOne : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
