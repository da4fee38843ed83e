/*
 * Applies a base comparator, then breaks its ties by comparing RetroPlatform names in natural
 * string order.
 */
package com.pribenia.flix

import java.util.Comparator

internal class RetroPlatformNameTieBreaker<T>(private val baseComparator: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val primaryComparison = baseComparator.compare(o1, o2)
        if (primaryComparison != 0) {
            return primaryComparison
        }

        val left = (o1 as KidsContentActivity.RetroPlatform).name
        val right = (o2 as KidsContentActivity.RetroPlatform).name
        // On a base tie, names "Zeta" and "Atari" give a positive result, placing "Atari" first.
        return compareValues(left, right)
    }
}
