/*
 * Equal game counts compare as zero.
 */
package com.pribenia.flix

import java.util.Comparator

// Orders platforms by game count, highest first.
internal class RetroPlatformGameCountComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Swapping the arguments reverses the order: counts 5 and 3 give a negative result, so 5
        // sorts first.
        return compareValues(
            (o2 as KidsContentActivity.RetroPlatform).gameCount,
            (o1 as KidsContentActivity.RetroPlatform).gameCount
        )
    }
}
