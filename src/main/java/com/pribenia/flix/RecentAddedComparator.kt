/*
 * Sorts candidates by addedAt descending because the arguments are swapped: an addedAt of 200
 * comes before 100.
 */
package com.pribenia.flix

import kotlin.comparisons.compareValues

class RecentAddedComparator : Comparator<RecentAddedCandidate> {
    override fun compare(a: RecentAddedCandidate, b: RecentAddedCandidate): Int {
        return compareValues(b.addedAt, a.addedAt)
    }
}
