/*
 * Builds per-core system folders under the app's internal storage for emulator cores and keeps
 * user-facing BIOS folders in several storage locations. prepare is the main entry: it creates
 * retro_system/<core>, adds PSP subfolders or the PS1 BIOS folders with readme files, copies
 * bundled native_system assets, and for PS1 copies BIOS images from user folders and bundled
 * assets into that root. firmwareWarning and hasPs1Bios then inspect that same root. For PSP,
 * ensurePspSupport checks the extracted support files; if they are missing, it downloads a zip
 * through RetroDownloadEngine, extracts it under the system root with path and size limits, and
 * stores a retry delay in shared preferences when any step fails. Core names go through
 * normalizeCore first, so aliases map to the same folders.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Environment
import java.io.BufferedInputStream
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Holds no mutable state; each call recomputes paths from the Context, so results follow what is
 * on storage at that moment.
 */
object NativeSystemFiles {

    // Nomes de BIOS PS1 reconhecidos, na ordem em que são procurados.
    private val PS1_BIOS_NAMES = listOf(
        "PSXONPSP660.bin",
        "scph101.bin",
        "scph7001.bin",
        "scph5501.bin",
        "scph1001.bin"
    )

    // Consoles para os quais são criadas as pastas THEFULL/<console>/bios do usuário.
    private val USER_CORES = listOf("ps1")
    /**
     * Lowercase root name shared by the on-disk user BIOS folders and the bundled asset path built
     * in importBundledFirmwareAssets.
     */
    private const val USER_ROOT_FOLDER = "thefull"
    /**
     * 64 MiB cap on the downloaded archive, checked in downloadSupportArchive together with a
     * 1024-byte floor.
     */
    private const val MAX_SUPPORT_ARCHIVE_BYTES = 64L * 1024L * 1024L
    /**
     * 96 MiB cap on the sum of bytes written across all zip entries; crossing it throws in the
     * middle of an entry, and ensurePspSupport turns that into a failed attempt with a retry
     * delay.
     */
    private const val MAX_EXTRACTED_BYTES = 96L * 1024L * 1024L

    /**
     * Compared against the lowercased extension in isSupportedPspGame, so "GAME.ISO" matches
     * "iso".
     */
    private val PSP_GAME_EXTENSIONS = setOf(
        "elf", "iso", "cso", "prx", "pbp", "chd"
    )

    /**
     * Returns retro_system/<normalized core> under filesDir, creating it; e.g. "PlayStation"
     * normalizes to "ps1" and gives retro_system/ps1. Directory creation is repeatable, so calling
     * this before every launch is expected.
     */
    @JvmStatic
    fun prepare(context: Context, coreName: String): File {
        val core = normalizeCore(coreName)
        val root = File(context.filesDir, "retro_system/$core")
        root.mkdirs()

        if (core == "psp") {
            // The PSP subfolders sit inside the folder named by pspFolderName, the same prefix
            // extractSupportArchive writes into and hasPspSupportFiles walks.
            val pspRoot = File(root, pspFolderName())
            pspRoot.mkdirs()
            File(pspRoot, "flash0/font").mkdirs()
            File(pspRoot, "lang").mkdirs()
            File(pspRoot, "shaders").mkdirs()
            File(pspRoot, "assets").mkdirs()
        }

        // Runs before the imports so the user BIOS folders and their readme files exist for the
        // user to drop images into.
        if (core == "ps1") ensureTheFullBiosFolders(context)

        // Copia os assets opcionais do sistema para o espaço interno do aplicativo.
        copyOptionalAssetTree(context, "native_system/$core", root)
        if (core == "ps1") {
            // User copies run first; copyBundledAssetFile deletes an existing target, so for an
            // identical file name a bundled image that passes validation replaces the user copy.
            importUserFirmware(context, core, root)
            importBundledFirmwareAssets(context, core, root)
        }

        return root
    }

