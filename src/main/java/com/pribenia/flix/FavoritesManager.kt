package com.pribenia.flix

import android.content.Context

import org.json.JSONArray

/**
 * Keeps favorite names as a JSON string array under a single preferences key, parsing it afresh on
 * every call. toggle does a read, modify and write over that whole array.
 */
object FavoritesManager {

    private const val PREF = "favorites"
    private const val KEY = "movie"

    fun getAll(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing key yields "[]", so the first call returns an empty list.
        val json = prefs.getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(json)
        return (0 until arr.length()).map { arr.getString(it) }
    }

    fun isFavorite(context: Context, name: String): Boolean {
        return getAll(context).contains(name)
    }

    fun toggle(context: Context, name: String) {
        val list = getAll(context).toMutableList()
        // Because toggle only adds a name that is absent, the stored list holds no duplicates, and
        // remove drops the single entry.
        if (list.contains(name)) list.remove(name)
        else list.add(name)

        val arr = JSONArray()
        list.forEach { arr.put(it) }

        // apply writes to disk asynchronously, but later reads in the same process already see the
        // new value.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, arr.toString())
            .apply()
    }
}
