/*
 * Holds one scheduled programme: channel name, logo and URL, title, start and end times, and a
 * status string.
 */
package com.pribenia.flix

data class EPGAgendamento(
    val id: Long,
    val canalNome: String,
    val canalLogo: String,
    val canalUrl: String,
    val titulo: String,
    val inicio: Long,
    val fim: Long,
    val status: String
)
