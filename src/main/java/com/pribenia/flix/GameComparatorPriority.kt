/*
 * Chains a competition-priority tiebreak onto a base comparator, consulted only when the base
 * comparator reports a tie.
 */
package com.pribenia.flix

import kotlin.comparisons.compareValues

/**
 * Comparador com prioridade de competição
 */
class GameComparatorPriority<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val baseResult = base.compare(o1, o2)
        if (baseResult != 0) return baseResult
        
        val priorityA = FootballGameSettings.competitionPriority(((o1 as ClassificacaoActivity.GameItem).liga))
        val priorityB = FootballGameSettings.competitionPriority(((o2 as ClassificacaoActivity.GameItem).liga))
        
        // compareValues orders ascending, so lower priority values sort first; both items must be
        // GameItem or the casts throw.
        return compareValues(priorityA, priorityB)
    }
}
