package com.pribenia.flix

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object KidsHomeCacheBuilder {

    /**
     * Page size for both repo loops; a page shorter than this is taken as the last one.
     */
    private const val PAGE_SIZE = 300
    /**
     * Any bucket below this size except "Diversão Kids" is hidden and merged into "Diversão Kids".
     */
    private const val MIN_BUCKET_SIZE = 6

    data class Result(
        val json: String,
        val totalItems: Int,
        val categoryCount: Int
    )

    private sealed class KidsEntry {
        data class MovieEntry(val item: MovieItem) : KidsEntry()
        data class SeriesEntry(val item: SeriesItem) : KidsEntry()

        fun title(): String = when (this) {
            is MovieEntry -> item.nome.trim()
            is SeriesEntry -> item.nome.trim()
        }

        fun category(): String = when (this) {
            is MovieEntry -> item.category?.trim().orEmpty()
            is SeriesEntry -> item.category.trim()
        }

        /**
         * Dedup key. Movies use id, url and title, series use id and title, and the type prefix
         * keeps a movie and a series with equal fields apart.
         */
        fun stableKey(): String = when (this) {
            is MovieEntry -> "MOVIE:${item.movieId?.trim().orEmpty()}:${item.url?.trim().orEmpty()}:${title()}"
            is SeriesEntry -> "SERIES:${item.seriesId.trim()}:${title()}"
        }

        /**
         * Null movie fields are written as empty strings and series fields are written as they
         * are; only movies carry "url" and "movie_id", only series carry "series_id".
         */
        fun toJson(): JSONObject = when (this) {
            is MovieEntry -> JSONObject().apply {
                put("type", "movie")
                put("nome", item.nome)
                put("logo", item.logo ?: "")
                put("url", item.url ?: "")
                put("category", item.category ?: "")
                put("movie_id", item.movieId ?: "")
            }
            is SeriesEntry -> JSONObject().apply {
                put("type", "series")
                put("nome", item.nome)
                put("logo", item.logo)
                put("category", item.category)
                put("series_id", item.seriesId)
            }
        }
    }

    fun build(repo: IPTVRepo): Result {
        val movies = mutableListOf<MovieItem>()
        var movieOffset = 0
        while (true) {
            // A failing page call counts as an empty page, so an error ends that loop and keeps
            // the pages already collected. With 650 items the pages are 300, 300 and 50, and the
            // short third page stops the loop.
            val page = try {
                repo.listKidsMoviesPaged(movieOffset, PAGE_SIZE)
            } catch (e: Exception) {
                emptyList()
            }
            if (page.isEmpty()) break
            movies.addAll(page)
            if (page.size < PAGE_SIZE) break
            movieOffset += page.size
        }

        val series = mutableListOf<SeriesItem>()
        var seriesOffset = 0
        while (true) {
            val page = try {
                repo.listKidsSeriesPaged(seriesOffset, PAGE_SIZE)
            } catch (e: Exception) {
                emptyList()
            }
            if (page.isEmpty()) break
            series.addAll(page)
            if (page.size < PAGE_SIZE) break
            seriesOffset += page.size
        }

        // Dedup keeps the first entry per stable key, and the title sort here gives the order
        // every bucket inherits.
        val flatItems = (
            movies
                .filter { it.nome.trim().isNotBlank() && !it.url.isNullOrBlank() }
                .map { KidsEntry.MovieEntry(it) } +
                series
                    .filter { it.nome.trim().isNotBlank() && it.seriesId.trim().isNotBlank() }
                    .map { KidsEntry.SeriesEntry(it) }
            )
            .distinctBy { it.stableKey() }
            .sortedBy { normalize(it.title()) }

        val buckets = linkedMapOf<String, MutableList<KidsEntry>>()
        for (item in flatItems) {
            // Each entry lands in the first bucket whose rule matches in detectBucket.
            val bucket = detectBucket(item.title(), item.category(), item is KidsEntry.SeriesEntry)
            buckets.getOrPut(bucket) { mutableListOf() }.add(item)
        }

        val finalBuckets = linkedMapOf<String, MutableList<KidsEntry>>()
        val hidden = mutableListOf<KidsEntry>()
        for ((bucket, items) in buckets) {
            val normalizedItems = items
                .distinctBy { it.stableKey() }
                .sortedBy { normalize(it.title()) }
            // A bucket such as "Anime Kids" with 4 entries is moved to hidden, while "Diversão
            // Kids" is kept even with a single entry.
            if (bucket != "Diversão Kids" && normalizedItems.size < MIN_BUCKET_SIZE) {
                hidden.addAll(normalizedItems)
            } else {
                finalBuckets[bucket] = normalizedItems.toMutableList()
            }
        }

        if (hidden.isNotEmpty()) {
            // Hidden entries join "Diversão Kids", which is created if it does not exist yet, and
            // the merged list is re-sorted so they interleave by title with its own entries.
            val fallback = finalBuckets.getOrPut("Diversão Kids") { mutableListOf() }
            fallback.addAll(hidden)
            finalBuckets["Diversão Kids"] = fallback
                .distinctBy { it.stableKey() }
                .sortedBy { normalize(it.title()) }
                .toMutableList()
        }

        // Known non-empty buckets come first in bucketOrder order; any other name would follow by
        // descending size. detectBucket only returns names from bucketOrder, so the fixed list
        // decides the order.
        val orderedBuckets = buildList {
            addAll(bucketOrder().filter { finalBuckets[it]?.isNotEmpty() == true })
            finalBuckets.entries
                .sortedByDescending { it.value.size }
                .forEach { (name, values) ->
                    if (name !in this && values.isNotEmpty()) add(name)
                }
        }

        val categories = mutableListOf<String>()
        val counts = linkedMapOf<String, Int>()
        val data = linkedMapOf<String, List<KidsEntry>>()

        categories += "Todos"
        counts["Todos"] = flatItems.size
        data["Todos"] = flatItems

        for (bucketName in orderedBuckets.take(8)) {
            val values = finalBuckets[bucketName].orEmpty()
            if (values.isEmpty()) continue
            categories += bucketName
            counts[bucketName] = values.size
            data[bucketName] = values
        }

        val root = JSONObject()
        val catArr = JSONArray()
        val countObj = JSONObject()
        val dataObj = JSONObject()

        for (name in categories) {
            catArr.put(name)
            countObj.put(name, counts[name] ?: 0)
            val arr = JSONArray()
            for (item in data[name].orEmpty()) {
                arr.put(item.toJson())
            }
            dataObj.put(name, arr)
        }

        root.put("version", 2)
        // Epoch milliseconds at the time of the build.
        root.put("generated_at", System.currentTimeMillis())
        root.put("categorias", catArr)
        root.put("counts", countObj)
        root.put("data", dataObj)

        // categorias, counts and data all use the same names in the same order.
        return Result(root.toString(), flatItems.size, categories.size)
    }

    private fun bucketOrder(): List<String> = listOf(
        "Pré-escola",
        "Turminhas & Desenhos",
        "Princesas & Fantasia",
        "Heróis & Ação",
        "Anime Kids",
        "Animais & Aventuras",
        "Filmes em Família",
        "Diversão Kids"
    )

    /**
     * Rules are checked top to bottom and the first hit wins, so "urso" in the pre-school rule
     * shadows the same term in the animals rule. Terms match inside words, so a text containing
     * "educativo" matches "cat". A series with no match and no film or family word goes to
     * "Diversão Kids". Everything else, including every unmatched movie, goes to "Filmes em
     * Família".
     */
    private fun detectBucket(title: String, category: String, isSeries: Boolean): String {
        // Title and category are joined, so a keyword in either one can decide the bucket.
        val text = normalize("$title $category")

        return when {
            containsAny(
                text,
                "baby", "bebe", "peppa", "pig", "pocoyo", "cocomelon",
                "galinha pintadinha", "masha", "urso", "bluey", "dora aventureira",
                "mickey", "minnie"
            ) -> "Pré-escola"

            containsAny(
                text,
                "patrulha", "turma", "bob esponja", "backyardigans", "show da luna", "clarencio",
                "gumball", "pingu", "shaun", "teen titans go", "carros", "toy story",
                "monstros sa", "rio", "madagascar"
            ) -> "Turminhas & Desenhos"

            containsAny(
                text,
                "princes", "barbie", "frozen", "encanto", "moana", "rapunzel",
                "cinderela", "sereia", "branca de neve", "bela e a fera",
                "tinker bell", "fada", "unicorn"
            ) -> "Princesas & Fantasia"

            containsAny(
                text,
                "hero", "heroi", "marvel", "dc", "batman", "superman", "aranha",
                "avengers", "vingadores", "ben 10", "power rangers",
                "transformers", "ninja", "tartarugas"
            ) -> "Heróis & Ação"

            containsAny(
                text,
                "pokemon", "dragon ball", "digimon", "beyblade", "naruto",
                "one piece", "bakugan", "yokai", "cavaleiros do zodiaco"
            ) -> "Anime Kids"

            containsAny(
                text,
                "animal", "dinoss", "dino", "shark", "tubarao", "zoo",
                "pets", "bich", "dog", "cat", "gato", "cachorro",
                "urso", "panda", "leao", "selva", "aventura"
            ) -> "Animais & Aventuras"

            isSeries && !containsAny(text, "filme", "movie", "cinema", "familia", "family") -> "Diversão Kids"

            else -> "Filmes em Família"
        }
    }

    /**
     * Each term is normalized on every call, so accented terms match the accent-free text.
     */
    private fun containsAny(text: String, vararg terms: String): Boolean {
        return terms.any { term ->
            text.contains(normalize(term))
        }
    }

    /**
     * Lowercases the text and decomposes it with NFD, then strips the combining marks. Every
     * character outside a-z, 0-9 and space becomes a space, and runs of spaces are collapsed.
     * Example: "Pokémon: O Filme!" becomes "pokemon o filme".
     */
    internal fun normalize(text: String): String {
        return try {
            Normalizer.normalize(text.trim().lowercase(Locale.getDefault()), Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}".toRegex(), "")
                .replace("[^a-z0-9 ]".toRegex(), " ")
                .replace("\\s+".toRegex(), " ")
                .trim()
        } catch (e: Exception) {
            // On any exception only trimming and lowercasing are applied, so accents and
            // punctuation stay.
            text.trim().lowercase(Locale.getDefault())
        }
    }
}
