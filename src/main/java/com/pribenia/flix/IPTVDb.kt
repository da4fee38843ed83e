package com.pribenia.flix

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The local catalogue database, one per process. IPTVRepo reads and writes it; MultiServerManager
 * and ClearAndCacheService empty its tables by name when the server changes or the cache is cleared.
 *
 * The *_norm columns hold CategoryOrderManager.normalizeName of the name or category, and the
 * adult/kids/anime/novela flags are worked out once when a row is written (see IPTVRepo).
 */
class IPTVDb private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION
) {

    override fun onCreate(db: SQLiteDatabase) {
        SCHEMA.forEach(db::execSQL)
    }

    // Every statement is IF NOT EXISTS, so a newer version only adds what is missing.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    companion object {
        private const val DB_NAME = "iptv.db"
        private const val DB_VERSION = 1

        @Volatile
        private var instance: IPTVDb? = null

        fun getInstance(context: Context): IPTVDb =
            instance ?: synchronized(this) {
                instance ?: IPTVDb(context).also { instance = it }
            }

        private val SCHEMA = listOf(
            // Categories in the server's order, one table per kind.
            "CREATE TABLE IF NOT EXISTS live_categories_order (category_id TEXT, name TEXT NOT NULL, position INTEGER)",
            "CREATE TABLE IF NOT EXISTS movie_categories_order (category_id TEXT, name TEXT NOT NULL, position INTEGER)",
            "CREATE TABLE IF NOT EXISTS series_categories_order (category_id TEXT, name TEXT NOT NULL, position INTEGER)",
            """CREATE TABLE IF NOT EXISTS live (stream_id INTEGER, nome TEXT NOT NULL, nome_norm TEXT NOT NULL,
                logo TEXT, url TEXT, epg TEXT, epg_channel_id TEXT, category_id TEXT, categoria TEXT,
                category_norm TEXT, position INTEGER)""",
            """CREATE TABLE IF NOT EXISTS movies (movie_id TEXT, nome TEXT NOT NULL, nome_norm TEXT NOT NULL,
                logo TEXT, url TEXT, category TEXT, category_norm TEXT, tmdb_id INTEGER, rating REAL,
                adult INTEGER NOT NULL DEFAULT 0, kids INTEGER NOT NULL DEFAULT 0, position INTEGER)""",
            """CREATE TABLE IF NOT EXISTS series (series_id TEXT, nome TEXT NOT NULL, nome_norm TEXT NOT NULL,
                logo TEXT, category TEXT, category_norm TEXT, rating REAL,
                adult INTEGER NOT NULL DEFAULT 0, kids INTEGER NOT NULL DEFAULT 0,
                anime INTEGER NOT NULL DEFAULT 0, novela INTEGER NOT NULL DEFAULT 0, position INTEGER)""",
            "CREATE TABLE IF NOT EXISTS episodes (series_id TEXT, season INTEGER, episode INTEGER, title TEXT, url TEXT, logo TEXT)",
            "CREATE TABLE IF NOT EXISTS episodes_watched (series_id TEXT, url TEXT PRIMARY KEY, watched_at INTEGER)",
            """CREATE TABLE IF NOT EXISTS favorites (type TEXT NOT NULL, item_key TEXT NOT NULL, nome TEXT, logo TEXT,
                url TEXT, category TEXT, added_at INTEGER, PRIMARY KEY (type, item_key))""",
            """CREATE TABLE IF NOT EXISTS continue_watching (type TEXT NOT NULL, item_key TEXT NOT NULL, item_id TEXT,
                nome TEXT, logo TEXT, url TEXT, category TEXT, position INTEGER, duration INTEGER,
                adult INTEGER NOT NULL DEFAULT 0, updated_at INTEGER, PRIMARY KEY (type, item_key))""",
            "CREATE TABLE IF NOT EXISTS epg (channel TEXT NOT NULL, title TEXT, start_time INTEGER, end_time INTEGER, description TEXT)",
            """CREATE TABLE IF NOT EXISTS epg_agendamentos (id INTEGER PRIMARY KEY AUTOINCREMENT, canal_nome TEXT,
                canal_logo TEXT, canal_url TEXT, titulo TEXT, inicio INTEGER, fim INTEGER, status TEXT)""",
            // TMDB logo/backdrop URLs by kind ("movie_logo", "series_backdrop"...) and title or id.
            """CREATE TABLE IF NOT EXISTS tmdb_images (kind TEXT NOT NULL, item_key TEXT NOT NULL, url TEXT,
                saved_at INTEGER, PRIMARY KEY (kind, item_key))""",
            // Home shelves and cards as JSON (TMDB shelves, football cards, retro games).
            "CREATE TABLE IF NOT EXISTS home_cache (cache_key TEXT PRIMARY KEY, payload TEXT, saved_at INTEGER)",
            "CREATE INDEX IF NOT EXISTS idx_live_nome ON live (nome_norm)",
            "CREATE INDEX IF NOT EXISTS idx_movies_nome ON movies (nome_norm)",
            "CREATE INDEX IF NOT EXISTS idx_movies_id ON movies (movie_id)",
            "CREATE INDEX IF NOT EXISTS idx_series_nome ON series (nome_norm)",
            "CREATE INDEX IF NOT EXISTS idx_epg_channel ON epg (channel COLLATE NOCASE, start_time)"
        )
    }
}
