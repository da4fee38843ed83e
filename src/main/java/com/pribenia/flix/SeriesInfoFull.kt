package com.pribenia.flix

// Classe para os metadados completos
data class SeriesInfoFull(
    val nome: String, 
    val poster: String, 
    val categoria: String, 
    val plot: String,
    val rating: Float,
    val backdrop: String
)
