/*
 * Orders StandingItem values by numeric position, smallest first.
 */
package com.pribenia.flix

import kotlin.comparisons.compareValues

/**
 * Comparador de posição de classificação
 */
class StandingPositionComparator<T> : Comparator<T> {
    /**
     * A posicao that is not an integer, such as "-", maps to Int.MAX_VALUE, so it sorts last.
     */
    override fun compare(o1: T, o2: T) = 
        compareValues((o1 as ClassificacaoActivity.StandingItem).posicao.toIntOrNull() ?: Int.MAX_VALUE, ((o2 as ClassificacaoActivity.StandingItem).posicao.toIntOrNull() ?: Int.MAX_VALUE))
}
