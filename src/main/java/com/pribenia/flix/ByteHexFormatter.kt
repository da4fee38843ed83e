/*
 * Formats one byte as two uppercase hex digits; -1 becomes FF.
 */
package com.pribenia.flix

import kotlin.jvm.functions.Function1

object ByteHexFormatter : Function1<Byte, CharSequence> {
  override fun invoke(b: Byte): CharSequence = "%02X".format(b)
}
