package com.pribenia.flix

import java.util.Locale

fun isAdultContent(nome: String?, categoria: String?): Boolean {
    // Null fields count as empty; lowercasing uses the device locale.
    val txt = ((nome ?: "") + " " + (categoria ?: "")).lowercase(Locale.getDefault())
    val palavras = listOf(
        "adult", "xxx", "porn", "sex", "brazzers", "playboy", "hustler",
        "venus", "redlight", "private", "dorcel", "sexy", "hot"
    )
    // Any substring match counts, even inside a longer word.
    return palavras.any { txt.contains(it) }
}
