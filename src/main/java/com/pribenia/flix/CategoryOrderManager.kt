/*
 * Stores a per-type custom order and hidden set for category names in SharedPreferences and
 * applies them to incoming category lists. Names are matched by the key from normalizeName, so
 * stored keys and display names compare without regard to case, accents or punctuation. apply
 * yields the visible names in display order, mergeRows yields editable rows that include hidden
 * ones, and saveRows or clear write changes back. Each write bumps one revision counter that
 * revision exposes, so callers can tell that settings changed. The keyword checks at the end sort
 * names into anime, novela or kids groups by substring match.
 */
package com.pribenia.flix

import android.content.Context
import java.text.Normalizer
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray

object CategoryOrderManager {
    const val TYPE_LIVE = "live"
    const val TYPE_MOVIES = "movies"
    const val TYPE_SERIES = "series"
    const val TYPE_ANIME = "anime"
    const val TYPE_KIDS = "kids"
    const val TYPE_NOVELAS = "novelas"

    private const val PREF_NAME = "category_order_prefs"
    /**
     * A single counter shared by all types, raised by one on every saveRows or clear of any type.
     */
    private const val KEY_REVISION = "category_order_revision"

    // Lowercases, strips accents and punctuation, and collapses whitespace so names compare reliably.
    fun normalizeName(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""

        return try {
            // Example: "Ação & Aventura" becomes "ação & aventura", NFD splits off the accents,
            // the marks are removed, "&" turns into a space and the spaces collapse, giving "acao
            // aventura".
            Normalizer.normalize(raw.lowercase(Locale.ROOT), Normalizer.Form.NFD)
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            // This fallback only lowercases, so accents and punctuation stay in the key.
            raw.lowercase(Locale.ROOT)
        }
    }

    /**
     * Example: categories ["Filmes", "filmes ", "Favoritos", "Drama"] with stored order ["drama",
     * "filmes"] give ["Favoritos", "Drama", "Filmes"]; the duplicate keeps its first spelling.
     */
    fun apply(context: Context, type: String, categories: List<String>): List<String> {
        val display = LinkedHashMap<String, String>()

        categories.forEach { category ->
            val clean = category.trim()
            val key = normalizeName(clean)

            if (clean.isNotBlank() && key.isNotBlank()) {
                display.putIfAbsent(key, clean)
            }
        }

        // Empty or all-blank input returns before preferences are read.
        if (display.isEmpty()) return emptyList()

        val order = loadOrder(context, type)
        val hidden = loadHidden(context, type)
        val result = ArrayList<String>()
        val remaining = LinkedHashMap<String, String>()

        // Special categories always come first and are never hidden.
        display.forEach { (key, value) ->
            if (isSpecialCategory(key)) result.add(value)
            else if (!hidden.contains(key)) remaining[key] = value
        }

        // Keeps a key that appears twice in the stored order from being added twice.
        val usedKeys = HashSet<String>()

        order.forEach { key ->
            val value = remaining[key]
            if (value != null && usedKeys.add(key)) result.add(value)
        }

        // Keys missing from the stored order, such as new categories, follow in incoming order.
        remaining.forEach { (key, value) ->
            if (usedKeys.add(key)) result.add(value)
        }

        return result
    }

    /**
     * Builds rows for an editor: hidden categories stay in the list with their flag set, and
     * special categories are left out, so they cannot be moved or hidden.
     */
    fun mergeRows(
        context: Context,
        type: String,
        categories: List<String>
    ): ArrayList<CategoryRow> {
        val incoming = LinkedHashMap<String, String>()
        categories.forEach { category ->
            val clean = category.trim()
            val key = normalizeName(clean)
            if (clean.isNotBlank() && key.isNotBlank() && !isSpecialCategory(key)) {
                incoming.putIfAbsent(key, clean)
            }
        }

        val order = loadOrder(context, type)
        val hidden = loadHidden(context, type)
        val result = ArrayList<CategoryRow>(incoming.size)
        val used = HashSet<String>()

        order.forEach { key ->
            val name = incoming[key]
            if (name != null && used.add(key)) {
                result.add(CategoryRow(name, hidden.contains(key)))
            }
        }
        incoming.forEach { (key, name) ->
            if (used.add(key)) result.add(CategoryRow(name, hidden.contains(key)))
        }
        return result
    }

