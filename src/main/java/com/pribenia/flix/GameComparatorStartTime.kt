/*
 * Chains a start-time tiebreak onto a base comparator, asking the activity to parse each
 * GameItem's start only on a base tie.
 */
package com.pribenia.flix

import kotlin.comparisons.compareValues

/**
 * Comparador por horário de início
 */
class GameComparatorStartTime<T>(
    private val base: Comparator<T>,
    private val activity: ClassificacaoActivity
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val baseResult = base.compare(o1, o2)
        if (baseResult != 0) return baseResult
        
        // An unparseable start becomes Long.MAX_VALUE, so such games sort after every parsed time
        // and tie with each other.
        val inicioA = activity.parseInicioJogoEsporte(o1 as ClassificacaoActivity.GameItem) ?: Long.MAX_VALUE
        val inicioB = activity.parseInicioJogoEsporte(o2 as ClassificacaoActivity.GameItem) ?: Long.MAX_VALUE
        
        return compareValues(inicioA, inicioB)
    }
}
