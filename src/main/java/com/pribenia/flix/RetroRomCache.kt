package com.pribenia.flix

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Cache das ROMs baixadas (a pasta de RetroDownloadEngine): qual núcleo abre cada arquivo, a ROM
 * já baixada de um jogo, a extração de .zip para o núcleo e o limite de espaço (sai a ROM usada há
 * mais tempo).
 */
object RetroRomCache {
    private const val MAX_CACHE_BYTES = 1536L * 1024L * 1024L
    private const val MAX_CACHE_FILES = 40
    private const val MAX_EXTRACTED_BYTES = 768L * 1024L * 1024L
    private const val EXTRACTED_DIR = "extracted"

    // Extensão -> núcleo; a ordem decide qual entrada de um .zip é escolhida.
    private val EXTENSION_CORES = linkedMapOf(
        "nes" to "nes", "fds" to "nes",
        "sfc" to "snes", "smc" to "snes",
        "gba" to "gba",
        "md" to "megadrive", "gen" to "megadrive", "smd" to "megadrive",
        "sms" to "mastersystem", "gg" to "mastersystem",
        "cue" to "ps1", "pbp" to "ps1", "chd" to "ps1", "exe" to "ps1", "m3u" to "ps1", "img" to "ps1", "bin" to "ps1",
        "iso" to "psp", "cso" to "psp", "elf" to "psp"
    )

    fun isAllowedRomExtension(extension: String): Boolean =
        extension.trim().lowercase(Locale.ROOT).removePrefix(".") in EXTENSION_CORES

    /** A file name the library can open: a ROM extension, or a .zip holding one. */
    fun isSupportedExtension(fileName: String): Boolean {
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return ext == "zip" || isAllowedRomExtension(ext)
    }

    /**
     * The core for a game: an explicit core first, then the platform slug, the platform name, and
     * last the extension of the file name or URL. "" when nothing tells.
     */
    fun resolveCore(platform: String, core: String, fileName: String, platformSlug: String, url: String): String {
        listOf(core, platformSlug, platform).forEach { name -> coreForName(name)?.let { return it } }
        listOf(fileName, url).forEach { name ->
            val ext = name.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)
            EXTENSION_CORES[ext]?.let { return it }
        }
        return ""
    }

    private fun coreForName(name: String): String? {
        val raw = name.trim().lowercase(Locale.ROOT).replace('_', '-').replace(' ', '-')
        return when (raw) {
            "nes", "nintendo", "famicom" -> "nes"
            "snes", "super-nintendo", "sfc", "super-famicom" -> "snes"
            "gba", "game-boy-advance", "gameboy-advance" -> "gba"
            "mega-drive", "megadrive", "mega-driver", "sega-genesis", "genesis" -> "megadrive"
            "mastersystem", "master-system", "sms" -> "mastersystem"
            "ps1", "psx", "playstation", "playstation-1" -> "ps1"
            "psp" -> "psp"
            else -> null
        }
    }

    /** The download key of a game, also the ROM's file name without extension. */
    fun romKey(platformSlug: String, slug: String): String =
        "${platformSlug}_$slug".lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_-]"), "_").take(120)

    /** The downloaded ROM of key, or null; a hit counts as a use for the eviction order. */
    fun cachedRom(context: Context, key: String): File? {
        val file = RetroDownloadEngine.storageDir(context).listFiles()
            ?.firstOrNull { it.isFile && it.nameWithoutExtension == key && it.extension != "part" && it.length() > 16L }
            ?: return null
        file.setLastModified(System.currentTimeMillis())
        return file
    }

    /** Records a fresh download and trims the cache, never removing [file] itself. */
    fun remember(context: Context, file: File) {
        file.setLastModified(System.currentTimeMillis())
        trim(context, file)
    }

    /**
     * Removes the least recently used ROMs (and their extracted copies) until the cache holds at
     * most [maxFiles] files and [maxBytes] bytes. Unfinished .part files are left to their download.
     */
    fun trim(context: Context, keep: File? = null, maxBytes: Long = MAX_CACHE_BYTES, maxFiles: Int = MAX_CACHE_FILES): Int {
        val dir = RetroDownloadEngine.storageDir(context)
        val roms = dir.listFiles()?.filter { it.isFile && it.extension != "part" }?.sortedBy { it.lastModified() }.orEmpty()
        var count = roms.size
        var bytes = roms.sumOf { it.length() }
        var removed = 0
        for (rom in roms) {
            if (count <= maxFiles && bytes <= maxBytes) break
            if (rom.absolutePath == keep?.absolutePath) continue
            val size = rom.length()
            if (rom.delete()) {
                File(dir, "$EXTRACTED_DIR/${rom.nameWithoutExtension}").deleteRecursively()
                count--
                bytes -= size
                removed++
            }
        }
        return removed
    }

    /** Deletes every downloaded ROM; returns how many were removed. */
    fun clear(context: Context): Int {
        val dir = RetroDownloadEngine.storageDir(context)
        val roms = dir.listFiles()?.filter { it.isFile }.orEmpty()
        File(dir, EXTRACTED_DIR).deleteRecursively()
        return roms.count { it.delete() }
    }

    /**
     * The file the core opens: the ROM itself, or for a .zip the entry the core can run (one of
     * the core's own extensions first), extracted once beside the cache.
     */
    fun prepareForCore(context: Context, rom: File, core: String): File {
        if (!rom.extension.equals("zip", ignoreCase = true)) return rom
        val target = File(RetroDownloadEngine.storageDir(context), "$EXTRACTED_DIR/${rom.nameWithoutExtension}")
        target.listFiles()?.firstOrNull { it.isFile && it.length() > 0L }?.let { return it }
        target.deleteRecursively()
        target.mkdirs()
        val names = mutableListOf<String>()
        ZipInputStream(rom.inputStream().buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                if (!entry.isDirectory) names += entry.name
            }
        }
        val playable = names.filter { isAllowedRomExtension(it.substringAfterLast('.', "")) }
        val chosen = playable.firstOrNull { EXTENSION_CORES[it.substringAfterLast('.').lowercase(Locale.ROOT)] == core }
            ?: playable.firstOrNull()
            ?: throw IOException("O arquivo .zip não contém uma ROM compatível")
        val out = File(target, chosen.substringAfterLast('/').substringAfterLast('\\'))
        try {
            ZipInputStream(rom.inputStream().buffered()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null && entry.name != chosen) entry = zip.nextEntry
                var total = 0L
                out.outputStream().buffered().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = zip.read(buffer)
                        if (read <= 0) break
                        total += read
                        if (total > MAX_EXTRACTED_BYTES) throw IOException("ROM extraída acima do limite")
                        output.write(buffer, 0, read)
                    }
                }
            }
        } catch (e: Exception) {
            target.deleteRecursively()
            throw e
        }
        return out
    }
}