    /**
     * Synchronized so two saves cannot read the same revision and both write the same next value;
     * commit writes before returning.
     */
    @Synchronized
    fun saveRows(context: Context, type: String, rows: List<CategoryRow>) {
        val order = JSONArray()
        val hidden = linkedSetOf<String>()
        rows.forEach { row ->
            val key = normalizeName(row.name)
            // Rows whose name normalizes to blank are not stored at all.
            if (key.isBlank()) return@forEach
            order.put(key)
            if (row.hidden) hidden.add(key)
        }
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val revision = prefs.getLong(KEY_REVISION, 0L) + 1L
        prefs.edit()
            .putString(orderKey(type), order.toString())
            .putStringSet(hiddenKey(type), hidden)
            .putLong(KEY_REVISION, revision)
            .commit()
    }

    @Synchronized
    fun clear(context: Context, type: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val revision = prefs.getLong(KEY_REVISION, 0L) + 1L
        prefs.edit()
            .remove(orderKey(type))
            .remove(hiddenKey(type))
            .putLong(KEY_REVISION, revision)
            .commit()
    }

    /**
     * Returns 0 until the first saveRows or clear.
     */
    fun revision(context: Context): Long {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_REVISION, 0L)
    }

    fun isHidden(context: Context, type: String, category: String?): Boolean {
        val key = normalizeName(category)
        // Blank and special names are never reported hidden, which matches how apply treats them.
        if (key.isBlank() || isSpecialCategory(key)) return false
        return loadHidden(context, type).contains(key)
    }

    fun isVisible(context: Context, type: String, category: String?): Boolean {
        return !isHidden(context, type, category)
    }

    /**
     * Matching is by substring of the normalized key, so any name containing one of these words
     * counts.
     */
    fun isAnimeCategory(value: String?): Boolean {
        val key = normalizeName(value)
        return key.contains("anime") ||
            key.contains("animes") ||
            key.contains("crunchyroll") ||
            key.contains("animacao japonesa") ||
            key.contains("japan") ||
            key.contains("japones") ||
            key.contains("japonesa") ||
            key.contains("otaku") ||
            key.contains("donghua")
    }

    fun isNovelaCategory(value: String?): Boolean {
        val key = normalizeName(value)
        return key.contains("novela") ||
            key.contains("novelas") ||
            key.contains("telenovela") ||
            key.contains("telenovelas") ||
            key.contains("dorama") ||
            key.contains("doramas") ||
            key.contains("k drama") ||
            key.contains("kdrama") ||
            key.contains("coreano") ||
            key.contains("asiatico")
    }

    fun isKidsCategory(value: String?): Boolean {
        val key = normalizeName(value)
        // The anime check runs first: "Animação Japonesa" normalizes to "animacao japonesa",
        // counts as anime and so is not kids, although it contains "animacao".
        return key.isNotBlank() && !isAnimeCategory(value) && (
            key.contains("infant") ||
                key.contains("animacao") ||
                key.contains("cartoon") ||
                key.contains("desenho") ||
                key.contains("kids") ||
                key.contains("kid") ||
                key.contains("crian") ||
                key.contains("famil") ||
                key.contains("family")
        )
    }

    private fun loadOrder(context: Context, type: String): List<String> {
        val raw = context
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(orderKey(type), "")
            .orEmpty()

        // With no saved order, apply and mergeRows keep the incoming order.
        if (raw.isBlank()) return emptyList()

        return try {
            val arr = JSONArray(raw)
            val result = ArrayList<String>(arr.length())

            for (i in 0 until arr.length()) {
                // Stored entries are normalized again so they have the same key form as incoming
                // names.
                val key = normalizeName(arr.optString(i, ""))
                if (key.isNotBlank()) result.add(key)
            }

            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun loadHidden(context: Context, type: String): Set<String> {
        return context
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getStringSet(hiddenKey(type), emptySet())
            .orEmpty()
            .mapNotNull { value -> normalizeName(value).takeIf { it.isNotBlank() } }
            .toSet()
    }

    private fun isSpecialCategory(key: String): Boolean {
        return key.contains("mosaico") ||
            key.contains("favoritos") ||
            key.contains("continuar assistindo") ||
            key == "todos"
    }

    private fun orderKey(type: String) = "order_$type"
    private fun hiddenKey(type: String) = "hidden_$type"

    /**
     * hidden is mutable so an editor can toggle rows before passing them to saveRows.
     */
    data class CategoryRow(
        val name: String,
        var hidden: Boolean = false
    )
}