    /**
     * Returns the distinct BIOS folders that are directories after creation attempts, each given a
     * readme; locations where mkdirs fails are left out without an error.
     */
    @JvmStatic
    fun ensureTheFullBiosFolders(context: Context): List<File> {
        val roots = mutableListOf<File>()
        for (core in USER_CORES) {
            for (dir in biosDirsForCore(context, core, create = true)) {
                if (dir.isDirectory) {
                    writeBiosReadme(dir, core)
                    roots.add(dir)
                }
            }
        }
        writeRootReadmes(context)
        return roots.distinctBy { it.absolutePath }
    }

    /**
     * Picks the first existing, writable candidate in biosDirsForCore order: external storage
     * root, app external files, Downloads, then internal filesDir. If none qualifies, the internal
     * path is created and returned.
     */
    @JvmStatic
    fun biosDirectory(context: Context, coreName: String): File {
        val core = normalizeCore(coreName)
        val dirs = biosDirsForCore(context, core, create = true)
        return dirs.firstOrNull { it.isDirectory && it.canWrite() } ?: run {
            File(context.filesDir, "$USER_ROOT_FOLDER/${emulatorFolderName(core)}/bios").apply { mkdirs() }
        }
    }

    @JvmStatic
    fun userFirmwareDropDir(context: Context): File = biosDirectory(context, "ps1")

    @JvmStatic
    fun prepareForGame(context: Context, coreName: String, romFile: File? = null): File {
        val core = normalizeCore(coreName)
        val root = prepare(context, core)
        if (core == "ps1") {
            importUserFirmware(context, core, root)
            importBundledFirmwareAssets(context, core, root)
        }
        return root
    }

    /**
     * Runs the full preparation and imports before checking, so a BIOS dropped into any source
     * folder is copied and counted first. Only ps1 can yield a message, and only when no valid
     * image is in the root; the message names the folder from biosDirectory.
     */
    @JvmStatic
    fun firmwareWarning(context: Context, coreName: String, romFile: File? = null): String? {
        val core = normalizeCore(coreName)
        val root = prepareForGame(context, core, romFile)
        return when (core) {
            "ps1" -> if (hasPs1Bios(root)) null else {
                "PS1 está usando BIOS HLE. Para maior compatibilidade, coloque uma BIOS própria " +
                    "compatível (ex.: scph5501.bin) em ${biosDirectory(context, core).absolutePath}."
            }
            else -> null
        }
    }

    /** Firmware é sempre opcional; o aplicativo nunca bloqueia o início por BIOS ausente. */
    @JvmStatic
    fun hasRequiredFirmware(context: Context, coreName: String, romFile: File? = null): Boolean = true


    /**
     * Reads APK assets under thefull/<asset folder>/bios, e.g. "thefull/PS1/bios" for ps1. A
     * missing folder or a failing list yields an empty list and an early return; cores other than
     * ps1 copy nothing.
     */
    private fun importBundledFirmwareAssets(context: Context, coreName: String, root: File) {
        val core = normalizeCore(coreName)
        val biosAssetsDir = "$USER_ROOT_FOLDER/${assetEmulatorFolderName(core)}/bios"
        val assetNames = runCatching { context.assets.list(biosAssetsDir)?.toList().orEmpty() }
            .getOrDefault(emptyList())
        if (assetNames.isEmpty()) return

        when (core) {
            "ps1" -> {
                // Accepts the preferred names case-insensitively or any scph*.bin; e.g.
                // "SCPH5501.BIN" passes both tests.
                val candidates = assetNames.filter { name ->
                    val lower = name.lowercase(Locale.ROOT)
                    PS1_BIOS_NAMES.any { it.equals(name, ignoreCase = true) } ||
                        (lower.startsWith("scph") && lower.endsWith(".bin"))
                }
                // A candidate is kept only if its size is 262144 to 2097152 bytes (256 KiB to 2
                // MiB inclusive); a 512 KiB image passes, a 4 MiB one is discarded.
                candidates.forEach { name ->
                    copyBundledAssetFile(context, "$biosAssetsDir/$name", File(root, name)) { file ->
                        file.length() in (256L * 1024L)..(2L * 1024L * 1024L)
                    }
                }
            }
        }
    }

