/*
 * Maps a SportChannel to its nome, for use as a joinToString transform.
 */
package com.pribenia.flix

import kotlin.jvm.functions.Function1

object PlayerChannelNameSelector : Function1<SportChannel, CharSequence> {
  override fun invoke(it: SportChannel): CharSequence = it.nome
}
