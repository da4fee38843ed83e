/*
 * Lowercases a word in the default locale and title-cases its first character, so "hELLO" becomes
 * "Hello"; empty input returns empty.
 */
package com.pribenia.flix

import java.util.Locale

private object FranchiseWordCapitalizer : (String) -> CharSequence {
    override fun invoke(word: String): CharSequence {
        val lower = word.lowercase(Locale.getDefault())
        return if (lower.isEmpty()) {
            lower
        } else {
            val first = lower[0].titlecase(Locale.getDefault())
            val remainder = lower.substring(1)
            "$first$remainder"
        }
    }
}
