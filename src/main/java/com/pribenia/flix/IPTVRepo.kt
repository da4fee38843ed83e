/*
 * Keeps the browsing catalogue in SQLite and answers every screen's lists, searches and look-ups
 * from it. Writes go through write(), which runs a block in one transaction, so a replace call
 * either swaps a whole kind or keeps the old rows. Reads go through query(), which binds every
 * argument as text, maps each cursor row and closes the cursor. The live, movies and series
 * helpers put a fixed column list in front of a WHERE/ORDER clause, so every read of one kind maps
 * the same columns. Names and categories are compared through norm() on both sides: it is stored
 * in nome_norm/category_norm at write time and applied to each query argument.
 */
package com.pribenia.flix

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The local catalogue that every browsing screen reads (tables in IPTVDb).
 *
 * Write API for the catalogue sync: replaceLive / replaceMovies / replaceSeries each swap one
 * kind's categories (server order) and items in one transaction. Items come in as the app models
 * with their playable url and category name already resolved. The player and the EPG/schedule
 * screens write through saveContinueWatchingMovie/Series, saveEpg and salvarAgendamentoEPG.
 *
 * Rules worked out at write time: adult = AdultContentManager.isAdultContent(nome, category);
 * kids = CategoryOrderManager.isKidsCategory(category) and not adult; anime = isAnimeCategory;
 * novela = isNovelaCategory and not anime. Movie and series lists, searches and counts leave adult
 * rows out; look-ups of one item by id or name don't. "Indexed" lists are in name order, the
 * plain ones in server order, "Recent" ones newest stream id first. Category lists follow the
 * user's order and leave out the categories hidden in settings (CategoryOrderManager).
 */
class IPTVRepo(context: Context) {

    /**
     * Category ordering reads the user's settings through this context. Using the application
     * context means the repo does not hold on to the activity that built it.
     */
    private val appContext = context.applicationContext ?: context
    /**
     * Shared database helper. Every read opens readableDatabase on it and every write opens
     * writableDatabase.
     */
    private val helper = IPTVDb.getInstance(context)
    private val gson = Gson()

    // ---- write API ----

    fun replaceLive(categories: List<Category>, items: List<LiveItem>) = write { db ->
        replaceCategories(db, "live_categories_order", categories)
        // This delete runs inside write()'s transaction. If any insert below throws, the delete is
        // rolled back and the previous channels stay.
        db.delete("live", null, null)
        // One compiled statement is reused for every row. clearBindings() resets it each time, so
        // no value from the previous item is carried into the next one.
        val st = db.compileStatement(
            "INSERT INTO live (stream_id, nome, nome_norm, logo, url, epg, epg_channel_id, category_id, categoria, category_norm, position) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
        )
        items.forEachIndexed { i, item ->
            st.clearBindings()
            st.bindLong(1, item.streamId.toLong())
            // Fills parameters 2 through 10 in order: name, its normalized form, logo, url, epg,
            // EPG channel id, category id, category name and the normalized category.
            bindTexts(st, 2, item.nome, norm(item.nome), item.logo, item.url, item.epg, item.epgChannelId, item.categoryId, item.categoria, norm(item.categoria))
            // The loop index becomes position, so the first item gets 0 and the second 1. The
            // plain lists sort by this to keep the server's order.
            st.bindLong(11, i.toLong())
            st.executeInsert()
        }
    }

    fun replaceMovies(categories: List<Category>, items: List<MovieItem>) = write { db ->
        replaceCategories(db, "movie_categories_order", categories)
        db.delete("movies", null, null)
        val st = db.compileStatement(
            "INSERT INTO movies (movie_id, nome, nome_norm, logo, url, category, category_norm, tmdb_id, rating, adult, kids, position) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
        )
        items.forEachIndexed { i, item ->
            val adult = AdultContentManager.isAdultContent(item.nome, item.category)
            st.clearBindings()
            bindTexts(st, 1, item.movieId, item.nome, norm(item.nome), item.logo, item.url, item.category, norm(item.category))
            st.bindLong(8, item.tmdbId.toLong())
            // With no rating, parameter 9 stays unbound after clearBindings(), so the column is
            // stored as NULL and movies() reads it back as null.
            item.tmdb_rating?.let { r -> st.bindDouble(9, r.toDouble()) }
            st.bindLong(10, flag(adult))
            st.bindLong(11, flag(!adult && CategoryOrderManager.isKidsCategory(item.category)))
            st.bindLong(12, i.toLong())
            st.executeInsert()
        }
    }

