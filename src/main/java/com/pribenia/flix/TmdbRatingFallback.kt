/*
 * Turns a seed string into a made-up rating, then formats it as a plain number, a star-prefixed
 * label or a five-star bar.
 */
package com.pribenia.flix

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

object TmdbRatingFallback {
    // Derives a stable placeholder rating between 6.8 and 9.2 from the seed's hash
    fun number(seed: String = ""): String {
        // A blank seed falls back to the clock, so repeated calls with no seed give different
        // ratings.
        val source = seed.trim().ifBlank { System.nanoTime().toString() }
        val hash = abs(source.hashCode())
        val value = 6.8f + ((hash % 25) / 10f)
        return String.format(Locale.US, "%.1f", value.coerceIn(6.8f, 9.2f))
    }

    fun star(seed: String = ""): String = "⭐ ${number(seed)}"

    fun stars(seed: String = ""): String {
        val rating = number(seed).toFloatOrNull() ?: 8.0f
        // Halving and rounding up maps a rating onto five stars; for example, 7.3 becomes 3.65,
        // which gives 4 filled stars.
        val filled = ceil((rating / 2f).toDouble()).toInt().coerceIn(1, 5)
        return "★".repeat(filled) + "☆".repeat(5 - filled)
    }
}
