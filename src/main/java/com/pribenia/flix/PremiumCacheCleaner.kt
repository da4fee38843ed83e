/*
 * Deletes cached files on background threads. runAuto is throttled by a timestamp in
 * SharedPreferences, so it removes files older than seven days at most once every three days.
 * clearHeavyCaches empties several cache folders and then trims cacheDir to 80 MiB. The recursive
 * helpers catch errors for each entry, so one failing file doesn't stop the rest.
 */
package com.pribenia.flix

import android.content.Context

import java.io.File

import kotlin.concurrent.thread

object PremiumCacheCleaner {

    private const val PREF = "premium_cache_cleaner_v1"
    private const val KEY_LAST = "last_clean_at"

    private const val AUTO_CLEAN_INTERVAL_MS = 3L * 24L * 60L * 60L * 1000L
    private const val MAX_CACHE_AGE_MS = 7L * 24L * 60L * 60L * 1000L

    fun runAuto(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST, 0L)

        // On the first run last is 0, so cleaning runs; if the clock is set back below last, the
        // gap is negative and cleaning is skipped.
        if (now - last < AUTO_CLEAN_INTERVAL_MS) return

        // The timestamp is saved before the work starts, so a failed or interrupted clean still
        // waits three days before the next one.
        prefs.edit().putLong(KEY_LAST, now).apply()

        thread(name = "premium-cache-auto-clean", start = true) {
            try { clearOldFiles(appContext.cacheDir, now) } catch (e: Exception) {}
            try { clearOldFiles(File(appContext.cacheDir, "image_manager_disk_cache"), now) } catch (e: Exception) {}
            try { clearOldFiles(File(appContext.cacheDir, "premium_posters"), now) } catch (e: Exception) {}
            try { clearOldFiles(File(appContext.filesDir, "premium_posters"), now) } catch (e: Exception) {}
        }
    }

    fun clearHeavyCaches(context: Context) {
        val appContext = context.applicationContext
        thread(name = "premium-cache-clear-heavy", start = true) {
            try { clearDir(File(appContext.cacheDir, "image_manager_disk_cache")) } catch (e: Exception) {}
            try { clearDir(File(appContext.cacheDir, "premium_posters")) } catch (e: Exception) {}
            try { clearDir(File(appContext.cacheDir, "tmdb")) } catch (e: Exception) {}
            try { clearDir(File(appContext.cacheDir, "http")) } catch (e: Exception) {}
            try { clearDir(File(appContext.cacheDir, "okhttp")) } catch (e: Exception) {}
            // Runs after the folders are emptied and caps everything left under cacheDir at 80 ×
            // 1024 × 1024 = 83,886,080 bytes.
            try { trimDir(appContext.cacheDir, 80L * 1024L * 1024L) } catch (e: Exception) {}
        }
    }

    internal fun clearOldFiles(dir: File, now: Long) {
        if (!dir.exists()) return
        dir.listFiles()?.forEach { file ->
            try {
                if (file.isDirectory) {
                    clearOldFiles(file, now)
                    // A subdirectory is removed only if it is empty after its own cleanup and its
                    // own modification time is also older than seven days.
                    if (file.listFiles().isNullOrEmpty() && now - file.lastModified() > MAX_CACHE_AGE_MS) file.delete()
                } else {
                    // Example: a file changed eight days ago is deleted; one changed six days ago
                    // stays.
                    if (now - file.lastModified() > MAX_CACHE_AGE_MS) file.delete()
                }
            } catch (e: Exception) {
            }
        }
    }

    internal fun clearDir(dir: File) {
        if (!dir.exists()) return
        dir.listFiles()?.forEach { file ->
            try {
                // Children are removed first because File.delete fails on a non-empty directory;
                // the dir passed in is kept.
                if (file.isDirectory) clearDir(file)
                file.delete()
            } catch (e: Exception) {
            }
        }
    }

    // Deletes the oldest files first until the directory fits into maxBytes.
    internal fun trimDir(dir: File, maxBytes: Long) {
        if (!dir.exists()) return
        val files = ArrayList<File>()
        collectFiles(dir, files)
        var total = files.sumOf { runCatching { it.length() }.getOrDefault(0L) }
        if (total <= maxBytes) return

        // Unreadable sizes count as 0, and a failed delete leaves total unchanged; the return
        // inside forEach exits trimDir. Example: 100 MB of files under an 80 MB cap loses its
        // oldest files until 80 MB or less remain.
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (total <= maxBytes) return
            val len = runCatching { file.length() }.getOrDefault(0L)
            val deleted = runCatching { file.delete() }.getOrDefault(false)
            if (deleted) total -= len
        }
    }

    /**
     * Collects only regular files; directories are walked but not added, so trimDir leaves them in
     * place.
     */
    private fun collectFiles(dir: File, out: MutableList<File>) {
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) collectFiles(file, out) else out.add(file)
        }
    }
}
