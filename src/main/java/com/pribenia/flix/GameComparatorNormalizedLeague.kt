/*
 * Chains a league-name tiebreak onto a base comparator, so the base result wins unless it is zero.
 */
package com.pribenia.flix

import kotlin.comparisons.compareValues

/**
 * Comparador por nome de liga normalizado
 */
class GameComparatorNormalizedLeague<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val baseResult = base.compare(o1, o2)
        if (baseResult != 0) return baseResult
        
        // Both arguments must be GameItem or the casts throw; league names are compared after
        // normalize.
        return compareValues(
            FootballGameSettings.normalize(((o1 as ClassificacaoActivity.GameItem).liga)),
            FootballGameSettings.normalize(((o2 as ClassificacaoActivity.GameItem).liga))
        )
    }
}
