/*
 * Holds the fields of one channel row; originalIndex defaults to -1.
 */
package com.pribenia.flix

data class ChannelUiItem(
    val nome: String,
    val url: String,
    val logo: String = "",
    val categoria: String = "",
    val qualityLabel: String = "",
    val originalIndex: Int = -1
)
