/*
 * Turns a byte into two uppercase hex digits; a negative byte such as -1 gives FF.
 */
package com.pribenia.flix

private object MacByteFormatter : (Byte) -> CharSequence {
        override fun invoke(value: Byte): CharSequence {
            return String.format("%02X", value)
        }
    }
