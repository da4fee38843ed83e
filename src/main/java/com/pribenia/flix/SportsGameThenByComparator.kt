/*
 * Keeps the wrapped comparator's order and breaks ties by the activity's sort time for each game.
 */
package com.pribenia.flix

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class SportsGameThenByComparator<T>(
    private val comparator: Comparator<T>,
    private val activity: VxCorePanelActivity
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        return if (primary != 0) primary else {
            // Runs only on a tie. The casts require both elements to be SportGameItem, and
            // compareValues puts a null value first.
            compareValues(
                activity.horarioOrdenacaoPremium4(a as SportGameItem),
                activity.horarioOrdenacaoPremium4(b as SportGameItem)
            )
        }
    }
}
