/*
 * Orders standings by numeric position, so "2" sorts before "10". Positions that are not integers,
 * such as "-" or blank, compare as Int.MAX_VALUE and sort last.
 */
package com.pribenia.flix

internal class SportsStandingPositionComparator : Comparator<SportsStandingPreviewItem> {
    override fun compare(first: SportsStandingPreviewItem, second: SportsStandingPreviewItem): Int {
        return compareValues(
            first.position.toIntOrNull() ?: Int.MAX_VALUE,
            second.position.toIntOrNull() ?: Int.MAX_VALUE
        )
    }
}
