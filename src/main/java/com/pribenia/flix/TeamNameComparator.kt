package com.pribenia.flix

import kotlin.comparisons.compareValues

/**
 * Comparador de nome de time normalizado
 */
class TeamNameComparator<T> : Comparator<T> {
    /**
     * Names compare by their normalized form. Both arguments must be String.
     */
    override fun compare(o1: T, o2: T) = 
        compareValues(FootballGameSettings.normalize((o1 as String)), FootballGameSettings.normalize((o2 as String)))
}
