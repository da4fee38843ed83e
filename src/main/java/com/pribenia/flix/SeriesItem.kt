package com.pribenia.flix

// Classe para itens da lista principal de séries (Interface)
data class SeriesItem(
    val nome: String,
    val logo: String,
    val category: String,
    val seriesId: String = "",
    val tmdb_rating: Float? = null,
    // --- Histórico contínuo ---
    val continueUrl: String = "",          // URL do último episódio assistido
    val continuePosition: Long = 0L,       // posição de reprodução
    val continueDuration: Long = 0L        // duração total
)
