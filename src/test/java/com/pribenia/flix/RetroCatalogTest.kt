/*
 * Tests the retro engine calls against a stub server given by its base URL: catalogue fetch and
 * caching, ROM download with progress, favourites and firmware folders. The catalogue and download
 * tests stop the server partway through, so every later call must be served from the memory cache,
 * the disk cache or the ROM cache. The last test works only on local storage.
 */
package com.pribenia.flix

import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/**
 * Job 2, behind the guard: the engine classes get the stub's base URL directly (the app's own base
 * stays hidden and refused).
 */
@RunWith(RobolectricTestRunner::class)
class RetroCatalogTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer.start(0)

    @After
    fun stop() = server.stop()

    @Test
    fun platformCatalogueComesFromTheApiAndStaysCached() {
        // The arguments are the platform, the search query (empty lists everything) and page 1.
        val snes = TFA17.fetchCatalog(context, server.baseUrl(), "snes", "", 1)
        assertEquals(listOf("chrono-quest", "jungle-kong", "super-kart-rally", "metro-fighter", "star-pilot", "castle-hunter"), snes.map { it.slug })
        assertEquals("Super Nintendo", snes[0].platform.let(RetroApiSmartCache::platformDisplayName))
        assertEquals("1995", snes[0].year)
        assertEquals(listOf("Super Kart Rally"), TFA17.fetchCatalog(context, server.baseUrl(), "snes", "kart", 1).map { it.title })

        // With the server down, the fetches below can succeed only from a cache.
        server.stop()
        // memory first, then the disk copy of the same answer
        assertEquals(snes, TFA17.fetchCatalog(context, server.baseUrl(), "snes", "", 1))
        // Clearing the memory store makes the next fetch read the disk copy.
        RetroRomMemoryStore.clear()
        assertEquals(snes.map { it.slug }, TFA17.fetchCatalog(context, server.baseUrl(), "snes", "", 1).map { it.slug })
        // GBA was never fetched, so with no cache copy and no server the call has to throw.
        assertThrows(IOException::class.java) { TFA17.fetchCatalog(context, server.baseUrl(), "gba", "", 1) }
    }

    @Test
    fun romDownloadsWithProgressIntoTheCache() {
        val game = TFA17.fetchCatalog(context, server.baseUrl(), "snes", "chrono", 1).single()
        val progress = mutableListOf<RetroDownloadEngine.Progress>()
        val rom = TFA17.downloadRom(context, server.baseUrl(), game) { progress += it }

        // 96 KiB is 98304 bytes, the size of the stub's file.
        assertEquals("snes_chrono-quest.sfc", rom.name)
        assertEquals(96L * 1024L, rom.length())
        assertEquals(rom, RetroRomCache.cachedRom(context, RetroRomCache.romKey("snes", "chrono-quest")))
        assertEquals(0, progress.first().percent)
        assertEquals(100, progress.last().percent)
        // The downloaded byte counts must never go down.
        assertEquals(progress.map { it.downloaded }, progress.map { it.downloaded }.sorted())
        // Every report before the last stays at or below 99 percent and carries the full size, so
        // only the last one reaches 100.
        assertTrue(progress.dropLast(1).all { it.percent <= 99 && it.total == 96L * 1024L })

        server.stop()
        // With the server stopped, the same File has to come back from the ROM cache.
        assertEquals(rom, TFA17.downloadRom(context, server.baseUrl(), game) { })
    }

    @Test
    fun favouritesAndFirmwareFolders() {
        val kart = RetroFavoriteGameItem("Super Kart Rally", "", "super-kart-rally", "snes")
        val crash = RetroFavoriteGameItem("Crash Bandit", "", "crash-bandit", "ps1")
        // Adding returns true and removing returns false; the list shows the latest one added
        // first.
        assertTrue(TFA17.toggleFavorite(context, kart))
        assertTrue(TFA17.toggleFavorite(context, crash))
        assertEquals(listOf(crash, kart), TFA17.favorites(context))
        assertEquals(false, TFA17.toggleFavorite(context, kart))
        assertEquals(listOf(crash), TFA17.favorites(context))

        val folders = NativeSystemFiles.ensureTheFullBiosFolders(context)
        assertTrue(folders.isNotEmpty() && folders.all { File(it, "LEIA-ME_BIOS.txt").isFile })
        assertNotNull(NativeSystemFiles.firmwareWarning(context, "ps1"))
        // Dropping a 512 KiB firmware file clears the PS1 warning, and prepare returns a folder
        // that contains a file of that name.
        File(NativeSystemFiles.userFirmwareDropDir(context), "scph5501.bin").writeBytes(ByteArray(512 * 1024))
        assertNull(NativeSystemFiles.firmwareWarning(context, "ps1"))
        assertTrue(File(NativeSystemFiles.prepare(context, "ps1"), "scph5501.bin").isFile)
    }
}
