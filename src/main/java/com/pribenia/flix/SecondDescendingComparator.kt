/*
 * Orders Pairs by their Int second value, largest first, because o2 is compared against o1.
 */
package com.pribenia.flix

import kotlin.Pair
import kotlin.comparisons.compareValues

class SecondDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues(
            (o2 as Pair<*, *>).second as Int,
            (o1 as Pair<*, *>).second as Int
        )
}
