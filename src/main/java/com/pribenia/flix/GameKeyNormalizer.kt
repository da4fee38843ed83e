/*
 * Trims a string and lowercases it in the default locale, giving a comparison key.
 */
package com.pribenia.flix

import java.util.Locale
import kotlin.jvm.functions.Function1

object GameKeyNormalizer : Function1<String, CharSequence> {
  override fun invoke(it: String): CharSequence = it.trim().lowercase(Locale.getDefault())
}