    fun replaceSeries(categories: List<Category>, items: List<SeriesItem>) = write { db ->
        replaceCategories(db, "series_categories_order", categories)
        db.delete("series", null, null)
        val st = db.compileStatement(
            "INSERT INTO series (series_id, nome, nome_norm, logo, category, category_norm, rating, adult, kids, anime, novela, position) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
        )
        items.forEachIndexed { i, item ->
            val adult = AdultContentManager.isAdultContent(item.nome, item.category)
            // Anime is worked out first because it wins over novela. A category that both rules
            // accept is stored with anime = 1 and novela = 0.
            val anime = CategoryOrderManager.isAnimeCategory(item.category)
            st.clearBindings()
            bindTexts(st, 1, item.seriesId, item.nome, norm(item.nome), item.logo, item.category, norm(item.category))
            // As with movies, a missing rating leaves parameter 7 unbound and the column NULL.
            item.tmdb_rating?.let { r -> st.bindDouble(7, r.toDouble()) }
            st.bindLong(8, flag(adult))
            st.bindLong(9, flag(!adult && CategoryOrderManager.isKidsCategory(item.category)))
            st.bindLong(10, flag(anime))
            st.bindLong(11, flag(!anime && CategoryOrderManager.isNovelaCategory(item.category)))
            st.bindLong(12, i.toLong())
            st.executeInsert()
        }
    }

    /** Position and duration come from the item's continue fields; the newest save lists first. */
    fun saveContinueWatchingMovie(item: MovieItem) = saveContinue(
        "movie", item.movieId.ifBlank { item.url }.ifBlank { item.nome }, item.movieId,
        item.nome, item.logo, item.url, item.category, item.continuePosition, item.continueDuration
    )

    /**
     * The row key falls back to the name when there is no series id. The url saved is the episode
     * url from continueUrl, and listContinueWatchingSeries puts it back into that same field.
     */
    fun saveContinueWatchingSeries(item: SeriesItem) = saveContinue(
        "series", item.seriesId.ifBlank { item.nome }, item.seriesId,
        item.nome, item.logo, item.continueUrl, item.category, item.continuePosition, item.continueDuration
    )

    /** Replaces the stored guide of one channel. */
    fun saveEpg(channel: String, programs: List<EPGItem>) = write { db ->
        db.delete("epg", "channel = ? COLLATE NOCASE", arrayOf(channel))
        // Each programme is one INSERT in the same transaction as the delete, so a channel's guide
        // is never left half replaced. The channel is stored as given, and reads match it without
        // regard to case.
        programs.forEach {
            db.execSQL(
                "INSERT INTO epg (channel, title, start_time, end_time, description) VALUES (?,?,?,?,?)",
                arrayOf<Any>(channel, it.title, it.startTime, it.endTime, it.description)
            )
        }
    }

