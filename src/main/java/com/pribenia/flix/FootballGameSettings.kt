/*
 * Stores sports-feed preferences in one private SharedPreferences file and uses them to filter and
 * sort game lists. The stored data is made up of four category toggles, a favorite team, the set
 * of competitions seen so far and a set of blocked competition keys. Each filterAndOrder method
 * first records the feed's competition names, then loads the settings and blocked keys, drops
 * blocked or switched-off games, and sorts the rest. Each read or write of the competition sets
 * runs ensureCompetitionDefaults first, so the default blocked entries are written once before any
 * user change. normalize supplies the matching key that every comparison uses.
 */
package com.pribenia.flix

import android.content.Context
import com.pribenia.flix.ClassificacaoActivity.GameItem
import java.text.Normalizer
import java.util.Locale

object FootballGameSettings {
    private const val PREF = "football_game_settings"
    private const val KEY_BRASILEIRAO = "show_brasileirao"
    private const val KEY_PREMIER = "show_premier"
    private const val KEY_BASQUETE = "show_basquete"
    private const val KEY_OUTROS = "show_outros"
    private const val KEY_FAVORITE = "favorite_team"
    private const val KEY_KNOWN_COMPETITIONS = "known_competitions"
    private const val KEY_BLOCKED_COMPETITIONS = "blocked_competitions"
    /**
     * Once this flag is true the defaults are never written again, so a competition the user later
     * unblocks stays unblocked.
     */
    private const val KEY_COMPETITIONS_INITIALIZED = "competitions_initialized_v2"

    /**
     * Kept in normalized form because the blocked set is always checked with
     * normalize(competition).
     */
    private val defaultBlockedCompetitions = setOf(
        normalize("Campeonato Peruano"),
        normalize("Campeonato Uruguaio")
    )

    data class Settings(
        val showBrasileirao: Boolean,
        val showPremier: Boolean,
        val showBasquete: Boolean,
        val showOutros: Boolean,
        val favoriteTeam: String
    )

    /**
     * Seeds the competition defaults as a side effect. With no stored values, every toggle reads
     * as true and the favorite team reads as empty.
     */
    fun load(ctx: Context): Settings {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        ensureCompetitionDefaults(ctx)
        return Settings(
            showBrasileirao = prefs.getBoolean(KEY_BRASILEIRAO, true),
            showPremier = prefs.getBoolean(KEY_PREMIER, true),
            showBasquete = prefs.getBoolean(KEY_BASQUETE, true),
            showOutros = prefs.getBoolean(KEY_OUTROS, true),
            favoriteTeam = prefs.getString(KEY_FAVORITE, "").orEmpty()
        )
    }

