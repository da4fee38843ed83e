/*
 * Stores and reads Xtream movie and series detail JSON as files under
 * filesDir/xtream_detail_cache/<profile>/<movie|series>/<id>.json. The profile folder name is a
 * 24-character prefix of a hash of the server namespace, host and user read from shared
 * preferences. Reads accept a file only when its size is within bounds and its modification time
 * falls inside the age window. Writes check the JSON shape, write a temp file and rename it, then
 * run throttled pruning of old or excess entries and of stale profile folders.
 */
package com.pribenia.flix

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Persistent on-device cache for Xtream VOD/SERIES detail JSON (`get_vod_info` / `get_series_info`).
 *
 * Uses app-private filesDir and on-demand cleanup.
 */
object XtreamDetailCache {
    /**
     * The 4 MiB cap applies on write (string bytes and temp file size) and on read (file length).
     */
    private const val MAX_DETAIL_BYTES = 4L * 1024L * 1024L
    private const val MAX_PROFILES = 8
    private const val MAX_ENTRIES_PER_PROFILE = 400
    /** Profile directories not touched for this long are removed. */
    private const val PROFILE_RETENTION_MS = 30L * 24L * 60L * 60L * 1000L
    /**
     * Deletion age used by profile cleanup; it is separate from the freshness window that reads
     * apply.
     */
    private const val RETENTION_MS = 7L * 24L * 60L * 60L * 1000L
    private const val CLEANUP_INTERVAL_MS = 15L * 60L * 1000L

    /** Default freshness window for cached detail files. */
    const val TTL_MS = 24L * 60L * 60L * 1000L
    /**
     * Maps a profile directory's absolute path to the time its last cleanup started.
     */
    private val lastCleanupByProfile = ConcurrentHashMap<String, Long>()
    @Volatile private var lastRootCleanupAt = 0L

    /**
     * Returns null when the kind is unsupported, the id is blank, the file is missing, is under 2
     * bytes or over the cap, is older than maxAgeMs, or cannot be read. A modification time in the
     * future gives a negative age and is rejected. For example, with the default TTL a file
     * written 25 h ago has age 90,000,000 ms, which is above 86,400,000, so null is returned.
     */
    fun get(context: Context, kind: String, itemId: String, maxAgeMs: Long = TTL_MS): String? {
        val file = detailFile(context, kind, itemId) ?: return null
        if (!file.isFile || file.length() !in 2..MAX_DETAIL_BYTES) return null
        val ageMs = System.currentTimeMillis() - file.lastModified()
        if (ageMs !in 0..maxAgeMs) return null
        return runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
    }

    /**
     * Invalid input is dropped silently, and any I/O exception inside is swallowed, so callers get
     * no signal of failure.
     */
    fun put(context: Context, kind: String, itemId: String, json: String) {
        if (!isValid(kind, itemId, json)) return
        val file = detailFile(context, kind, itemId) ?: return
        val parent = file.parentFile ?: return
        runCatching {
            if (!parent.exists()) parent.mkdirs()
            // The temp name ends in ".tmp", so the cleanup scans, which match only ".json", never
            // count or delete a half-written file.
            val tmp = File(parent, "${file.name}.tmp")
            tmp.outputStream().buffered().use { out ->
                out.write(json.toByteArray(Charsets.UTF_8))
            }
            // Re-checks the size on disk before the temp file replaces the live entry.
            if (tmp.length() <= 0L || tmp.length() > MAX_DETAIL_BYTES) {
                tmp.delete()
                return@runCatching
            }
            if (file.exists()) file.delete()
            // If the rename fails, the content is copied over the target and the temp file is then
            // removed.
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
            // Stamps the store time explicitly, because freshness and cleanup order both use
            // lastModified.
            file.setLastModified(System.currentTimeMillis())
            val profileDir = parent.parentFile
            if (profileDir != null) {
                val now = System.currentTimeMillis()
                val key = profileDir.absolutePath
                val last = lastCleanupByProfile[key] ?: 0L
                // Cleanup runs at most once per interval for each profile directory.
                if (now - last >= CLEANUP_INTERVAL_MS) {
                    lastCleanupByProfile[key] = now
                    // Touching the profile directory marks it as recently used, so root cleanup
                    // sorts it among the newest and does not expire it.
                    runCatching { profileDir.setLastModified(now) }
                    cleanupProfile(profileDir)
                    cleanupRoot(profileDir.parentFile, now)
                }
            }
        }
    }