    /** Stores a schedule and returns its new id (the given id is not used). */
    fun salvarAgendamentoEPG(item: EPGAgendamento): Long {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.execSQL(
                "INSERT INTO epg_agendamentos (canal_nome, canal_logo, canal_url, titulo, inicio, fim, status) VALUES (?,?,?,?,?,?,?)",
                arrayOf<Any>(item.canalNome, item.canalLogo, item.canalUrl, item.titulo, item.inicio, item.fim, item.status)
            )
            // last_insert_rowid() is read on the same connection inside the transaction, so it
            // returns the id of the row just inserted.
            val id = db.compileStatement("SELECT last_insert_rowid()").simpleQueryForLong()
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    // ---- categories ----

    fun listLiveCategoriesFast(): List<String> =
        ordered(CategoryOrderManager.TYPE_LIVE, categoriesWithItems("live_categories_order", "live", "categoria", ""))

    /**
     * Delegates, so the Fast and IndexedOnly names return the same list.
     */
    fun listIndexedMovieCategoriesFast(): List<String> = listCatalogMovieCategoriesIndexedOnly()

    fun listIndexedSeriesCategoriesFast(): List<String> = listCatalogSeriesCategoriesIndexedOnly()

    /**
     * The condition i.adult = 0 is appended to the EXISTS subquery. A category whose movies are
     * all adult is therefore left out, even before the user's ordering is applied.
     */
    fun listCatalogMovieCategoriesIndexedOnly(): List<String> =
        ordered(CategoryOrderManager.TYPE_MOVIES, categoriesWithItems("movie_categories_order", "movies", "category", "AND i.adult = 0"))

    fun listCatalogSeriesCategoriesIndexedOnly(): List<String> =
        ordered(CategoryOrderManager.TYPE_SERIES, categoriesWithItems("series_categories_order", "series", "category", "AND i.adult = 0"))

    /** Every category of a kind (live, movies, series) in server order, hidden and adult ones too. */
    fun listCategoryNames(type: String): List<String> {
        // An unknown type returns an empty list instead of failing.
        val table = when (type) {
            CategoryOrderManager.TYPE_LIVE -> "live_categories_order"
            CategoryOrderManager.TYPE_MOVIES -> "movie_categories_order"
            CategoryOrderManager.TYPE_SERIES -> "series_categories_order"
            else -> return emptyList()
        }
        return query("SELECT name FROM $table ORDER BY position") { it.str(0) }
    }

    // ---- live ----

    /** A blank category lists every channel. */
    fun listLiveFastPaged(category: String, offset: Int, limit: Int): List<LiveItem> {
        // The normalized category is bound twice so one statement covers both cases. With c = ''
        // the first test is true for every row; otherwise only rows with that category_norm match.
        // Example: offset 40 and limit 20 return the 41st to 60th matching channels in server
        // order.
        val c = norm(category)
        return live("WHERE (? = '' OR category_norm = ?) ORDER BY position LIMIT ? OFFSET ?", c, c, limit, offset)
    }

    /**
     * Not paged: every channel is read into memory. The splash screen calls this only to check
     * whether any channel exists.
     */
    fun listAllLiveChannels(): List<LiveItem> = live("ORDER BY position")

    fun getLiveChannelByName(name: String): LiveItem? {
        // A name that normalizes to blank returns null instead of matching rows whose nome_norm is
        // empty.
        val n = norm(name).ifBlank { return null }
        return live("WHERE nome_norm = ? ORDER BY position LIMIT 1", n).firstOrNull()
    }

    /** The shortest channel name that holds the whole name. */
    fun findLiveChannelByNameLike(name: String): LiveItem? {
        val n = norm(name).ifBlank { return null }
        // Example: for the normalized query 'abc', the rows 'abc hd' and 'abc' both match and
        // 'abc' wins because it is shorter. Rows of equal length fall back to server order.
        return live("WHERE nome_norm LIKE '%' || ? || '%' ORDER BY length(nome_norm), position LIMIT 1", n).firstOrNull()
    }

    /** Channels whose name holds every word of the name, in any order, shortest names first. */
    fun searchLiveCandidatesByName(name: String, limit: Int = 20): List<LiveItem> {
        // The normalized name is split on single spaces, and blanks and repeats are dropped. For
        // example, 'x y x' becomes the two words x and y, and each gets one LIKE.
        val words = norm(name).split(' ').filter { it.isNotBlank() }.distinct()
        if (words.isEmpty()) return emptyList()
        val where = words.joinToString(" AND ") { "nome_norm LIKE '%' || ? || '%'" }
        // The words are spread first and the limit goes last, which matches the order of the ?
        // marks in the built clause.
        return live("WHERE $where ORDER BY length(nome_norm), position LIMIT ?", *words.toTypedArray(), limit)
    }

    fun searchLive(query: String, limit: Int = 200): List<LiveItem> {
        val q = norm(query).ifBlank { return emptyList() }
        // Unlike the other name searches, the results stay in server order instead of being sorted
        // by name length.
        return live("WHERE nome_norm LIKE '%' || ? || '%' ORDER BY position LIMIT ?", q, limit)
    }

    // ---- movies ----

    fun listAllMoviesIndexedPaged(offset: Int, limit: Int): List<MovieItem> =
        movies("WHERE adult = 0 ORDER BY nome_norm LIMIT ? OFFSET ?", limit, offset)

    /**
     * CAST makes the ids sort as numbers, so '100' comes before '99' in descending order. In
     * SQLite an id that is not numeric casts to 0 and sorts last, and position breaks ties.
     */
    fun listAllMoviesIndexedPagedRecent(offset: Int, limit: Int): List<MovieItem> =
        movies("WHERE adult = 0 ORDER BY CAST(movie_id AS INTEGER) DESC, position LIMIT ? OFFSET ?", limit, offset)

    /**
     * The kids lists don't add adult = 0 because kids is only ever set to 1 when adult is 0 at
     * write time.
     */
    fun listKidsMoviesPaged(offset: Int, limit: Int): List<MovieItem> =
        movies("WHERE kids = 1 ORDER BY position LIMIT ? OFFSET ?", limit, offset)

    fun listKidsMoviesIndexedPaged(offset: Int, limit: Int): List<MovieItem> =
        movies("WHERE kids = 1 ORDER BY nome_norm LIMIT ? OFFSET ?", limit, offset)

    /** The kids search: kids titles only, those starting with the query first. */
    fun searchKidsMovies(query: String, limit: Int): List<MovieItem> {
        val q = norm(query).ifBlank { return emptyList() }
        // The LIKE expression in ORDER BY gives 1 or 0, and sorting it descending puts names that
        // start with the query first, then the rest by name. The query is bound twice, once for
        // each ?.
        return movies("WHERE kids = 1 AND nome_norm LIKE '%' || ? || '%' ORDER BY nome_norm LIKE ? || '%' DESC, nome_norm LIMIT ?", q, q, limit)
    }

    fun countSearchKidsMovies(query: String): Int {
        val q = norm(query).ifBlank { return 0 }
        // Uses the same filter as searchKidsMovies but with no limit, giving the total number of
        // matches that the search pages through.
        return count("SELECT COUNT(*) FROM movies WHERE kids = 1 AND nome_norm LIKE '%' || ? || '%'", q)
    }

    /**
     * The argument is normalized before it is compared with category_norm, so differences that
     * norm() removes don't prevent a match.
     */
    fun listMoviesByCategoryIndexedPaged(category: String, offset: Int, limit: Int): List<MovieItem> =
        movies("WHERE adult = 0 AND category_norm = ? ORDER BY nome_norm LIMIT ? OFFSET ?", norm(category), limit, offset)

    /** The adult titles the other lists leave out (the home's adult catalogue, behind its PIN). */
    fun listAdultMoviesPaged(offset: Int, limit: Int): List<MovieItem> =
        movies("WHERE adult = 1 ORDER BY nome_norm LIMIT ? OFFSET ?", limit, offset)

    /** Newest movies that can fill a home shelf: with poster and url, no adult titles. */
    fun listHomeMovieCandidates(limit: Int): List<MovieItem> =
        movies("WHERE adult = 0 AND logo <> '' AND url <> '' ORDER BY CAST(movie_id AS INTEGER) DESC, position LIMIT ?", limit)

    /**
     * A paged version of the prefix-first search over the non-adult catalogue. The offset applies
     * after that ordering.
     */
    fun searchMoviesIndexedPaged(query: String, offset: Int, limit: Int): List<MovieItem> {
        val q = norm(query).ifBlank { return emptyList() }
        return movies("WHERE adult = 0 AND nome_norm LIKE '%' || ? || '%' ORDER BY nome_norm LIKE ? || '%' DESC, nome_norm LIMIT ? OFFSET ?", q, q, limit, offset)
    }

    fun getMovieById(movieId: String): MovieItem? {
        if (movieId.isBlank()) return null
        // Ids are compared exactly after trimming, without norm(), and adult titles are returned
        // too.
        return movies("WHERE movie_id = ? LIMIT 1", movieId.trim()).firstOrNull()
    }

    /** The same name first, else the shortest name that holds it. */
    fun getMovieByNameLike(name: String): MovieItem? {
        val n = norm(name).ifBlank { return null }
        // The comparison nome_norm = ? sorts an exact match first (1 before 0), then the shortest
        // name that holds the query, then server order.
        return movies("WHERE nome_norm LIKE '%' || ? || '%' ORDER BY nome_norm = ? DESC, length(nome_norm), position LIMIT 1", n, n).firstOrNull()
    }

    // ---- series ----

    fun listAllSeriesIndexedPaged(offset: Int, limit: Int): List<SeriesItem> =
        series("WHERE adult = 0 ORDER BY nome_norm LIMIT ? OFFSET ?", limit, offset)

    /**
     * Uses the same numeric ordering as listAllMoviesIndexedPagedRecent, including the tie-break
     * on position.
     */
    fun listAllSeriesIndexedPagedRecent(offset: Int, limit: Int): List<SeriesItem> =
        series("WHERE adult = 0 ORDER BY CAST(series_id AS INTEGER) DESC, position LIMIT ? OFFSET ?", limit, offset)

    fun listKidsSeriesPaged(offset: Int, limit: Int): List<SeriesItem> =
        series("WHERE kids = 1 ORDER BY position LIMIT ? OFFSET ?", limit, offset)

    fun listKidsSeriesIndexedPaged(offset: Int, limit: Int): List<SeriesItem> =
        series("WHERE kids = 1 ORDER BY nome_norm LIMIT ? OFFSET ?", limit, offset)

    fun searchKidsSeries(query: String, limit: Int): List<SeriesItem> {
        val q = norm(query).ifBlank { return emptyList() }
        return series("WHERE kids = 1 AND nome_norm LIKE '%' || ? || '%' ORDER BY nome_norm LIKE ? || '%' DESC, nome_norm LIMIT ?", q, q, limit)
    }

    fun countSearchKidsSeries(query: String): Int {
        val q = norm(query).ifBlank { return 0 }
        return count("SELECT COUNT(*) FROM series WHERE kids = 1 AND nome_norm LIKE '%' || ? || '%'", q)
    }

    /**
     * The anime flag is stored without looking at adult, so adult = 0 has to be added here.
     */
    fun listAnimeSeriesIndexedPaged(offset: Int, limit: Int): List<SeriesItem> =
        series("WHERE anime = 1 AND adult = 0 ORDER BY nome_norm LIMIT ? OFFSET ?", limit, offset)

    /**
     * The novela flag also ignores adult at write time, so the adult filter is added here too.
     */
    fun listPremium4NovelasIndexedPaged(offset: Int, limit: Int): List<SeriesItem> =
        series("WHERE novela = 1 AND adult = 0 ORDER BY nome_norm LIMIT ? OFFSET ?", limit, offset)

    fun listSeriesByCategoryIndexedPaged(category: String, offset: Int, limit: Int): List<SeriesItem> =
        series("WHERE adult = 0 AND category_norm = ? ORDER BY nome_norm LIMIT ? OFFSET ?", norm(category), limit, offset)

    fun listAdultSeriesPaged(offset: Int, limit: Int): List<SeriesItem> =
        series("WHERE adult = 1 ORDER BY nome_norm LIMIT ? OFFSET ?", limit, offset)

    /**
     * Series rows have no url column, so a home candidate only needs a poster.
     */
    fun listHomeSeriesCandidates(limit: Int): List<SeriesItem> =
        series("WHERE adult = 0 AND logo <> '' ORDER BY CAST(series_id AS INTEGER) DESC, position LIMIT ?", limit)

    /** Names that hold the query, those starting with it first. */
    fun searchSeries(query: String, offset: Int = 0, limit: Int = 200): List<SeriesItem> {
        val q = norm(query).ifBlank { return emptyList() }
        return series("WHERE adult = 0 AND nome_norm LIKE '%' || ? || '%' ORDER BY nome_norm LIKE ? || '%' DESC, nome_norm LIMIT ? OFFSET ?", q, q, limit, offset)
    }

    /**
     * Delegates to searchSeries, which applies the same offset and limit.
     */
    fun searchSeriesIndexedPaged(query: String, offset: Int, limit: Int): List<SeriesItem> = searchSeries(query, offset, limit)

    fun countSearchSeries(query: String): Int {
        val q = norm(query).ifBlank { return 0 }
        return count("SELECT COUNT(*) FROM series WHERE adult = 0 AND nome_norm LIKE '%' || ? || '%'", q)
    }

    /** A streaming service is matched against the series category ("Séries | Netflix"). */
    fun getSeriesByStreaming(streaming: String, offset: Int, limit: Int): List<SeriesItem> {
        // The normalized service name is matched anywhere in category_norm, so any category that
        // holds that text counts.
        val s = norm(streaming).ifBlank { return emptyList() }
        return series("WHERE adult = 0 AND category_norm LIKE '%' || ? || '%' ORDER BY nome_norm LIMIT ? OFFSET ?", s, limit, offset)
    }

    fun countSeriesByStreaming(streaming: String): Int {
        val s = norm(streaming).ifBlank { return 0 }
        // Uses the same filter as getSeriesByStreaming with no paging, giving the total it pages
        // through.
        return count("SELECT COUNT(*) FROM series WHERE adult = 0 AND category_norm LIKE '%' || ? || '%'", s)
    }

    fun getSeriesByNameLike(name: String): SeriesItem? {
        val n = norm(name).ifBlank { return null }
        return series("WHERE nome_norm LIKE '%' || ? || '%' ORDER BY nome_norm = ? DESC, length(nome_norm), position LIMIT 1", n, n).firstOrNull()
    }

    /**
     * Returns null both when no series matches and when the best match has a blank poster.
     */
    fun getSeriesPoster(name: String): String? = getSeriesByNameLike(name)?.logo?.takeIf { it.isNotBlank() }

    // ---- continue watching (adult history left out) ----

    fun listContinueWatchingMovies(limit: Int = 50): List<MovieItem> =
        query("SELECT nome, logo, url, category, item_id, position, duration FROM continue_watching WHERE type = 'movie' AND adult = 0 ORDER BY updated_at DESC, rowid DESC LIMIT ?", limit) { c ->
            MovieItem(c.str(0), c.str(1), c.str(2), c.str(3), movieId = c.str(4), continuePosition = c.getLong(5), continueDuration = c.getLong(6))
        }

    /**
     * The url column of a series row holds the episode url saved from continueUrl, which is why it
     * is read back into continueUrl.
     */
    fun listContinueWatchingSeries(limit: Int = 50): List<SeriesItem> =
        query("SELECT nome, logo, category, item_id, url, position, duration FROM continue_watching WHERE type = 'series' AND adult = 0 ORDER BY updated_at DESC, rowid DESC LIMIT ?", limit) { c ->
            SeriesItem(c.str(0), c.str(1), c.str(2), seriesId = c.str(3), continueUrl = c.str(4), continuePosition = c.getLong(5), continueDuration = c.getLong(6))
        }

    // ---- TMDB image caches, by title or catalogue id ----

    fun getMovieLogoTmdb(key: String): String? = getImage("movie_logo", key)
    /**
     * Keys are trimmed and lowercased on both save and read, so 'Title ' and 'title' share one
     * entry, and a newer save overwrites the url.
     */
    fun saveMovieLogoTmdb(key: String, url: String) = saveImage("movie_logo", key, url)
    fun getMovieBackdropTmdb(key: String): String? = getImage("movie_backdrop", key)
    fun saveMovieBackdropTmdb(key: String, url: String) = saveImage("movie_backdrop", key, url)
    fun getSeriesLogoTmdb(key: String): String? = getImage("series_logo", key)
    fun saveSeriesLogoTmdb(key: String, url: String) = saveImage("series_logo", key, url)
    fun getSeriesBackdropTmdb(key: String): String? = getImage("series_backdrop", key)
    fun saveSeriesBackdropTmdb(key: String, url: String) = saveImage("series_backdrop", key, url)

    // ---- home caches ----

    /** The shelf saved under key, if saved within maxAgeMs; empty otherwise. */
    fun getTmdbHomeShelf(key: String, maxAgeMs: Long = SHELF_FRESH_MS): List<TmdbShelfItem> =
        getPayload("tmdb_shelf:$key", maxAgeMs)?.let { fromJson<List<TmdbShelfItem>>(it) }.orEmpty()

    /**
     * The 'tmdb_shelf:' prefix keeps shelf keys apart from the football and retro entries in the
     * shared home_cache table.
     */
    fun saveTmdbHomeShelf(key: String, items: List<TmdbShelfItem>) = putPayload("tmdb_shelf:$key", gson.toJson(items))

    /** The football cards JSON; fresh for an hour (the refresh alarm's period), stale ones only with allowStale. */
    fun getFootballHomeCardsCache(allowStale: Boolean = true): String? =
        getPayload(FOOTBALL_KEY, if (allowStale) Long.MAX_VALUE else FOOTBALL_FRESH_MS)?.takeIf { it.isNotBlank() }

    fun saveFootballHomeCardsCache(json: String) = putPayload(FOOTBALL_KEY, json)

    /**
     * A payload that fails to parse gives an empty list, the same as a missing or stale one,
     * because fromJson returns null on error.
     */
    fun getRetroGamesHomeCache(maxAgeMs: Long = RETRO_FRESH_MS): List<RetroHomeGameItem> =
        getPayload(RETRO_KEY, maxAgeMs)?.let { fromJson<List<RetroHomeGameItem>>(it) }.orEmpty()

    fun saveRetroGamesHomeCache(games: List<RetroHomeGameItem>) = putPayload(RETRO_KEY, gson.toJson(games))

    // ---- EPG ----

    fun listEPGByChannel(channel: String): List<EPGItem> = listEPGByChannels(listOf(channel))

    /**
     * Names are trimmed and blank or repeated ones are dropped before binding. An empty result
     * skips the query.
     */
    fun listEPGByChannels(channels: List<String>): List<EPGItem> {
        val names = channels.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (names.isEmpty()) return emptyList()
        // Adds one ? per name, so three channels give IN (?,?,?).
        val marks = names.joinToString(",") { "?" }
        return query(
            "SELECT title, start_time, end_time, description FROM epg WHERE channel COLLATE NOCASE IN ($marks) ORDER BY start_time",
            *names.toTypedArray()
        ) { c -> EPGItem(c.str(0), c.getLong(1), c.getLong(2), c.str(3)) }
    }

    /**
     * Ordered by start time. The ids come from the inserts made by salvarAgendamentoEPG.
     */
    fun listarAgendamentosEPG(): List<EPGAgendamento> =
        query("SELECT id, canal_nome, canal_logo, canal_url, titulo, inicio, fim, status FROM epg_agendamentos ORDER BY inicio") { c ->
            EPGAgendamento(c.getLong(0), c.str(1), c.str(2), c.str(3), c.str(4), c.getLong(5), c.getLong(6), c.str(7))
        }

    /** Deletes the schedules whose programme has ended (or started, when no end is known). */
    fun limparAgendamentosVencidos(now: Long = System.currentTimeMillis()): Int =
        helper.writableDatabase.delete("epg_agendamentos", "fim < ? AND inicio < ?", arrayOf(now.toString(), now.toString()))

    // ---- helpers ----

    private fun norm(value: String?): String = CategoryOrderManager.normalizeName(value)

    private fun flag(value: Boolean): Long = if (value) 1L else 0L

    /**
     * The transaction is committed only if block returns normally. If it throws, endTransaction in
     * finally rolls back and the exception reaches the caller.
     */
    private fun write(block: (SQLiteDatabase) -> Unit) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Binds consecutive parameters starting at first. Example: first = 2 with nine values fills
     * parameters 2 through 10. Every value has to be a non-null String for bindString.
     */
    private fun bindTexts(st: SQLiteStatement, first: Int, vararg values: String) {
        values.forEachIndexed { i, v -> st.bindString(first + i, v) }
    }

    /**
     * Positions restart at 0 on every replace, so listCategoryNames and the category lists follow
     * the server's latest order.
     */
    private fun replaceCategories(db: SQLiteDatabase, table: String, categories: List<Category>) {
        db.delete(table, null, null)
        categories.forEachIndexed { i, c ->
            db.execSQL("INSERT INTO $table (category_id, name, position) VALUES (?,?,?)", arrayOf<Any>(c.categoryId, c.categoryName, i))
        }
    }

    private fun ordered(type: String, categories: List<String>): List<String> =
        CategoryOrderManager.apply(appContext, type, categories)

    // Categories in server order that hold at least one listed item.
    private fun categoriesWithItems(table: String, items: String, column: String, itemFilter: String): List<String> =
        query("SELECT c.name FROM $table c WHERE EXISTS (SELECT 1 FROM $items i WHERE i.$column = c.name $itemFilter) ORDER BY c.position") { it.str(0) }

    private fun saveContinue(
        type: String, key: String, itemId: String, nome: String, logo: String, url: String,
        category: String, position: Long, duration: Long
    ) {
        helper.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO continue_watching (type, item_key, item_id, nome, logo, url, category, position, duration, adult, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf<Any>(
                type, key, itemId, nome, logo, url, category, position, duration,
                flag(AdultContentManager.isAdultHistoryContent(nome, category)), System.currentTimeMillis()
            )
        )
    }

    private fun getImage(kind: String, key: String): String? {
        val k = key.trim().lowercase().ifBlank { return null }
        return query("SELECT url FROM tmdb_images WHERE kind = ? AND item_key = ?", kind, k) { it.str(0) }
            .firstOrNull()?.takeIf { it.isNotBlank() }
    }

    private fun saveImage(kind: String, key: String, url: String) {
        val k = key.trim().lowercase().ifBlank { return }
        helper.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO tmdb_images (kind, item_key, url, saved_at) VALUES (?,?,?,?)",
            arrayOf<Any>(kind, k, url, System.currentTimeMillis())
        )
    }

