package com.pribenia.flix

import java.util.Comparator

private class HorarioThenByComparator<T>(
    private val baseComparator: Comparator<T>,
    private val activity: VxCorePanelActivity
) : Comparator<T> {

    override fun compare(left: T, right: T): Int {
        val baseCompare = baseComparator.compare(left, right)
        // Only ties on the base order reach the horario tiebreak.
        if (baseCompare != 0) return baseCompare

        // Both items must be SportGameItem or these casts throw.
        val leftItem = left as SportGameItem
        val rightItem = right as SportGameItem

        return compareValues(
            activity.horarioOrdenacaoPremium4(leftItem),
            activity.horarioOrdenacaoPremium4(rightItem)
        )
    }
}
