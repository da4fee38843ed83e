/*
 * Orders LeagueInfo values ascending by the competition priority of their names, with no tiebreak
 * of its own.
 */
package com.pribenia.flix

import kotlin.comparisons.compareValues

/**
 * Comparador de prioridade de competição
 */
class LeaguePriorityComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = 
        compareValues(FootballGameSettings.competitionPriority((o1 as ClassificacaoActivity.LeagueInfo).nome), FootballGameSettings.competitionPriority((o2 as ClassificacaoActivity.LeagueInfo).nome))
}
