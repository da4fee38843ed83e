/*
 * Remembers which configured server base is in use. Only the current entry is saved, under
 * CURRENT_DNS in "DNS_PREFS"; the list itself starts empty on each instance. setDnsList must
 * therefore run before fallback can rotate. Entries are matched with
 * XtreamEndpoint.sameAccountBase rather than plain string equality.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences

/**
 * Guarda o host atual em uso entre os hosts configurados.
 * Fallback troca para o próximo host da lista.
 */
class DnsManager(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("DNS_PREFS", Context.MODE_PRIVATE)

    private var dnsList: List<String> = emptyList()

    /**
     * Restored normalized; a blank value becomes null.
     */
    var currentDns: String? = XtreamEndpoint.normalizeBase(prefs.getString("CURRENT_DNS", null).orEmpty())
        .ifBlank { null }
        private set

    val dnsCount: Int
        get() = dnsList.size

    fun setDnsList(list: List<String>) {
        dnsList = XtreamEndpoint.normalizeDnsList(list)

        val current = XtreamEndpoint.normalizeBase(currentDns.orEmpty())
        // Keeps an equivalent entry from the new list if one exists, otherwise takes the first.
        // For example, current "a" and list [b, a'] picks a' when a' matches a.
        if (current.isNotBlank() && dnsList.isNotEmpty()) {
            currentDns = dnsList.firstOrNull { XtreamEndpoint.sameAccountBase(it, current) }
                ?: dnsList.firstOrNull()
            saveCurrentDns()
        } else {
            currentDns = dnsList.firstOrNull()
            // An empty list makes currentDns null, and putString with null removes the key.
            saveCurrentDns()
        }
    }

    fun fallback(): Boolean {
        // With zero or one entry there is nothing to switch to.
        if (dnsList.size <= 1) return false

        val currentIdx = dnsList.indexOfFirst { XtreamEndpoint.sameAccountBase(it, currentDns.orEmpty()) }
        // Wraps around: with three entries, index 2 goes to 0; a current entry not in the list
        // also goes to 0.
        val nextIdx = if (currentIdx < 0) 0 else (currentIdx + 1) % dnsList.size
        val next = dnsList[nextIdx]

        // Reports false when the chosen entry matches the current one.
        if (XtreamEndpoint.sameAccountBase(next, currentDns.orEmpty())) return false

        currentDns = next
        saveCurrentDns()
        return true
    }

    /**
     * Keeps dnsList, so the next setDnsList call picks the first entry.
     */
    fun clear() {
        currentDns = null
        prefs.edit().remove("CURRENT_DNS").apply()
    }

    private fun saveCurrentDns() {
        prefs.edit().putString("CURRENT_DNS", currentDns).apply()
    }
}
