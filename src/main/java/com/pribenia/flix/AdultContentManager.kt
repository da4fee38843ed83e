/*
 * Decides whether titles and categories count as adult, and keeps the adult-area switch and the
 * PIN lock in the "player" shared preferences. Text checks first normalize input to lowercase,
 * accent-free tokens, then test it against a broad term list, or a stricter list for saved
 * history. The unlock state is a session flag plus the PIN that unlocked it, so changing the PIN
 * or disabling the area relocks. The visibility helpers combine the adult check with
 * CategoryOrderManager's per-category visibility.
 */
package com.pribenia.flix

import android.content.Context
import java.text.Normalizer

object AdultContentManager {
    private const val PREFS = "player"
    private const val KEY_ENABLED = "adult_content_enabled"
    private const val KEY_PIN = "adult_pin"
    private const val KEY_UNLOCKED = "adult_session_unlocked"

    /**
     * Stores the PIN in force at unlock time; isUnlocked requires it to equal the current PIN, so
     * a PIN changed after unlocking invalidates the session.
     */
    private const val KEY_LAST_PIN = "adult_last_pin_used"

    private val combiningMarksRegex = Regex("[\\p{InCombiningDiacriticalMarks}]")
    /**
     * After accents are stripped, anything other than lowercase ASCII letters, digits, '+' and a
     * space becomes a space, so "adult-xxx" turns into "adult xxx".
     */
    private val invalidTokenRegex = Regex("[^a-z0-9+ ]")
    private val whitespaceRegex = Regex("\\s+")
    /**
     * These match the token only as a whole word bounded by the string ends or whitespace, so
     * "hot" matches "canal hot" but not "hotel".
     */
    private val standalone18Regex = Regex("(^|\\s)18($|\\s)")
    private val standaloneXxxRegex = Regex("(^|\\s)xxx($|\\s)")
    private val standaloneSexRegex = Regex("(^|\\s)sex($|\\s)")
    private val standaloneHotRegex = Regex("(^|\\s)hot($|\\s)")

    internal val adultTerms = listOf(
        "adult", "adulto", "adultos", "18+", "+18", "xxx", "porn",
        "porno", "pornografia", "sex", "sexo", "sexy", "erotic", "erotico",
        "erotica", "hentai", "hot", "playboy", "onlyfans", "brazzers",
        "redlight", "penthouse", "hustler", "dorcel", "sextreme", "vivid",
        "venus", "conteudo adulto", "conteúdo adulto", "18 anos", "prive",
        "privê", "mature", "hardcore", "pornhub", "xvideos", "xnxx",
        "xhamster", "redtube", "youjizz"
    )

    // Lista mais estrita para histórico já salvo, sem palavras genéricas como "hot".
    internal val explicitHistoryTerms = listOf(
        "xxx", "adult", "adulto", "adultos", "18+", "+18", "18 anos",
        "porn", "porno", "pornografia", "erotico", "erotica", "hentai",
        "playboy", "onlyfans", "brazzers", "redlight", "penthouse",
        "hustler", "dorcel", "sextreme", "vivid", "pornhub", "xvideos",
        "xnxx", "xhamster", "redtube", "youjizz", "conteudo adulto"
    )

    /**
     * Computed on first use; distinct drops entries that become identical after accent removal,
     * such as "privê" and "prive", or "conteúdo adulto" and "conteudo adulto".
     */
    private val normalizedAdultTerms by lazy {
        adultTerms.asSequence().map { normalize(it) }.filter { it.isNotBlank() }.distinct().toList()
    }

    private val normalizedHistoryTerms by lazy {
        explicitHistoryTerms.asSequence().map { normalize(it) }.filter { it.isNotBlank() }.distinct().toList()
    }

