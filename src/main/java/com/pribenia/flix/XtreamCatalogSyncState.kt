/*
 * Keeps each namespace's catalog JSON files under files/m3u_cache/<namespace> and decides, section
 * by section, whether a newly fetched file differs from the one already published. The methods fit
 * a sequence: createStagingDir gives a scratch folder for new files, countRootArray and
 * decideSection compare each new file with the active one by entry count, size and SHA-256,
 * replaceAtomically moves changed files into place with a .bak_sync rollback copy, and recordSync
 * stores hashes, sizes, counts and timestamps in the "iptv" preferences. Hashes are cached in one
 * shared 64-entry LRU map, guarded by hashMemoLock and keyed by path, length and modification
 * time, so an unchanged file is not hashed twice. cleanupStagingDirs deletes staging folders left
 * behind for more than twenty minutes.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

/**
 * - staging seguro por fuente/generación;
 * - swap por sección con rollback;
 * - hashes (SHA-256) en streaming con memoización por ruta+tamaño+lastModified;
 * - limpieza de carpetas staging huérfanas.
 */
object XtreamCatalogSyncState {

    /**
     * Section kinds; recordFileMeta appends the kind to each key prefix, so HASH_PREFIX + VOD
     * gives the key xtream_sync_sha256_vod.
     */
    const val LIVE = "live"
    const val VOD = "vod"
    const val SERIES = "series"
    const val LIVE_CAT = "live_cat"
    const val VOD_CAT = "vod_cat"
    const val SERIES_CAT = "series_cat"

    private const val PREFS = "iptv"
    private const val KEY_LAST_CHECK = "xtream_sync_last_check_at"
    private const val KEY_LAST_CHANGED = "xtream_sync_last_changed_at"
    internal const val KEY_LAST_PROFILE = "xtream_sync_profile"
    private const val UPDATED_PREFIX = "xtream_sync_updated_"
    private const val HASH_PREFIX = "xtream_sync_sha256_"
    private const val SIZE_PREFIX = "xtream_sync_bytes_"
    private const val COUNT_PREFIX = "xtream_sync_count_"
    private const val HASH_MEMO_MAX = 64
    /**
     * With accessOrder true and removeEldestEntry past 64, each lookup refreshes an entry and the
     * least recently used one is evicted; LinkedHashMap is not synchronized, so every access goes
     * through hashMemoLock.
     */
    private val hashMemo = object : LinkedHashMap<String, String>(HASH_MEMO_MAX, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > HASH_MEMO_MAX
    }
    private val hashMemoLock = Any()

    /**
     * sha256 is empty when the file is missing, has zero length or could not be read.
     */
    data class FileMeta(val exists: Boolean, val bytes: Long, val sha256: String)

    data class SectionDecision(
        val changed: Boolean,
        val keepExisting: Boolean,
        val effectiveCount: Int
    )

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun normalizeNamespace(raw: String?): String {
        val clean = raw.orEmpty().trim()
        // Anything outside 1 to 80 letters, digits, underscores or hyphens falls back to
        // "default": null becomes "" and fails, and "my list" fails on the space.
        return if (clean.matches(Regex("[A-Za-z0-9_-]{1,80}"))) clean else "default"
    }

    /**
     * Creates the folder on every call, so callers always get a directory that exists.
     */
    fun activeDir(context: Context, namespace: String): File =
        File(context.applicationContext.filesDir, "m3u_cache/${normalizeNamespace(namespace)}")
            .apply { if (!exists()) mkdirs() }

    fun createStagingDir(context: Context, namespace: String, generation: Long): File {
        // A positive generation gives a stable folder name, so a retried generation reuses the
        // same folder; otherwise the current time in milliseconds is used.
        val stamp = if (generation > 0L) generation.toString() else System.currentTimeMillis().toString()
        return File(activeDir(context, namespace), ".staging_$stamp").apply {
            // Wipes what an earlier attempt with the same stamp left behind, so the folder starts
            // empty.
            runCatching { deleteRecursivelySafe(this) }
            mkdirs()
        }
    }

