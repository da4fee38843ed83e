/*
 * Keeps the user's chosen UI language in shared preferences and derives from it a locale, tags,
 * request parameters and display text. Each getter calls currentCode, which rereads the preference
 * on every call and normalizes it to one of three codes, so a missing, unknown or unreadable value
 * always resolves to Portuguese. wrap returns a new context with the locale applied, while
 * applyToResources changes the given context's existing resources. saveLanguage writes the code,
 * applies it, and wipes language-dependent caches only when the code actually changed; restartApp
 * then relaunches the app from the boot activity.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.LocaleList
import java.io.File
import java.util.Locale

object AppLanguageManager {
    const val KEY_LANGUAGE = "app_lang"
    const val PREFS_NAME = "app_settings"

    const val PORTUGUESE = "pt_BR"
    const val ENGLISH = "en"
    const val SPANISH = "es"

    @JvmStatic
    fun currentCode(context: Context? = null): String {
        // With no context given it falls back to the application instance; if that lookup throws,
        // ctx stays null, stored is null, and the result is Portuguese.
        val ctx = context ?: runCatching { TheFullTvApp.getInstance().applicationContext }.getOrNull()
        val stored = runCatching {
            ctx?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.getString(KEY_LANGUAGE, PORTUGUESE)
        }.getOrNull()
        return normalize(stored)
    }

    @JvmStatic
    fun normalize(value: String?): String {
        // Matching is case- and whitespace-insensitive, e.g. " EN_US " becomes "en_us" and maps to
        // ENGLISH; the PORTUGUESE constant itself lowercases to "pt_br", matches no branch, and
        // reaches the else branch.
        return when (value?.trim()?.lowercase(Locale.ROOT)) {
            ENGLISH, "en-us", "en_us", "english" -> ENGLISH
            SPANISH, "es-es", "es_es", "espanol", "español" -> SPANISH
            else -> PORTUGUESE
        }
    }

    @JvmStatic
    fun locale(context: Context? = null): Locale {
        return when (currentCode(context)) {
            ENGLISH -> Locale.US
            SPANISH -> Locale("es", "ES")
            else -> Locale("pt", "BR")
        }
    }

    @JvmStatic
    fun languageTag(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "en-US"
            SPANISH -> "es-ES"
            else -> "pt-BR"
        }
    }

    @JvmStatic
    fun tmdbLanguage(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "en-US"
            SPANISH -> "es-ES"
            else -> "pt-BR"
        }
    }

    @JvmStatic
    fun tmdbRegion(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "US"
            SPANISH -> "ES"
            else -> "BR"
        }
    }

    @JvmStatic
    fun tmdbImageLanguages(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "en-US,en,pt-BR,pt,null"
            SPANISH -> "es-ES,es,en-US,en,null"
            else -> "pt-BR,pt,en-US,en,null"
        }
    }

    @JvmStatic
    fun acceptLanguageHeader(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "en-US,en;q=0.9,pt-BR;q=0.7"
            SPANISH -> "es-ES,es;q=0.9,en-US;q=0.8"
            else -> "pt-BR,pt;q=0.9,en-US;q=0.8"
        }
    }

    @JvmStatic
    fun displayName(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "English"
            SPANISH -> "Español"
            else -> "Português (Brasil)"
        }
    }

    @JvmStatic
    fun wrap(base: Context): Context {
        val locale = locale(base)
        // setDefault changes the process-wide default locale, so later locale-sensitive formatting
        // anywhere in the process follows the chosen language.
        Locale.setDefault(locale)
        // Copying the current configuration keeps every other setting; the locale list is replaced
        // with this single locale, and layout direction follows it.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLocales(LocaleList(locale))
        config.setLayoutDirection(locale)
        // The base context is left unchanged; only the returned context carries the new
        // configuration.
        return base.createConfigurationContext(config)
    }

    @JvmStatic
    fun applyToResources(context: Context) {
        // Any failure here is swallowed, so a caller gets no signal when the resources were not
        // updated.
        runCatching {
            val locale = locale(context)
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            config.setLocales(LocaleList(locale))
            config.setLayoutDirection(locale)
            @Suppress("DEPRECATION")
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
    }

    @JvmStatic
    fun saveLanguage(context: Context, code: String): Boolean {
        val next = normalize(code)
        // Read before the write; reading afterwards would always equal next and the cache clear
        // would never run.
        val previous = currentCode(context)
        // commit writes synchronously, so any currentCode call after this line sees the new value;
        // its boolean result is ignored.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, next)
            .commit()
        applyToResources(context.applicationContext)
        if (previous != next) {
            clearLanguageCaches(context.applicationContext)
        }
        // True only when the normalized code changed, e.g. saving "english" while "en" is stored
        // returns false and clears nothing.
        return previous != next
    }

    @JvmStatic
    fun clearLanguageCaches(context: Context) {
        // Each preference file is cleared in its own runCatching, so one failure does not stop the
        // others.
        listOf(
            "tmdb_poster_cache",
            "series_info_cache",
            "premium4_home_cache",
            "premium4_catalog_hub_cache",
            "premium4_catalog_hub_cache_v4",
            "tmdb_shelf_cache",
            "tmdb_startup_cache",
        ).forEach { prefName ->
            runCatching {
                context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit()
            }
        }
        runCatching { Premium4HomeCache.clear(context) }
        runCatching { HomeMemoryCache.clear() }
        runCatching { HomeWarmCache.clear() }
        // Removes everything inside cacheDir, but the directory itself stays.
        runCatching { deleteChildren(context.cacheDir) }
    }

    private fun deleteChildren(root: File?) {
        root?.listFiles()?.forEach { file ->
            runCatching {
                if (file.isDirectory) file.deleteRecursively() else file.delete()
            }
        }
    }

    @JvmStatic
    fun restartApp(activity: Activity) {
        val intent = Intent(activity, VxBootGateActivity::class.java)
        // These flags clear the existing task, so the boot activity starts as the only activity
        // instead of on top of the old stack.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        activity.startActivity(intent)
        runCatching { activity.finishAffinity() }
    }

    /**
     * The caller supplies all three strings; any code other than English or Spanish returns the
     * Portuguese one.
     */
    @JvmStatic
    fun text(context: Context, portuguese: String, english: String, spanish: String): String {
        return when (currentCode(context)) {
            ENGLISH -> english
            SPANISH -> spanish
            else -> portuguese
        }
    }
}
