package com.pribenia.flix

import android.content.Context

/** Cache simples em SQLite para URLs de pôsteres. */
class PosterCache(context: Context) {
    private val db = context.openOrCreateDatabase("posters.db", Context.MODE_PRIVATE, null)

    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS posters (name TEXT PRIMARY KEY, url TEXT)")
    }

    fun get(name: String): String? {
        val c = db.rawQuery("SELECT url FROM posters WHERE name=?", arrayOf(name))
        return if (c.moveToFirst()) {
            val u = c.getString(0)
            c.close()
            u
        } else {
            c.close()
            null
        }
    }

    fun save(name: String, url: String) {
        db.execSQL("INSERT OR REPLACE INTO posters VALUES(?,?)", arrayOf(name, url))
    }
}
