/*
 * Serves game data to callers as strings: a JSON array of the supported ROM file names under the
 * assets rom folder, the Base64 text of a single .nes ROM, and the Base64 text of the logo
 * drawable. The ROM list and the logo are each read once and kept in volatile fields. prepare
 * fills the list on a background thread so that a later getRomsJson can return it at once, but
 * getRomsJson reads it itself if the field is still blank. ROM Base64 strings stay in a concurrent
 * map until clearRomCache empties it.
 */
package com.pribenia.flix

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

object GameAssetPreloader {
    private const val TAG = "THEFULL_GAMES"
    @Volatile private var prepared = false
    @Volatile private var preparing = false
    @Volatile private var cachedRomsJson: String = ""
    @Volatile private var cachedLogoBase64: String = ""
    private val romBase64Cache = ConcurrentHashMap<String, String>()

    fun prepare(context: Context) {
        Log.d(TAG, "preloader_prepare_called prepared=$prepared preparing=$preparing")
        // Skips starting another thread while a load is running or after one has finished.
        if (prepared || preparing) return
        preparing = true
        // The thread keeps the application context, so it does not hold on to the caller's
        // context, such as an activity.
        val appContext = context.applicationContext
        Thread {
            cachedRomsJson = readRomsJson(appContext)
            Log.d(TAG, "preloader_prepare_done romsJsonLength=${cachedRomsJson.length}")
            prepared = true
            preparing = false
        }.start()
    }

    fun getRomsJson(context: Context): String {
        Log.d(TAG, "preloader_get_roms_json called")
        val current = cachedRomsJson
        // A blank value means the list is not loaded yet. On error readRomsJson gives "[]", which
        // is not blank, so that result is kept too.
        if (current.isNotBlank()) return current
        val result = readRomsJson(context.applicationContext)
        cachedRomsJson = result
        return result
    }

    fun isValidNesRom(context: Context, fileName: String): Boolean {
        // Keeps only the base name, so "games/a.nes" and "C:\x\a.nes" both become "a.nes".
        val safeName = fileName.substringAfterLast('/').substringAfterLast('\\')
        if (!safeName.endsWith(".nes", ignoreCase = true)) return false
        return try {
            context.applicationContext.assets.open("rom/$safeName").use { input ->
                val header = ByteArray(4)
                val read = input.read(header)
                // Checks the iNES magic bytes 'N','E','S',0x1A. A file shorter than four bytes
                // makes read less than 4, so it counts as invalid.
                val valid = read == 4 &&
                    header[0] == 'N'.code.toByte() &&
                    header[1] == 'E'.code.toByte() &&
                    header[2] == 'S'.code.toByte() &&
                    header[3] == 0x1A.toByte()
                Log.d(TAG, "preloader_validate_rom file=$safeName valid=$valid")
                valid
            }
        } catch (e: Exception) {
            Log.w(TAG, "preloader_validate_rom_error file=$safeName ${e.message}", e)
            false
        }
    }

    fun getRomBase64(context: Context, fileName: String): String {
        Log.d(TAG, "preloader_get_rom_base64_start file=$fileName")
        val safeName = fileName.substringAfterLast('/').substringAfterLast('\\')
        if (!safeName.endsWith(".nes", ignoreCase = true)) return ""
        // The cache key is the name as passed, so the same ROM requested under two paths is stored
        // twice.
        val cacheKey = fileName
        romBase64Cache[cacheKey]?.let { return it }
        return try {
            // An existing absolute path is read from disk. Any other name is looked up in the rom
            // assets by its base name.
            val bytes = if (File(fileName).isAbsolute && File(fileName).exists()) {
                File(fileName).readBytes()
            } else {
                context.applicationContext.assets.open("rom/$safeName").use { it.readBytes() }
            }
            // NO_WRAP: uma única linha de base64, sem quebras.
            val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // Only ROMs up to 2,097,152 bytes are cached. Larger ones are read and encoded again
            // on every call.
            if (bytes.size <= 2 * 1024 * 1024) romBase64Cache[cacheKey] = encoded
            Log.d(TAG, "preloader_get_rom_base64_done file=$safeName chars=${encoded.length}")
            encoded
        } catch (e: Exception) {
            Log.w(TAG, "preloader_get_rom_base64_error file=$safeName ${e.message}", e)
            ""
        }
    }

    fun clearRomCache() {
        romBase64Cache.clear()
    }

    fun getLogoBase64(context: Context): String {
        val current = cachedLogoBase64
        // readLogoBase64 returns "" on failure, so the next call tries again.
        if (current.isNotBlank()) return current
        val result = readLogoBase64(context.applicationContext)
        cachedLogoBase64 = result
        return result
    }

    private fun readRomsJson(context: Context): String {
        Log.d(TAG, "preloader_read_roms_json_start")
        return try {
            // If list returns null, the elvis operator gives an empty list, and the result is
            // "[]".
            val files = context.assets.list("rom")
                ?.filter { RetroRomCache.isSupportedExtension(it) }
                ?.sortedWith(String.CASE_INSENSITIVE_ORDER)
                ?: emptyList()
            val json = JSONArray(files).toString()
            Log.d(TAG, "preloader_read_roms_json_done total=${files.size}")
            json
        } catch (e: Exception) {
            Log.w(TAG, "preloader_read_roms_json_error ${e.message}", e)
            JSONArray().toString()
        }
    }

    private fun readLogoBase64(context: Context): String {
        return try {
            context.resources.openRawResource(R.drawable.logo).use { input ->
                Base64.encodeToString(input.readBytes(), Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            ""
        }
    }
}
