/*
 * Holds adult movie and series category names with per-category counts and a creation time;
 * hasContent reports whether either category list is non-empty.
 */
package com.pribenia.flix

data class AdultCatalogSnapshot(
    val movieCategories: List<String> = emptyList(),
    val seriesCategories: List<String> = emptyList(),
    val movieCounts: Map<String, Int> = emptyMap(),
    val seriesCounts: Map<String, Int> = emptyMap(),
    val createdAt: Long = System.currentTimeMillis()
    ) {
    fun hasContent(): Boolean {
        return movieCategories.isNotEmpty() || seriesCategories.isNotEmpty()
    }
}
