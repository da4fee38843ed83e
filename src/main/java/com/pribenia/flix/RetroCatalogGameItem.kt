/*
 * Holds one retro catalog game as display strings. Unset details default to empty strings, page
 * defaults to 1, and query defaults to empty.
 */
package com.pribenia.flix

data class RetroCatalogGameItem(
    val platformSlug: String,
    val title: String,
    val slug: String,
    val description: String,
    val cover: String,
    val platform: String,
    val genre: String = "",
    val year: String = "",
    val size: String = "",
    val rating: String = "",
    val downloads: String = "",
    val developer: String = "",
    val views: String = "",
    val version: String = "",
    val videoUrl: String = "",
    val createdAt: String = "",
    val page: Int = 1,
    val query: String = ""
)
