/*
 * Holds one football match's championship, teams, team images, kick-off time, date and link.
 */
package com.pribenia.flix

data class FootballGame(
    val campeonato: String,
    val timeCasa: String,
    val timeFora: String,
    val imagemCasa: String,
    val imagemFora: String,
    val horaJogo: String,
    val dataJogo: String,
    val linkJogo: String
)
