package com.pribenia.flix

import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

class CaseInsensitiveStringComparator<T> :
    Comparator<Any?> {
    override fun compare(
        o: Any?,
        o1: Any?
    ): Int {
        // Case-insensitive order in the default locale; both arguments must be non-null Strings or
        // the cast throws.
        val s = (o as String).lowercase(Locale.getDefault())
        return compareValues(
            s,
            (o1 as String).lowercase(Locale.getDefault())
        )
    }
}
