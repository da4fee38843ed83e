/*
 * On a tie in the wrapped comparator, the LiveItem whose semQualidadeCanal(nome) result is shorter
 * sorts first; a nonzero base result is returned unchanged.
 */
package com.pribenia.flix

import kotlin.comparisons.compareValues

class SemQualidadeThenByComparator<T>(
    private val comparator: Comparator<T>,
    private val activity: VxLauncherBridgeActivity
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val base = comparator.compare(o1, o2)
        if (base != 0) return base
        val c1 = o1 as LiveItem
        val c2 = o2 as LiveItem
        return compareValues(activity.semQualidadeCanal(c1.nome).length, activity.semQualidadeCanal(c2.nome).length)
    }
}