    /**
     * When the new key is absent, the older adult_block_enabled flag (default true) is read and
     * copied under both newer keys, so later calls return early through the contains check.
     */
    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.contains(KEY_ENABLED)) return prefs.getBoolean(KEY_ENABLED, false)

        // Migração suave das versões antigas.
        val oldEnabled = prefs.getBoolean("adult_block_enabled", true)
        prefs.edit()
            .putBoolean(KEY_ENABLED, oldEnabled)
            .putBoolean("adult_area_enabled", oldEnabled)
            .apply()
        return oldEnabled
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // All three keys are written together so readers of the older and newer keys agree.
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putBoolean("adult_area_enabled", enabled)
            .putBoolean("adult_block_enabled", enabled)

        // Disabling also ends any unlocked session and forgets the PIN that opened it.
        if (!enabled) {
            editor.putBoolean(KEY_UNLOCKED, false).remove(KEY_LAST_PIN)
        }

        editor.apply()
    }

    /**
     * A missing, null or blank stored value falls back to "0000", so callers never receive an
     * empty PIN.
     */
    fun pin(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PIN, "0000")
            .orEmpty()
            .ifBlank { "0000" }
    }

    /**
     * Saving a PIN also ends any unlocked session; the PIN is trimmed before it is stored.
     */
    fun setPin(context: Context, pin: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PIN, pin.trim())
            .putBoolean(KEY_UNLOCKED, false)
            .remove(KEY_LAST_PIN)
            .apply()
    }

    fun isPinConfigured(context: Context): Boolean {
        // Only the length is checked; with nothing stored, the default "0000" has length 4, so
        // this returns true.
        return pin(context).length in 4..12
    }

    fun matchesPin(context: Context, enteredPin: String?): Boolean {
        // The entry is trimmed first; a null or whitespace-only entry becomes empty and is
        // rejected by the length check.
        val entered = enteredPin?.trim().orEmpty()
        return entered.length > 0 && entered == pin(context)
    }

    fun unlock(context: Context, enteredPin: String?): Boolean {
        val correctPin = pin(context)
        // The entry is compared exactly as given; on success the PIN is recorded alongside the
        // flag so isUnlocked can detect a later PIN change.
        if (enteredPin == correctPin) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_UNLOCKED, true)
                .putString(KEY_LAST_PIN, correctPin)
                .apply()
            return true
        }
        return false
    }

    fun lock(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_UNLOCKED, false)
            .remove(KEY_LAST_PIN)
            .apply()
    }

    fun isUnlocked(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val currentPin = pin(context)
        // Both the flag and a last-PIN match are needed; if the PIN changed since unlocking, the
        // stored last PIN differs and this returns false.
        return prefs.getBoolean(KEY_UNLOCKED, false) && prefs.getString(KEY_LAST_PIN, "").orEmpty() == currentPin
    }

    fun isAdultCategory(value: String?): Boolean = isAdultText(value)

    fun isAdultContent(name: String?, category: String?): Boolean {
        return isAdultText(category) || isAdultText(name)
    }

    /**
     * The category is checked against the broad list, but the name only against the stricter
     * history list, so a saved title like "Hot Shots" with no adult category is not flagged.
     */
    fun isAdultHistoryContent(name: String?, category: String?): Boolean {
        if (isAdultText(category)) return true
        val normalized = normalize(name)
        if (normalized.isBlank()) return false
        return matchesTerms(normalized, normalizedHistoryTerms, strictHistory = true)
    }

    /**
     * Null or blank input returns false before any term is tested.
     */
    fun isAdultText(value: String?): Boolean {
        val normalized = normalize(value)
        if (normalized.isBlank()) return false
        return matchesTerms(normalized, normalizedAdultTerms, strictHistory = false)
    }

    /**
     * An item shows only when neither its name nor its category matches the broad adult list and
     * CategoryOrderManager reports its category visible.
     */
    fun movieVisible(context: Context, orderType: String, item: MovieItem): Boolean {
        return !isAdultContent(item.nome, item.category) && CategoryOrderManager.isVisible(context, orderType, item.category)
    }

    fun seriesVisible(context: Context, orderType: String, item: SeriesItem): Boolean {
        return !isAdultContent(item.nome, item.category) && CategoryOrderManager.isVisible(context, orderType, item.category)
    }

    fun liveVisible(context: Context, orderType: String, item: LiveItem): Boolean {
        return !isAdultContent(item.nome, item.categoria) && CategoryOrderManager.isVisible(context, orderType, item.categoria)
    }

    // Atalhos com o tipo de ordem padrão de cada seção.
    fun normalMovieVisible(context: Context, item: MovieItem): Boolean = movieVisible(context, "movies", item)
    fun normalSeriesVisible(context: Context, item: SeriesItem): Boolean = seriesVisible(context, "series", item)
    fun normalLiveVisible(context: Context, item: LiveItem): Boolean = liveVisible(context, "live", item)

    /**
     * Most terms are substring checks, but short ambiguous ones get word handling: "18+" or "+18"
     * match anywhere and a bare "18" only as a separate word, so "18 anos" matches while "2018"
     * does not; "xxx" is always whole-word. In the broad list "sex" and "hot" are whole-word (plus
     * "sexo" and "sexy" substrings), so "essex" is not flagged; with strictHistory they are plain
     * containment.
     */
    private fun matchesTerms(normalized: String, terms: List<String>, strictHistory: Boolean): Boolean {
        return terms.any { term ->
            when (term) {
                "18", "18+", "+18" -> normalized.contains("18+") || normalized.contains("+18") || standalone18Regex.containsMatchIn(normalized)
                "xxx" -> standaloneXxxRegex.containsMatchIn(normalized)
                "sex" -> if (strictHistory) normalized.contains(term) else standaloneSexRegex.containsMatchIn(normalized) || normalized.contains("sexo") || normalized.contains("sexy")
                "hot" -> if (strictHistory) normalized.contains(term) else standaloneHotRegex.containsMatchIn(normalized)
                else -> normalized.contains(term)
            }
        }
    }

    /**
     * Null or blank input yields an empty string; otherwise, for example, " Conteúdo  Adulto!"
     * becomes "conteudo adulto" after lowercasing, accent removal, symbol replacement, space
     * collapsing and trimming. If normalization throws, the trimmed lowercase text is returned as
     * is.
     */
    internal fun normalize(value: String?): String {
        val text = value?.trim().orEmpty().lowercase()
        if (text.isBlank()) return ""
        return try {
            // Remove acentos e troca símbolos por espaço, mantendo letras, dígitos e "+".
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(combiningMarksRegex, "")
                .replace(invalidTokenRegex, " ")
                .replace(whitespaceRegex, " ")
                .trim()
        } catch (_: Exception) {
            text
        }
    }
}