    /**
     * Copies into a hidden temp file beside the target, runs the validator on it, then swaps it
     * in. Exceptions are swallowed by runCatching.
     */
    private fun copyBundledAssetFile(
        context: Context,
        assetPath: String,
        target: File,
        validator: (File) -> Boolean
    ) {
        runCatching {
            target.parentFile?.mkdirs()
            val temp = File(target.parentFile ?: context.cacheDir, ".${target.name}.asset.tmp")
            context.assets.open(assetPath).use { input ->
                temp.outputStream().use { output -> input.copyTo(output, bufferSize = 128 * 1024) }
                if (!validator(temp)) {
                    temp.delete()
                    // Non-local return out of copyBundledAssetFile through the inline use and
                    // runCatching; use still closes the asset stream, and the target is left
                    // untouched.
                    return
                }
                // The old target is removed before the rename; if renameTo still fails, the
                // content is copied over and the temp file removed.
                if (target.exists()) target.delete()
                if (!temp.renameTo(target)) {
                    temp.copyTo(target, overwrite = true)
                    temp.delete()
                }
            }
        }
    }

    /** Copia as BIOS encontradas nas pastas de origem conhecidas para a pasta do sistema. */
    private fun importUserFirmware(context: Context, coreName: String, root: File) {
        // Sources are visited in userFirmwareSourceDirs order, each through a named pass and then
        // a pattern pass. File.copyTo does not keep the source timestamp, so a file copied by the
        // first pass has the same length and a newer time, and the second pass skips it.
        val sources = userFirmwareSourceDirs(context, coreName)
        for (sourceDir in sources) {
            // Matches the raw name; prepare and prepareForGame pass an already normalized core.
            when (coreName) {
                "ps1" -> {
                    copyNamedFirmware(sourceDir, root, PS1_BIOS_NAMES)
                    copyMatchingFirmware(sourceDir, root) { target ->
                        val lower = target.name.lowercase()
                        lower.startsWith("scph") && lower.endsWith(".bin") && target.length() in (256L * 1024L)..(2L * 1024L * 1024L)
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Scans only the top level of root with the same name and 256 KiB–2 MiB size rules as the
     * imports, so a zero-byte placeholder does not count.
     */
    private fun hasPs1Bios(root: File): Boolean {
        val files = runCatching { root.listFiles()?.toList().orEmpty() }.getOrDefault(emptyList())
        return files.any { file ->
            if (!file.isFile) return@any false
            val lower = file.name.lowercase()
            (PS1_BIOS_NAMES.any { it.equals(file.name, ignoreCase = true) } ||
                (lower.startsWith("scph") && lower.endsWith(".bin"))) &&
                file.length() in (256L * 1024L)..(2L * 1024L * 1024L)
        }
    }

    /**
     * Order: the THEFULL BIOS folders, app external retro_bios, internal retro_bios_import and
     * BIOS, then three Downloads subfolders. External lookups are wrapped so storage or permission
     * exceptions drop those entries instead of failing. The Downloads thefull path also appears
     * among the BIOS folders, hence the dedup by absolute path.
     */
    private fun userFirmwareSourceDirs(context: Context, coreName: String): List<File> {
        val core = normalizeCore(coreName)
        val result = mutableListOf<File>()
        // Pastas THEFULL/<emulador>/bios do console.
        result.addAll(biosDirsForCore(context, core, create = true))
        runCatching { context.getExternalFilesDir("retro_bios")?.let(result::add) }
        result.add(File(context.filesDir, "retro_bios_import"))
        result.add(File(context.filesDir, "BIOS"))
        runCatching {
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            result.add(File(downloads, "TheFullTV/BIOS"))
            result.add(File(downloads, "THEFULL/BIOS"))
            result.add(File(downloads, "$USER_ROOT_FOLDER/${emulatorFolderName(core)}/bios"))
        }
        return result.distinctBy { it.absolutePath }
    }

    /**
     * For ps1 this yields <external>/thefull/PS1/bios, <app external>/thefull/PS1/bios,
     * <Downloads>/thefull/PS1/bios and <filesDir>/thefull/PS1/bios. The internal path is added
     * outside runCatching, so the list is never empty. mkdirs errors are ignored, so callers check
     * isDirectory.
     */
    private fun biosDirsForCore(context: Context, coreName: String, create: Boolean): List<File> {
        val folder = emulatorFolderName(normalizeCore(coreName))
        val result = mutableListOf<File>()
        runCatching { result.add(File(Environment.getExternalStorageDirectory(), "$USER_ROOT_FOLDER/$folder/bios")) }
        runCatching { context.getExternalFilesDir(null)?.let { result.add(File(it, "$USER_ROOT_FOLDER/$folder/bios")) } }
        runCatching { result.add(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$USER_ROOT_FOLDER/$folder/bios")) }
        result.add(File(context.filesDir, "$USER_ROOT_FOLDER/$folder/bios"))
        return result.distinctBy { it.absolutePath }.also { dirs ->
            if (create) {
                dirs.forEach { runCatching { it.mkdirs() } }
            }
        }
    }

    /**
     * Asset folder names differ from on-disk names for some cores, e.g. "MEGA-DRIVE" in assets
     * against "Mega Drive" on disk. Other cores use the uppercased normalized name.
     */
    private fun assetEmulatorFolderName(coreName: String): String {
        return when (normalizeCore(coreName)) {
            "ps1" -> "PS1"
            "psp" -> "PSP"
            "snes" -> "SNES"

            "gba" -> "GBA"
            "megadrive" -> "MEGA-DRIVE"
            else -> normalizeCore(coreName).uppercase(Locale.ROOT)
        }
    }

    /**
     * The else branch uses the trimmed input as given, e.g. "n64" stays "n64", and a blank name
     * becomes "Retro".
     */
    private fun emulatorFolderName(coreName: String): String {
        return when (normalizeCore(coreName)) {
            "ps1" -> "PS1"
            "psp" -> "PSP"
            "snes" -> "Super Nintendo"

            "gba" -> "Game Boy Advance"
            "megadrive" -> "Mega Drive"
            else -> coreName.trim().ifBlank { "Retro" }
        }
    }

    /**
     * Lowercases, turns '_' and ' ' into '-', then maps aliases; e.g. "Sega Genesis" becomes
     * "sega-genesis" and then "megadrive". Other names drop characters outside a-z0-9_-, e.g.
     * "N64!" becomes "n64", and an empty result becomes "default".
     */
    private fun normalizeCore(coreName: String): String {
        val raw = coreName.trim().lowercase(Locale.ROOT).replace('_', '-').replace(' ', '-')
        return when (raw) {
            "gameboy-advance", "gba", "game-boy-advance" -> "gba"
            "snes", "super-nintendo", "sfc", "super-famicom" -> "snes"
            "mega-drive", "mega-driver", "megadrive", "sega-genesis", "genesis" -> "megadrive"

            "ps1", "playstation", "psx", "playstation-1" -> "ps1"
            else -> raw.replace(Regex("[^a-z0-9_-]"), "").ifBlank { "default" }
        }
    }

    /**
     * Writes only when the file is missing or its text differs; a failed read counts as "" and so
     * triggers a write.
     */
    private fun writeBiosReadme(dir: File, coreName: String) {
        if (!dir.isDirectory) return
        val core = normalizeCore(coreName)
        val text = when (core) {
            "gba" -> "Game Boy Advance / mGBA\n\nNão é necessário adicionar BIOS para iniciar ROMs normais.\nSe você colocar gba_bios.bin, ele fica apenas como firmware opcional.\n\nColoque somente firmware obtido legalmente por você.\n"
            "snes" -> "Super Nintendo / Snes9x\n\nO emulador padrão não exige BIOS para jogos comuns de Super Nintendo.\nEsta pasta foi criada para manter a estrutura padronizada do aplicativo.\n"
            "ps1" -> "PS1 / PCSX ReARMed\n\nBIOS opcional, mas recomendada para maior compatibilidade.\nNomes preferidos: PSXONPSP660.bin, scph101.bin, scph7001.bin, scph5501.bin, scph1001.bin.\nOutras BIOS retail scph*.bin também são detectadas.\n\nColoque somente uma BIOS extraída legalmente do seu próprio hardware/software.\n"
            else -> "Pasta de BIOS/firmware do emulador.\n"
        }
        val file = File(dir, "LEIA-ME_BIOS.txt")
        if (!file.isFile || runCatching { file.readText() }.getOrDefault("") != text) {
            runCatching { file.writeText(text) }
        }
    }

    /**
     * The grandparent of each BIOS folder is its thefull root, e.g. <Downloads>/thefull/PS1/bios
     * gives <Downloads>/thefull. The linked set keeps order and drops duplicates. Unlike the BIOS
     * readme, this file is rewritten on every call.
     */
    private fun writeRootReadmes(context: Context) {
        val roots = linkedSetOf<File>()
        for (core in USER_CORES) {
            biosDirsForCore(context, core, create = false).forEach { bios -> roots.add(bios.parentFile?.parentFile ?: return@forEach) }
        }
        for (root in roots) {
            val created = runCatching {
                root.mkdirs()
                root.isDirectory
            }.getOrDefault(false)
            if (created) {
                runCatching {
                    File(root, "LEIA-ME.txt").writeText(
                        "THEFULL - BIOS\n\nNesta versão o PS1 usa PS1/bios de forma opcional.\nSuper Nintendo, GBA e Mega Drive funcionam somente pelo core.\n\nO aplicativo não baixa nem inclui BIOS proprietária.\n"
                    )
                }
            }
        }
    }

    /**
     * For each preferred name, takes the first non-empty file that matches case-insensitively but
     * writes it under the list's spelling, e.g. "SCPH5501.BIN" lands as "scph5501.bin". The copy
     * is skipped when the target has the same length and is not older.
     */
    private fun copyNamedFirmware(sourceDir: File, targetDir: File, names: List<String>) {
        if (!sourceDir.isDirectory) return
        targetDir.mkdirs()
        val files = runCatching { sourceDir.listFiles()?.toList().orEmpty() }.getOrDefault(emptyList())
        for (name in names) {
            val source = files.firstOrNull { it.isFile && it.name.equals(name, ignoreCase = true) && it.length() > 0L } ?: continue
            val target = File(targetDir, name)
            if (target.isFile && target.length() == source.length() && target.lastModified() >= source.lastModified()) continue
            runCatching { source.copyTo(target, overwrite = true) }
        }
    }

    /**
     * Target names replace characters outside A-Za-z0-9._- with '_', e.g. "scph 5501 (1).bin"
     * becomes "scph_5501__1_.bin"; the same length and time skip rule as copyNamedFirmware
     * applies.
     */
    private fun copyMatchingFirmware(sourceDir: File, targetDir: File, accept: (File) -> Boolean) {
        if (!sourceDir.isDirectory) return
        targetDir.mkdirs()
        val files = runCatching { sourceDir.listFiles()?.toList().orEmpty() }.getOrDefault(emptyList())
        for (source in files.filter { it.isFile && accept(it) }) {
            val target = File(targetDir, source.name.replace(Regex("[^A-Za-z0-9._-]"), "_"))
            if (target.isFile && target.length() == source.length() && target.lastModified() >= source.lastModified()) continue
            runCatching { source.copyTo(target, overwrite = true) }
        }
    }

    /**
     * Requires an existing file of more than 16 bytes with one of the listed extensions.
     */
    @JvmStatic
    fun isSupportedPspGame(file: File): Boolean {
        return file.isFile &&
            file.length() > 16L &&
            file.extension.lowercase(Locale.ROOT) in PSP_GAME_EXTENSIONS
    }

    /**
     * Creates the PSP subtree under saveRoot and returns saveRoot itself, not the PSP folder.
     */
    @JvmStatic
    fun preparePspSaveDirectory(saveRoot: File): File {
        saveRoot.mkdirs()
        val pspRoot = File(saveRoot, "PSP")
        pspRoot.mkdirs()
        listOf(
            "SAVEDATA",
            "GAME",
            "SYSTEM/CACHE",
            "PPSSPP_STATE",
            "TEXTURES",
            "Cheats",
            "flash0/font"
        ).forEach { File(pspRoot, it).mkdirs() }
        return saveRoot
    }

    /**
     * Calls prepare, so folders and optional assets are created as a side effect; no download is
     * attempted.
     */
    @JvmStatic
    fun isPspSupportReady(context: Context): Boolean {
        val root = prepare(context, "psp")
        return hasPspSupportFiles(File(root, pspFolderName()))
    }

    /**
     * Readiness is decided by hasPspSupportFiles; the marker file is written after a positive
     * check or a successful install.
     */
    @JvmStatic
    fun ensurePspSupport(
        context: Context,
        onProgress: ((Int) -> Unit)? = null
    ): Boolean {
        val systemRoot = prepare(context, "psp")
        val pspRoot = File(systemRoot, pspFolderName())
        val marker = File(pspRoot, ".tf_support_v3")
        if (hasPspSupportFiles(pspRoot)) {
            if (!marker.isFile) runCatching { marker.writeText("1") }
            return true
        }

        val prefs = context.getSharedPreferences("retro_native_support", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // After a failure, calls within the next 300000 ms (5 minutes) return false without
        // touching the network.
        if (now < prefs.getLong("psp_retry_after_v3", 0L)) return false

        var downloaded: File? = null
        return runCatching {
            // Progress runs 0–70 during the download, 70–99 as entries are extracted, and 100 at
            // the end.
            downloaded = downloadSupportArchive(context, onProgress)
            extractSupportArchive(downloaded!!, systemRoot, pspRoot, onProgress)
            // An incomplete extraction counts as a failure and starts the retry delay; files
            // already extracted stay on disk.
            if (!hasPspSupportFiles(pspRoot)) throw IllegalStateException("Pacote auxiliar incompleto")
            marker.parentFile?.mkdirs()
            marker.writeText("1")
            prefs.edit().remove("psp_retry_after_v3").apply()
            true
        }.getOrElse {
            prefs.edit().putLong("psp_retry_after_v3", now + 5L * 60L * 1000L).apply()
            false
        }.also {
            // The downloaded archive is deleted after both success and failure.
            runCatching { downloaded?.delete() }
        }
    }

    /**
     * Walks up to depth 5 and needs ppge_atlas.zim over 1024 bytes, compat.ini over 128 bytes, and
     * at least three non-empty files that are not the atlas and don't start with '.'. compat.ini
     * counts toward the three; the marker file does not.
     */
    private fun hasPspSupportFiles(pspRoot: File): Boolean {
        if (!pspRoot.isDirectory) return false
        val files = pspRoot.walkTopDown().maxDepth(5).filter { it.isFile && it.length() > 0L }.toList()
        val hasAtlas = files.any { it.name.equals("ppge_atlas.zim", true) && it.length() > 1024L }
        val hasCompat = files.any { it.name.equals("compat.ini", true) && it.length() > 128L }
        val supportLibraryCount = files.count { !it.name.startsWith(".") && !it.name.equals("ppge_atlas.zim", true) }
        return hasAtlas && hasCompat && supportLibraryCount >= 3
    }

    /**
     * Maps downloaded/total to 0..70; e.g. 35 of 100 bytes gives 35*70/100 = 24 with integer
     * division. An unknown total reports 0. An archive outside 1 KiB–64 MiB is deleted and the
     * exception reaches ensurePspSupport.
     */
    private fun downloadSupportArchive(context: Context, onProgress: ((Int) -> Unit)?): File {
        val progressReporter = onProgress
        val download = RetroDownloadEngine.download(
            context.applicationContext,
            revealSupportUrl(),
            "psp_support_v3",
            "PSP",
            "psp",
            "PPSSPP.zip"
        ) { progress ->
            val value = if (progress.total > 0L) ((progress.downloaded * 70L) / progress.total).toInt() else 0
            progressReporter?.invoke(value.coerceIn(0, 70))
        }
        if (download.file.length() !in 1024L..MAX_SUPPORT_ARCHIVE_BYTES) {
            download.file.delete()
            throw IllegalStateException("Pacote auxiliar inválido")
        }
        return download.file
    }

    /**
     * Each entry goes under the pspFolderName prefix unless its name already starts with it,
     * compared case-insensitively.
     */
    private fun extractSupportArchive(
        archive: File,
        systemRoot: File,
        pspRoot: File,
        onProgress: ((Int) -> Unit)?
    ) {
        val canonicalSystem = systemRoot.canonicalFile
        var totalExtracted = 0L
        var entriesWritten = 0
        ZipInputStream(BufferedInputStream(archive.inputStream(), 32 * 1024)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Backslashes become '/', leading slashes are dropped, and text after the first
                // "../" is kept; a name still holding "../" is skipped.
                val rawName = entry.name.replace('\\', '/').trimStart('/')
                    .substringAfter("../")
                if (rawName.isBlank() || rawName.contains("../")) { zip.closeEntry(); continue }
                val relative = if (rawName.startsWith("${pspFolderName()}/", true)) rawName else "${pspFolderName()}/$rawName"
                // The canonical form resolves "." segments and symlinks; comparing against root
                // plus separator keeps a sibling such as <root>2 from passing as inside <root>.
                val target = File(systemRoot, relative).canonicalFile
                val targetPath = target.path
                val rootPath = canonicalSystem.path
                // Ignora entradas que ficariam fora da pasta do sistema.
                if (targetPath == rootPath || targetPath.startsWith(rootPath + File.separator)) {
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        target.outputStream().buffered(32 * 1024).use { output ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                val read = zip.read(buffer)
                                if (read <= 0) break
                                totalExtracted += read
                                // The counter spans all entries, so many small files also reach
                                // the cap.
                                if (totalExtracted > MAX_EXTRACTED_BYTES) throw IllegalStateException("Arquivos auxiliares acima do limite")
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // Directory entries count too; progress tops out after 30 entries, e.g. entry
                    // 5 gives 75, and 70+30 is clamped to 99.
                    entriesWritten++
                    onProgress?.invoke((70 + entriesWritten.coerceAtMost(30)).coerceIn(70, 99))
                }
                zip.closeEntry()
            }
        }
        if (!pspRoot.exists()) pspRoot.mkdirs()
        onProgress?.invoke(100)
    }

    /**
     * Builds the folder name by XORing each value with a fixed key; prepare, hasPspSupportFiles
     * and the extraction prefix all rely on this same result.
     */
    private fun pspFolderName(): String {
        val encoded = intArrayOf(10, 10, 9, 9, 10, 10)
        return buildString { for (value in encoded) append((value xor 0x5A).toChar()) }
    }

    /**
     * Builds the string by XORing each value with a fixed key; the result is the second argument
     * to RetroDownloadEngine.download.
     */
    private fun revealSupportUrl(): String {
        val encoded = intArrayOf(
            95,67,67,71,68,13,24,24,85,66,94,91,83,85,88,67,25,91,
            94,85,69,82,67,69,88,25,84,88,90,24,86,68,68,82,67,68,24,68,78,
            68,67,82,90,24,103,103,100,100,103,103,25,77,94,71
        )
        return buildString { for (value in encoded) append((value xor 0x37).toChar()) }
    }

    /**
     * Recurses into assets whose list is non-empty and treats the others as files. Existing
     * non-empty targets are kept, so they are not copied again on later calls.
     */
    private fun copyOptionalAssetTree(context: Context, assetPath: String, target: File) {
        val children = runCatching { context.assets.list(assetPath)?.toList().orEmpty() }.getOrDefault(emptyList())
        if (children.isEmpty()) return
        target.mkdirs()
        for (name in children) {
            val childAsset = "$assetPath/$name"
            val childTarget = File(target, name)
            val nested = runCatching { context.assets.list(childAsset)?.toList().orEmpty() }.getOrDefault(emptyList())
            if (nested.isNotEmpty()) {
                copyOptionalAssetTree(context, childAsset, childTarget)
            } else if (!childTarget.exists() || childTarget.length() == 0L) {
                runCatching {
                    childTarget.parentFile?.mkdirs()
                    // Copied under .part and renamed, so a copy cut short is not kept as the file.
                    val part = File(childTarget.path + ".part")
                    context.assets.open(childAsset).use { input ->
                        part.outputStream().use { output -> input.copyTo(output, bufferSize = 32 * 1024) }
                    }
                    part.renameTo(childTarget)
                }
            }
        }
    }

}