    /**
     * Only the favorite team is trimmed here. apply() writes asynchronously, but a later read
     * through the same preferences instance still sees the new values.
     */
    fun save(ctx: Context, settings: Settings) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_BRASILEIRAO, settings.showBrasileirao)
            .putBoolean(KEY_PREMIER, settings.showPremier)
            .putBoolean(KEY_BASQUETE, settings.showBasquete)
            .putBoolean(KEY_OUTROS, settings.showOutros)
            .putString(KEY_FAVORITE, settings.favoriteTeam.trim())
            .apply()
    }

    fun clearFavorite(ctx: Context) {
        // Reads and rewrites the full settings so the four toggles keep their current values.
        save(ctx, load(ctx).copy(favoriteTeam = ""))
    }

    /**
     * Merges names into the known set, keeping one display spelling for each normalized key. For
     * example, a stored "São Paulo" followed by a new "Sao Paulo" (both "sao paulo") removes the
     * old entry and appends the new one.
     */
    fun registerCompetitions(ctx: Context, names: Collection<String>) {
        ensureCompetitionDefaults(ctx)
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val merged = LinkedHashSet<String>()
        // The stored set is copied into a fresh set because the instance returned by getStringSet
        // must not be modified in place.
        merged.addAll(prefs.getStringSet(KEY_KNOWN_COMPETITIONS, emptySet()).orEmpty())
        names
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { competition ->
                val normalized = normalize(competition)
                // A non-blank name can still normalize to empty, such as "---", and such names are
                // skipped.
                if (normalized.isNotBlank()) {
                    // Replace an entry with the same normalized key by the newest spelling
                    val existing = merged.firstOrNull { normalize(it) == normalized }
                    if (existing != null) {
                        merged.remove(existing)
                    }
                    merged.add(competition)
                }
            }

        prefs.edit().putStringSet(KEY_KNOWN_COMPETITIONS, merged).apply()
    }

    /**
     * Registers currentNames first so the result includes them. distinctBy keeps the first
     * spelling for each key, and sorting is by competitionPriority and then by name, ignoring
     * case.
     */
    fun knownCompetitions(ctx: Context, currentNames: Collection<String> = emptyList()): List<String> {
        registerCompetitions(ctx, currentNames)
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getStringSet(KEY_KNOWN_COMPETITIONS, emptySet())
            .orEmpty()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { normalize(it) }
            .sortedWith(compareBy<String> { competitionPriority(it) }.thenBy(String.CASE_INSENSITIVE_ORDER) { it })
    }

    fun isCompetitionBlocked(ctx: Context, competition: String): Boolean {
        val normalized = normalize(competition)
        // A blank key never counts as blocked.
        if (normalized.isBlank()) return false
        return blockedCompetitionKeys(ctx).contains(normalized)
    }

    /**
     * Adds or removes the normalized key, then registers the raw name so it shows up in
     * knownCompetitions.
     */
    fun setCompetitionBlocked(ctx: Context, competition: String, blocked: Boolean) {
        val normalized = normalize(competition)
        if (normalized.isBlank()) return

        ensureCompetitionDefaults(ctx)
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val merged = LinkedHashSet<String>(prefs.getStringSet(KEY_BLOCKED_COMPETITIONS, emptySet()).orEmpty())
        if (blocked) {
            merged.add(normalized)
        } else {
            merged.remove(normalized)
        }

        prefs.edit()
            .putStringSet(KEY_BLOCKED_COMPETITIONS, merged)
            .apply()

        registerCompetitions(ctx, listOf(competition))
    }

    /**
     * Stored entries are normalized again when read, and blank ones are dropped.
     */
    fun blockedCompetitionKeys(ctx: Context): Set<String> {
        ensureCompetitionDefaults(ctx)
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getStringSet(KEY_BLOCKED_COMPETITIONS, emptySet())
            .orEmpty()
            .map { normalize(it) }
            .filter { it.isNotBlank() }
            .toSet()
    }

    /**
     * Writes both default sets and the flag in one edit, but only if the flag is still unset.
     */
    private fun ensureCompetitionDefaults(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_COMPETITIONS_INITIALIZED, false)) return

        prefs.edit()
            .putStringSet(KEY_BLOCKED_COMPETITIONS, LinkedHashSet(defaultBlockedCompetitions))
            .putStringSet(KEY_KNOWN_COMPETITIONS, linkedSetOf("Campeonato Peruano", "Campeonato Uruguaio"))
            .putBoolean(KEY_COMPETITIONS_INITIALIZED, true)
            .apply()
    }

    /**
     * Sort keys, in order: favorite-team games first, then competitionPriority, then the date
     * string, the time string and the normalized competition name. Blank dates and times are
     * replaced with "9999-12-31" and "99:99" so those games sort last. Because these are plain
     * string comparisons, yyyy-MM-dd and HH:mm values sort in time order.
     */
    fun filterAndOrderGames(ctx: Context, games: List<SportGameItem>): List<SportGameItem> {
        registerCompetitions(ctx, games.map { it.competicao })

        val settings = load(ctx)
        val blockedCompetitions = blockedCompetitionKeys(ctx)
        val filtered = games.filter { item ->
            val isBlocked = blockedCompetitions.contains(normalize(item.competicao))
            !isBlocked && shouldShowCompetition(settings, item.competicao, item.rotaOrigem)
        }

        val favorite = normalize(settings.favoriteTeam)
        return filtered.sortedWith(
            compareByDescending<SportGameItem> { item ->
                if (favorite.isNotBlank() && gameMatchesFavorite(item, favorite)) 1 else 0
            }
                .thenBy { competitionPriority(it.competicao) }
                .thenBy { it.dataJogo.ifBlank { "9999-12-31" } }
                .thenBy { it.horario.ifBlank { "99:99" } }
                .thenBy { normalize(it.competicao) }
        )
    }

    /**
     * The same pipeline as filterAndOrderGames, keyed on liga. An empty origin is passed, so only
     * the league name decides which category toggle applies.
     */
    fun filterAndOrderClassificacaoGames(ctx: Context, games: List<GameItem>): List<GameItem> {
        registerCompetitions(ctx, games.map { it.liga })

        val settings = load(ctx)
        val blockedCompetitions = blockedCompetitionKeys(ctx)
        val filtered = games.filter { item ->
            val isBlocked = blockedCompetitions.contains(normalize(item.liga))
            !isBlocked && shouldShowCompetition(settings, item.liga, "")
        }

        val favorite = normalize(settings.favoriteTeam)
        return filtered.sortedWith(
            compareByDescending<GameItem> { item ->
                if (favorite.isNotBlank() && gameMatchesFavorite(item, favorite)) 1 else 0
            }
                .thenBy { competitionPriority(it.liga) }
                .thenBy { it.data.ifBlank { "9999-12-31" } }
                .thenBy { it.hora.ifBlank { "99:99" } }
                .thenBy { normalize(it.liga) }
        )
    }

    /**
     * Loads the settings on every call. A blank favorite never matches.
     */
    fun gameMatchesFavorite(ctx: Context, item: SportGameItem): Boolean {
        val favorite = normalize(load(ctx).favoriteTeam)
        if (favorite.isBlank()) return false
        return gameMatchesFavorite(item, favorite)
    }

    fun gameMatchesFavorite(ctx: Context, item: GameItem): Boolean {
        val favorite = normalize(load(ctx).favoriteTeam)
        if (favorite.isBlank()) return false
        return gameMatchesFavorite(item, favorite)
    }

    /**
     * Matches in both directions. Favorite "flamengo" matches "flamengo rj", and favorite "sport
     * club corinthians" matches a home team "corinthians". The isNotBlank guards stop an empty
     * team name from matching, since every string contains "".
     */
    private fun gameMatchesFavorite(item: SportGameItem, favorite: String): Boolean {
        val home = normalize(item.time1)
        val away = normalize(item.time2)
        return home.contains(favorite) || away.contains(favorite) ||
            (home.isNotBlank() && favorite.contains(home)) || (away.isNotBlank() && favorite.contains(away))
    }

    /**
     * The same rule as the SportGameItem overload, applied to timeCasa and timeFora.
     */
    private fun gameMatchesFavorite(item: GameItem, favorite: String): Boolean {
        val home = normalize(item.timeCasa)
        val away = normalize(item.timeFora)
        return home.contains(favorite) || away.contains(favorite) ||
            (home.isNotBlank() && favorite.contains(home)) || (away.isNotBlank() && favorite.contains(away))
    }

    /**
     * The competition and origin are joined, and the first matching branch wins, so basketball
     * terms take precedence. Any label containing "serie a" falls under the Brasileirão toggle,
     * and anything unmatched falls under showOutros.
     */
    private fun shouldShowCompetition(settings: Settings, competition: String, origin: String): Boolean {
        val label = normalize("$competition $origin")
        return when {
            label.contains("basquete") || label.contains("basket") || label.contains("nba") -> settings.showBasquete
            label.contains("premier") || label.contains("english") -> settings.showPremier
            label.contains("brasileirao") || label.contains("brasileir") ||
                label.contains("serie a") || label.contains("brazilian") -> settings.showBrasileirao
            else -> settings.showOutros
        }
    }

    // Lower values sort first; unrecognized competitions get 100
    fun competitionPriority(value: String): Int {
        // A blank value sorts with the unrecognized competitions at 100.
        val normalized = normalize(value)
        if (normalized.isBlank()) return 100

        val isBrazil = normalized.contains("brasil") ||
            normalized.contains("brasileir") ||
            normalized.contains("brazil")
        val isItalian = normalized.contains("ital") || normalized.contains("italian")
        val isPaulista = normalized.contains("paulista") || normalized.contains("sao paulo")
        // Patterns with a leading space need a word before them, because normalize trims the
        // string. For example, "paulistao a2" contains " a2" and gets 6, while plain "paulistao"
        // gets 5.
        val isPaulistaLowerDivision = isPaulista && (
            normalized.contains(" a2") ||
                normalized.contains(" a3") ||
                normalized.contains(" a4") ||
                normalized.contains(" serie a2") ||
                normalized.contains(" serie a3") ||
                normalized.contains(" b") ||
                normalized.contains("sub ") ||
                normalized.contains("sub-") ||
                normalized.contains("segunda") ||
                normalized.contains("segunda divisao")
            )
        // Branches are checked in order. For example, "Campeonato Brasileiro Série B" normalizes
        // to "campeonato brasileiro serie b", which fails the first branch because of "serie b"
        // and reaches the Série B branch with 4.
        return when {
            (normalized.contains("brasileirao") || normalized.contains("brasileir")) &&
                !normalized.contains("serie b") && !normalized.contains("brasileirao b") -> 0
            // Excludes Italian names so that "serie a" alone does not rank them as Brazilian.
            // "campeonato italiano serie a" goes on to get 12.
            isBrazil && normalized.contains("serie a") && !isItalian -> 0
            normalized.contains("copa do brasil") || normalized.contains("brazil cup") -> 1
            normalized.contains("libertadores") -> 2
            normalized.contains("sulamericana") || normalized.contains("sul americana") || normalized.contains("sudamericana") -> 3
            normalized.contains("brasileirao b") || (isBrazil && normalized.contains("serie b")) -> 4
            isPaulista && !isPaulistaLowerDivision -> 5
            isPaulistaLowerDivision -> 6
            normalized.contains("champions") || normalized.contains("liga dos campeoes") -> 7
            normalized.contains("europa league") || normalized.contains("europa liga") || normalized.contains("liga europa") -> 8
            normalized.contains("la liga") || normalized.contains("laliga") || normalized.contains("campeonato espanhol") || normalized.contains("spanish league") -> 9
            // "premier" on its own only counts when it is the whole normalized value.
            normalized.contains("premier league") || normalized.contains("english premier") || normalized == "premier" -> 10
            normalized.contains("ligue 1") || normalized.contains("campeonato frances") || normalized.contains("french league") -> 11
            isItalian && (normalized.contains("serie a") || normalized.contains("liga italiana") || normalized.contains("campeonato italiano")) -> 12
            else -> 100
        }
    }

    /**
     * Decomposes the text with NFD, strips the combining accents, lowercases with the root locale
     * and turns "&" into " e ". Each run of non-alphanumeric characters then becomes one space,
     * and the result is trimmed. For example, "Atlético-MG" becomes "atletico mg", and "São Paulo
     * & Cia" becomes "sao paulo e cia".
     */
    fun normalize(value: String): String {
        val noAccents = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace("&", " e ")
        return noAccents
            .replace("[^a-z0-9]+".toRegex(), " ")
            .trim()
            .replace("\\s+".toRegex(), " ")
    }

    /**
     * Returns a new list of twenty team names on each call, with their accents as written.
     */
    fun brasileiraoFallbackTeams(): List<String> = listOf(
        "Atlético-MG",
        "Bahia",
        "Botafogo",
        "Ceará",
        "Corinthians",
        "Cruzeiro",
        "Flamengo",
        "Fluminense",
        "Fortaleza",
        "Grêmio",
        "Internacional",
        "Juventude",
        "Mirassol",
        "Palmeiras",
        "Red Bull Bragantino",
        "Santos",
        "São Paulo",
        "Sport",
        "Vasco",
        "Vitória"
    )
}
