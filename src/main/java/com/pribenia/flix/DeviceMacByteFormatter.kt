package com.pribenia.flix

// Formats one MAC address byte as two upper-case hex digits.
internal object DeviceMacByteFormatter : Function1<Byte, CharSequence> {
    /**
     * A Byte prints unsigned with two digits, so -1 becomes FF.
     */
    override fun invoke(it: Byte): CharSequence = "%02X".format(it)
}
