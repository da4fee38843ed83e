/*
 * Orders LeagueInfo values by a base comparator, then breaks ties by handing the two league names
 * to the fallback string comparator.
 */
package com.pribenia.flix

/**
 * Comparador que desempata pelo nome da liga
 */
class LeagueNameComparator<T>(
    private val base: Comparator<T>,
    private val fallback: Comparator<in String>
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val baseResult = base.compare(o1, o2)
        return if (baseResult != 0) {
            baseResult
        } else {
            val nomeA = (o1 as ClassificacaoActivity.LeagueInfo).nome
            val nomeB = (o2 as ClassificacaoActivity.LeagueInfo).nome
            // Both items must be LeagueInfo, or the casts throw.
            val fallbackResult = fallback.compare(nomeA, nomeB)
            return fallbackResult
        }
    }
}