    /**
     * Applies the same size and age checks as get with TTL_MS, but without reading the file.
     */
    fun hasFresh(context: Context, kind: String, itemId: String): Boolean {
        val file = detailFile(context, kind, itemId) ?: return false
        if (!file.isFile || file.length() !in 2..MAX_DETAIL_BYTES) return false
        val ageMs = System.currentTimeMillis() - file.lastModified()
        return ageMs in 0..TTL_MS
    }

    /**
     * Accepts only a parseable JSON object of at most the cap in UTF-8 bytes. A movie needs "info"
     * or "movie_data"; a series needs "info", "episodes" or "seasons". Any other kind is rejected.
     */
    private fun isValid(kind: String, itemId: String, json: String): Boolean {
        if (itemId.isBlank() || json.length < 2) return false
        if (json.toByteArray(Charsets.UTF_8).size > MAX_DETAIL_BYTES) return false
        return runCatching {
            val obj = JSONObject(json)
            when {
                kind.lowercase(Locale.ROOT) == "movie" ->
                    obj.has("info") || obj.has("movie_data")
                kind.lowercase(Locale.ROOT) == "series" ->
                    obj.has("info") || obj.has("episodes") || obj.has("seasons")
                else -> false
            }
        }.getOrDefault(false)
    }

    private fun detailFile(context: Context, kind: String, itemId: String): File? {
        if (itemId.isBlank()) return null
        val safeType = when (kind.lowercase(Locale.ROOT)) {
            "movie" -> "movie"
            "series" -> "series"
            else -> return null
        }
        val prefs = context.applicationContext.getSharedPreferences("", Context.MODE_PRIVATE)
        val host = prefs.getString("host", "").orEmpty().trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT)
        val user = prefs.getString("user", "").orEmpty().trim()
        // Separate folders per server account keep one account's cached details from being served
        // to another.
        val profile = sha256("${prefs.getString("active_server_namespace", "").orEmpty().trim()}|$host|$user").take(24)
        // The id is limited to 96 characters; an id that is blank after this step yields no file.
        val safeId = itemId.replace(Regex(""), "_").take(96)
        if (safeId.isBlank()) return null
        val dir = File(File(File(context.applicationContext.filesDir, "xtream_detail_cache"), profile), safeType)
        return File(dir, "${safeId}.json")
    }

    /**
     * Runs two passes: first it deletes .json files older than RETENTION_MS, then it rescans and
     * keeps only the newest MAX_ENTRIES_PER_PROFILE by modification time. For example, with 450
     * remaining entries the 50 oldest are deleted.
     */
    private fun cleanupProfile(profileDir: File) {
        if (!profileDir.isDirectory) return
        runCatching {
            val now = System.currentTimeMillis()
            val files = profileDir.walkTopDown()
                .filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
                .toList()
            files.filter { now - it.lastModified() > RETENTION_MS }
                .forEach { runCatching { it.delete() } }

            val remaining = profileDir.walkTopDown()
                .filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
                .sortedByDescending { it.lastModified() }
                .toList()
            if (remaining.size > MAX_ENTRIES_PER_PROFILE) {
                remaining.drop(MAX_ENTRIES_PER_PROFILE).forEach { runCatching { it.delete() } }
            }
        }
    }

    private fun cleanupRoot(root: File?, now: Long) {
        if (root == null || !root.isDirectory) return
        // The check and the update happen together under the lock, so only one caller per interval
        // goes on to scan the root.
        synchronized(this) {
            if (now - lastRootCleanupAt < CLEANUP_INTERVAL_MS) return
            lastRootCleanupAt = now
        }
        runCatching {
            // Profile folders untouched for 30 days are removed first; the second listing then
            // keeps the 8 most recently modified.
            root.listFiles()?.filter { it.isDirectory }?.filter { now - it.lastModified() > PROFILE_RETENTION_MS }?.forEach {
                runCatching { it.deleteRecursively() }
            }
            root.listFiles()?.filter { it.isDirectory }?.sortedByDescending { it.lastModified() }?.let { profiles ->
                if (profiles.size > MAX_PROFILES) profiles.drop(MAX_PROFILES).forEach { runCatching { it.deleteRecursively() } }
            }
        }
    }

    /**
     * If SHA-256 is unavailable, the hex form of String.hashCode is used instead.
     */
    private fun sha256(text: String): String {
        return runCatching {
            MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "".format(it) }
        }.getOrElse { text.hashCode().toUInt().toString(16) }
    }
}
