/*
 * Keeps the wrapped comparator's order and breaks its ties by comparing what the activity's
 * horarioOrdenacaoHome returns for each SportGameItem, calling it twice per tie.
 */
package com.pribenia.flix

import kotlin.comparisons.compareValues

class HorarioThenByComparator<T>(
    private val comparator: Comparator<T>,
    private val activity: VxLauncherBridgeActivity
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val base = comparator.compare(o1, o2)
        if (base != 0) return base
        val g1 = o1 as SportGameItem
        val g2 = o2 as SportGameItem
        return compareValues(activity.horarioOrdenacaoHome(g1), activity.horarioOrdenacaoHome(g2))
    }
}
