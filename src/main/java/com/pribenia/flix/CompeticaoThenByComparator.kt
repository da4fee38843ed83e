/*
 * Returns the wrapped comparator's result when it is nonzero, and otherwise orders by competicao,
 * lowercased in the default locale.
 */
package com.pribenia.flix

import java.util.Locale
import kotlin.comparisons.compareValues

class CompeticaoThenByComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val base = comparator.compare(o1, o2)
        if (base != 0) return base
        // A tie assumes both elements are SportGameItem.
        val g1 = o1 as SportGameItem
        val g2 = o2 as SportGameItem
        return compareValues(g1.competicao.lowercase(Locale.getDefault()), g2.competicao.lowercase(Locale.getDefault()))
    }
}
