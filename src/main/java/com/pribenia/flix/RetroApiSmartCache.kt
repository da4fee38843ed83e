/*
 * Caches API response bodies in a small in-memory LRU map and as JSON files under the app cache
 * directory, both keyed by a hex SHA-256 digest of the URL. read tries memory, then disk, and
 * copies fresh, small disk entries back into memory; write fills memory, writes the file through a
 * temp file, then trims the directory. The cache methods are synchronized on this object, so the
 * map and files change under one lock. It also adds API auth headers and maps platform names to
 * the four slugs the API serves.
 */
package com.pribenia.flix

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest
import org.json.JSONObject

object RetroApiSmartCache {
    private const val DIR_NAME = "retro_api_nxcloud_v2"
    private const val MAX_MEMORY_ITEMS = 12
    private const val MAX_DISK_ITEMS = 48
    private const val MAX_FILE_BYTES = 2_500_000L
    private const val MAX_MEMORY_BODY_CHARS = 600_000

    val API_PLATFORM_SLUGS: Set<String> = linkedSetOf("ps1", "snes", "mega-drive", "gba")

    val BASE_URL: String
        get() = RetroApiSecrets.getBaseUrl()

    fun apiToken(): String = RetroApiSecrets.apiToken

    data class CacheEntry(
        val body: String,
        val savedAt: Long
    ) {
        /**
         * A savedAt later than now gives age 0 instead of a negative number, so such an entry
         * counts as fresh.
         */
        fun ageMs(now: Long = System.currentTimeMillis()): Long =
            (now - savedAt).coerceAtLeast(0L)
    }

