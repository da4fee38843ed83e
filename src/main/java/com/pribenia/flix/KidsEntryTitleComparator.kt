/*
 * Compares KidsEntry items by title after the activity's normalizar step has processed each one.
 */
package com.pribenia.flix

import java.util.Comparator

internal class KidsEntryTitleComparator<T>(private val activity: KidsContentActivity) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Elements that are not a KidsEntry throw ClassCastException here.
        val left = activity.normalizar((o1 as KidsContentActivity.KidsEntry).title())
        val right = activity.normalizar((o2 as KidsContentActivity.KidsEntry).title())
        return compareValues(left, right)
    }
}