    fun cleanupStagingDirs(context: Context, namespace: String, keep: File? = null) {
        val root = activeDir(context, namespace)
        val now = System.currentTimeMillis()
        root.listFiles()?.forEach { child ->
            if (!child.isDirectory || !child.name.startsWith(".staging_")) return@forEach
            // Compares canonical paths; if resolving them throws, the folder is treated as not the
            // one to keep.
            val isKeep = keep?.let { same -> runCatching { child.canonicalPath == same.canonicalPath }.getOrDefault(false) } == true
            if (isKeep) return@forEach
            val old = child.lastModified()
            // 20 * 60_000 is 1,200,000 ms, so only staging folders untouched for over twenty
            // minutes go; a lastModified of 0 (unknown) is deleted at once.
            if (old <= 0L || now - old > 20 * 60_000L) {
                deleteRecursivelySafe(child)
            }
        }
    }

    fun meta(file: File?): FileMeta {
        if (file == null || !file.isFile) return FileMeta(false, 0L, "")
        val len = runCatching { file.length() }.getOrDefault(0L)
        // A zero-length file is reported as existing with no hash, so it is never read.
        if (len <= 0L) return FileMeta(true, len, "")
        return FileMeta(true, len, sha256Memoized(file))
    }

    fun sameContent(a: File?, b: File?): Boolean {
        val ma = meta(a)
        val mb = meta(b)
        if (!ma.exists || !mb.exists) return false
        if (ma.bytes != mb.bytes) return false
        // Two existing empty files count as identical without hashing.
        if (ma.bytes == 0L) return true
        // The non-blank check keeps two failed hashes, both "", from matching.
        return ma.sha256.isNotBlank() && ma.sha256 == mb.sha256
    }

    fun decideSection(
        newCount: Int,
        oldCount: Int,
        newFile: File?,
        oldFile: File?,
        preserveExisting: Boolean
    ): SectionDecision {
        // More than 2 bytes is needed because an empty array "[]" is 2 bytes; such a file, or a
        // count of 0, counts as having no data.
        val hasOld = oldFile != null && oldFile.isFile && oldFile.length() > 2L && oldCount > 0
        val hasNew = newFile != null && newFile.isFile && newFile.length() > 2L && newCount > 0

        // With no usable new data and preserveExisting set, the old file and its count stay in
        // place and nothing is reported as changed.
        if (!hasNew && preserveExisting && hasOld) {
            return SectionDecision(changed = false, keepExisting = true, effectiveCount = oldCount)
        }
        if (!hasNew) {
            // A section that had data and now has none is reported as changed with count 0.
            return SectionDecision(changed = hasOld, keepExisting = false, effectiveCount = 0)
        }

        // Unchanged only when old data exists, counts match and content matches; for example 120
        // old entries against 121 new ones is a change even before hashing.
        val changed = !(hasOld &&
            oldCount == newCount &&
            sameContent(newFile, oldFile))

        return SectionDecision(changed = changed, keepExisting = false, effectiveCount = newCount)
    }