    // Access-ordered map, so the least recently used entry is evicted first.
    private val memory = object : LinkedHashMap<String, CacheEntry>(MAX_MEMORY_ITEMS, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?): Boolean {
            return size > MAX_MEMORY_ITEMS
        }
    }

    fun isRetroApiUrl(url: String): Boolean {
        val clean = url.trim()
        // While RetroEndpointGuard refuses there is no API base, so no URL is the API's and the
        // token goes to none.
        val base = runCatching { BASE_URL }.getOrNull() ?: return false
        // Given base B, both "B" and "B/games" match, but "Bx" does not, because of the required
        // slash.
        return clean.startsWith("$base/") || clean == base
    }

    /**
     * Headers are only added for API URLs. The method must run before the connection opens,
     * because HttpURLConnection rejects request properties once connected.
     */
    fun applyAuth(connection: HttpURLConnection, url: String) {
        if (isRetroApiUrl(url)) {
            val token = apiToken()
            connection.setRequestProperty("X-API-Token", token)
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
    }

    /**
     * A non-blank slug wins over name. For example, slug "Mega_Drive" becomes "mega-drive", and
     * name "Super   Nintendo" becomes "super nintendo" and then "snes". Unknown input yields "",
     * which is not in API_PLATFORM_SLUGS.
     */
    fun normalizePlatformSlug(name: String = "", slug: String = ""): String {
        val raw = slug.trim().lowercase().ifBlank { name.trim().lowercase() }
            .replace('_', '-')
            .replace(Regex("""\s+"""), " ")
            .trim()
        return when (raw) {
            "ps1", "playstation", "playstation 1", "sony playstation" -> "ps1"
            "snes", "super nintendo", "super nintendo entertainment system" -> "snes"
            "mega-drive", "megadrive", "mega drive", "sega genesis", "mega-driver", "mega driver", "genesis" -> "mega-drive"
            "gba", "game boy advance", "gameboy advance" -> "gba"
            else -> ""
        }
    }

    fun isApiPlatform(name: String = "", slug: String = ""): Boolean {
        return normalizePlatformSlug(name, slug) in API_PLATFORM_SLUGS
    }

    /**
     * Unknown slugs come back exactly as passed, untrimmed.
     */
    fun platformDisplayName(slug: String): String {
        val clean = normalizePlatformSlug(slug = slug)
        return when (clean) {
            "ps1" -> "PlayStation 1"
            "snes" -> "Super Nintendo"
            "mega-drive" -> "Mega Drive"
            "gba" -> "Game Boy Advance"
            else -> slug
        }
    }

    @Synchronized
    fun read(context: Context, url: String, maxAgeMs: Long): CacheEntry? {
        val keyName = key(url)
        // Reading an access-ordered map marks the entry as most recent. A stale memory entry falls
        // through to disk, which carries the same savedAt.
        memory[keyName]?.takeIf { it.ageMs() <= maxAgeMs }?.let { return it }

        val file = fileFor(context, keyName)
        // Missing, empty or oversized files return null without being read.
        if (!file.isFile || file.length() <= 0L || file.length() > MAX_FILE_BYTES) return null

        return try {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            val entry = CacheEntry(
                body = json.optString("body", ""),
                savedAt = json.optLong("saved_at", 0L)
            )
            // Entries lacking a body or saved_at are rejected. Stale files stay on disk for a
            // later call with a larger maxAgeMs.
            if (entry.body.isNotBlank() && entry.savedAt > 0L && entry.ageMs() <= maxAgeMs) {
                if (entry.body.length <= MAX_MEMORY_BODY_CHARS) memory[keyName] = entry
                entry
            } else null
        } catch (_: Exception) {
            // An unparseable file is deleted, so later reads skip it quickly.
            runCatching { file.delete() }
            null
        }
    }

    @Synchronized
    fun write(context: Context, url: String, body: String) {
        if (body.isBlank() || body.length > MAX_FILE_BYTES) return
        val keyName = key(url)
        val now = System.currentTimeMillis()
        val json = JSONObject().apply {
            put("saved_at", now)
            put("body", body)
        }.toString()
        if (json.toByteArray(Charsets.UTF_8).size > MAX_FILE_BYTES) return
        val entry = CacheEntry(body, now)

        // An oversized body removes any older entry for this key, so memory cannot return the
        // previous body.
        if (body.length <= MAX_MEMORY_BODY_CHARS) memory[keyName] = entry
        else memory.remove(keyName)

        try {
            val dir = cacheDir(context)
            val finalFile = File(dir, "$keyName.json")
            val tmpFile = File(dir, "$keyName.tmp")
            tmpFile.writeText(json, Charsets.UTF_8)
            // The old file is removed so the rename has a free target. If the rename fails, the
            // JSON is written straight to the final file.
            if (finalFile.exists()) finalFile.delete()
            if (!tmpFile.renameTo(finalFile)) {
                finalFile.writeText(json, Charsets.UTF_8)
                tmpFile.delete()
            }
            // Disk failures are ignored, and the memory entry set above remains.
            cleanupIfNeeded(dir)
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun invalidate(url: String) {
        memory.remove(key(url))
    }

    @Synchronized
    fun clearMemory() {
        memory.clear()
    }

    @Synchronized
    fun invalidate(context: Context, url: String) {
        val keyName = key(url)
        memory.remove(keyName)
        runCatching { fileFor(context.applicationContext, keyName).delete() }
    }

    private fun cacheDir(context: Context): File {
        val dir = File(context.applicationContext.cacheDir, DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun fileFor(context: Context, keyName: String): File =
        File(cacheDir(context), "$keyName.json")

    /**
     * The key is normally 64 lowercase hex characters. The fallback gives at most 8.
     */
    private fun key(value: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            digest.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            value.hashCode().toUInt().toString(16)
        }
    }

    // Once the directory grows a few files past the limit, keep only the newest MAX_DISK_ITEMS.
    private fun cleanupIfNeeded(dir: File) {
        try {
            val files = dir.listFiles { file -> file.isFile && file.extension == "json" }
                ?.sortedByDescending { it.lastModified() }
                ?: return
            // Only .json files count. Trimming starts above 56 files: with 57, the 9 oldest by
            // modification time are deleted, leaving 48.
            if (files.size <= MAX_DISK_ITEMS + 8) return
            files.drop(MAX_DISK_ITEMS).forEach { file ->
                runCatching { file.delete() }
            }
        } catch (_: Exception) {
        }
    }
}
