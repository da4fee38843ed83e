/*
 * Sorts strings ignoring case: each side is lowercased with the device's default locale first, so
 * "Rio" and "rio" compare as 0.
 */
package com.pribenia.flix

import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

class CaseInsensitiveStringComparator :
    Comparator<String> {
    override fun compare(
        o: String,
        o1: String
    ): Int {
        // Case-insensitive order in the default locale.
        return compareValues(
            o.lowercase(Locale.getDefault()),
            o1.lowercase(Locale.getDefault())
        )
    }
}
