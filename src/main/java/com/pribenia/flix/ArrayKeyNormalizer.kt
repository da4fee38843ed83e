/*
 * Makes a key from a string by trimming the ends and lowercasing in the device's default locale.
 */
package com.pribenia.flix

import java.util.Locale
import kotlin.jvm.functions.Function1

object ArrayKeyNormalizer : Function1<String, CharSequence> {
  override fun invoke(it: String): CharSequence =
    it.trim()
      .lowercase(Locale.getDefault())
}