    fun countRootArray(file: File?): Int {
        if (file == null || !file.isFile || file.length() <= 2L) return 0
        return try {
            JsonReader(BufferedReader(InputStreamReader(file.inputStream(), StandardCharsets.UTF_8), 64 * 1024)).use { reader ->
                reader.isLenient = true
                var count = 0
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        reader.skipValue()
                        count++
                    }
                    reader.endArray()
                }
                count
            }
        } catch (_: Exception) {
            0
        }
    }

    fun replaceAtomically(source: File, target: File): Boolean {
        if (!source.isFile) return false
        target.parentFile?.mkdirs()

        // The hash is read before the move because the memo key holds the source path, which no
        // longer resolves after the rename.
        val copiedHash = peekMemoizedHash(source)
        val backup = File(target.parentFile, "${target.name}.bak_sync")
        var copying = false
        return try {
            if (backup.exists()) backup.delete()
            // The current target is set aside as a backup first, by rename or by copy if the
            // rename fails, so it can be restored.
            if (target.exists()) {
                if (!target.renameTo(backup)) {
                    target.copyTo(backup, overwrite = true)
                }
            }

            // Rename is tried first; the copy fallback counts as published only if the copied
            // length equals the source length, and only then is the source removed.
            var published = source.renameTo(target)
            if (!published) {
                // Marks the window in which the target may hold a half-written copy, so the catch
                // block knows to restore it.
                copying = true
                source.copyTo(target, overwrite = true)
                copying = false
                published = target.isFile && target.length() == source.length()
                if (published) source.delete()
            }
            // On failure the target is removed and the backup is put back, by rename or by copy.
            if (!published) {
                // Restaura la copia de respaldo sobre el destino
                runCatching {
                    if (target.exists()) target.delete()
                    if (backup.exists() && !backup.renameTo(target)) {
                        backup.copyTo(target, overwrite = true)
                    }
                }
                return false
            }

            // The backup is removed only after a successful publish.
            if (backup.exists()) backup.delete()
            // Stores the source's hash under the target's own path, length and modification time,
            // so a later meta() on the target need not read it again.
            if (!copiedHash.isNullOrBlank() && target.isFile) {
                rememberHash(target, copiedHash)
            }
            true
        } catch (_: Exception) {
            runCatching {
                // Restore only when a copy onto the target stopped partway, or the target is missing
                // or holds 2 bytes or fewer, so a target that was already published is not rolled back.
                if ((copying || !target.exists() || target.length() <= 2L) && backup.exists()) {
                    if (target.exists()) target.delete()
                    if (!backup.renameTo(target)) {
                        backup.copyTo(target, overwrite = true)
                    }
                }
            }
            false
        }
    }

    /**
     * Writes into the caller's editor without applying it; the updated time is written only when
     * changed is true, and a negative count is stored as 0.
     */
    fun recordFileMeta(editor: SharedPreferences.Editor, kind: String, file: File?, count: Int, changed: Boolean, now: Long = System.currentTimeMillis()) {
        val meta = meta(file)
        editor
            .putString(HASH_PREFIX + kind, meta.sha256)
            .putLong(SIZE_PREFIX + kind, meta.bytes)
            .putInt(COUNT_PREFIX + kind, count.coerceAtLeast(0))
            .also { if (changed) it.putLong(UPDATED_PREFIX + kind, now) }
    }

    /**
     * Each fileInfo entry is (kind, (file, count), changed); every key uses one timestamp, and the
     * profile is stored as "namespace|profile", e.g. "default|main".
     */
    fun recordSync(prefs: SharedPreferences, namespace: String, profile: String, changedAny: Boolean, fileInfo: List<Triple<String, Pair<File?, Int>, Boolean>>) {
        val now = System.currentTimeMillis()
        prefs.edit().apply {
            putLong(KEY_LAST_CHECK, now)
            putString(KEY_LAST_PROFILE, "${normalizeNamespace(namespace)}|${profile.lowercase(Locale.US)}")
            if (changedAny) putLong(KEY_LAST_CHANGED, now)
            fileInfo.forEach { (kind, pair, changed) ->
                val (file, count) = pair
                recordFileMeta(this, kind, file, count, changed, now)
            }
            // apply() writes asynchronously, so all these keys land in one batch.
            apply()
        }
    }

    /**
     * Children are deleted before their folder, since a non-empty directory cannot be deleted;
     * each failed delete is ignored.
     */
    fun deleteRecursivelySafe(file: File?) {
        if (file == null || !file.exists()) return
        if (file.isDirectory) {
            file.listFiles()?.forEach(::deleteRecursivelySafe)
        }
        runCatching { file.delete() }
    }

    /**
     * Length and modification time are part of the key, so a rewritten file misses the cache;
     * absolutePath is used when canonicalPath throws.
     */
    private fun hashMemoKey(file: File): String =
        runCatching { "${file.canonicalPath}|${file.length()}|${file.lastModified()}" }
            .getOrElse { "${file.absolutePath}|${file.length()}|${file.lastModified()}" }

    private fun peekMemoizedHash(file: File): String? =
        synchronized(hashMemoLock) { hashMemo[hashMemoKey(file)] }

    private fun rememberHash(file: File, hash: String) {
        if (hash.isBlank()) return
        synchronized(hashMemoLock) {
            hashMemo[hashMemoKey(file)] = hash
        }
    }

    /**
     * A blank result is not cached, so a failed hash is tried again on the next call.
     */
    private fun sha256Memoized(file: File): String {
        peekMemoizedHash(file)?.let { return it }
        val hash = sha256Raw(file)
        if (hash.isNotBlank()) rememberHash(file, hash)
        return hash
    }

    private fun sha256Raw(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream, which ends the loop.
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        } catch (_: Exception) {
            ""
        }
    }
}