    /**
     * Capping maxAgeMs at the current time keeps since at 0 or above, so with Long.MAX_VALUE since
     * is 0 and any saved_at passes. Example: a one-hour maxAgeMs gives since = now − 3,600,000 ms.
     */
    private fun getPayload(key: String, maxAgeMs: Long): String? {
        val since = System.currentTimeMillis() - maxAgeMs.coerceAtMost(System.currentTimeMillis())
        return query("SELECT payload FROM home_cache WHERE cache_key = ? AND saved_at >= ?", key, since) { it.str(0) }.firstOrNull()
    }

    /**
     * Overwrites the entry and sets saved_at to now, which is the time getPayload measures age
     * from.
     */
    private fun putPayload(key: String, payload: String) {
        helper.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO home_cache (cache_key, payload, saved_at) VALUES (?,?,?)",
            arrayOf<Any>(key, payload, System.currentTimeMillis())
        )
    }

    /**
     * The reified T lets TypeToken capture the full generic type, such as List<TmdbShelfItem>.
     * Malformed JSON yields null instead of throwing.
     */
    private inline fun <reified T> fromJson(json: String): T? =
        runCatching { gson.fromJson<T>(json, object : TypeToken<T>() {}.type) }.getOrNull()

    /**
     * A query that returns no row gives 0.
     */
    private fun count(sql: String, vararg args: Any): Int = query(sql, *args) { it.getInt(0) }.firstOrNull() ?: 0

    /**
     * The column order in this SELECT matches the positional LiveItem arguments, so changing one
     * means changing the other.
     */
    private fun live(where: String, vararg args: Any): List<LiveItem> =
        query("SELECT nome, logo, url, epg, categoria, stream_id, epg_channel_id, category_id FROM live $where", *args) { c ->
            LiveItem(c.str(0), c.str(1), c.str(2), c.str(3), c.str(4), c.getInt(5), c.str(6), c.str(7))
        }

    /**
     * A NULL rating stays null instead of being read as 0.
     */
    private fun movies(where: String, vararg args: Any): List<MovieItem> =
        query("SELECT nome, logo, url, category, movie_id, tmdb_id, rating FROM movies $where", *args) { c ->
            MovieItem(c.str(0), c.str(1), c.str(2), c.str(3), c.str(4), c.getInt(5), if (c.isNull(6)) null else c.getFloat(6))
        }

    private fun series(where: String, vararg args: Any): List<SeriesItem> =
        query("SELECT nome, logo, category, series_id, rating FROM series $where", *args) { c ->
            SeriesItem(c.str(0), c.str(1), c.str(2), c.str(3), if (c.isNull(4)) null else c.getFloat(4))
        }

    /**
     * Every argument, including limits and offsets, is passed as text because rawQuery only takes
     * string arguments. use closes the cursor even if map throws, and the list is sized from the
     * cursor's row count.
     */
    private fun <T> query(sql: String, vararg args: Any, map: (Cursor) -> T): List<T> =
        helper.readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
            val out = ArrayList<T>(c.count.coerceAtLeast(0))
            while (c.moveToNext()) out.add(map(c))
            out
        }

    /**
     * NULL columns are read as empty strings, so the mapped models never hold null text.
     */
    private fun Cursor.str(index: Int): String = getString(index).orEmpty()

    /**
     * Freshness windows: six hours for TMDB shelves, one hour for football cards and one day for
     * retro games.
     */
    private companion object {
        const val SHELF_FRESH_MS = 6L * 60L * 60L * 1000L
        const val FOOTBALL_FRESH_MS = 60L * 60L * 1000L
        const val RETRO_FRESH_MS = 24L * 60L * 60L * 1000L
        const val FOOTBALL_KEY = "football_home_cards"
        const val RETRO_KEY = "retro_games_home"
    }
}
