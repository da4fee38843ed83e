/*
 * Pins four rules of the retro feature: platform ordering, core resolution, cache eviction and
 * download resume. Platforms are ordered by a game-count comparator wrapped in a name tie-breaker.
 * The core is resolved from game fields before file names. Cached ROMs are evicted least recently
 * used first, and a download resumes from its .part file. The cache and download tests share the
 * folder given by RetroDownloadEngine.storageDir.
 */
package com.pribenia.flix

import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** Rules the retro jobs rest on: platform order, core choice, cache eviction, download resume. */
@RunWith(RobolectricTestRunner::class)
class RetroRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer.start(0)

    @After
    fun stop() = server.stop()

    @Test
    fun platformsSortByGameCountThenName() {
        val platforms = listOf(
            KidsContentActivity.RetroPlatform("SNES", 6), KidsContentActivity.RetroPlatform("GBA", 3),
            KidsContentActivity.RetroPlatform("Mega Drive", 3), KidsContentActivity.RetroPlatform("PS1", 2)
        )
        // Shuffling first keeps the result independent of input order. SNES (6) leads, GBA and
        // Mega Drive tie at 3 and fall back to name order, and PS1 (2) comes last.
        val sorted = platforms.shuffled().sortedWith(RetroPlatformNameTieBreaker(RetroPlatformGameCountComparator()))
        assertEquals(listOf("SNES", "GBA", "Mega Drive", "PS1"), sorted.map { it.name })
    }

    @Test
    fun coreComesFromTheGameBeforeTheFileName() {
        assertEquals("megadrive", RetroRomCache.resolveCore("Sega Genesis", "", "x.bin", "", ""))
        assertEquals("snes", RetroRomCache.resolveCore("", "", "", "", "https://cdn/roms/mario.smc?t=1"))
        // The second argument wins over the conflicting platform fields: "gba" beats both "PS1"
        // and "ps1".
        assertEquals("gba", RetroRomCache.resolveCore("PS1", "gba", "", "ps1", ""))
        assertEquals("", RetroRomCache.resolveCore("Atari", "", "jogo.a26", "", ""))
        assertTrue(RetroRomCache.isSupportedExtension("Jogo.ZIP"))
        assertFalse(RetroRomCache.isSupportedExtension("LEIA-ME.txt"))
    }

    @Test
    fun cacheEvictsTheLeastRecentlyUsedRom() {
        val dir = RetroDownloadEngine.storageDir(context)
        // Four 100-byte ROMs whose modification times rise with their number, so jogo1 starts as
        // the oldest.
        val roms = (1..4).map { File(dir, "snes_jogo$it.sfc").apply { writeBytes(ByteArray(100)); setLastModified(1_000_000L * it) } }
        val partial = File(dir, "snes_baixando.part").apply { writeBytes(ByteArray(500)) }
        RetroRomCache.cachedRom(context, "snes_jogo1") // a use makes it the newest

        // After the use of jogo1 the age order is jogo2, jogo3, jogo4, jogo1, and jogo2 is kept.
        // Removing jogo3 takes 400 bytes to 300, and removing jogo4 takes 300 to 200, under 250,
        // so the count is 2. The 500-byte .part file is neither counted nor deleted.
        assertEquals(2, RetroRomCache.trim(context, keep = roms[1], maxBytes = 250L))
        assertEquals(listOf(true, true, false, false), roms.map { it.isFile })
        assertTrue(partial.isFile)
    }

    @Test
    fun downloadResumesFromThePartialFileAndRejectsMissingRoms() {
        val game = TFA17.fetchCatalog(context, server.baseUrl(), "gba", "kart", 1).single()
        val full = TFA17.downloadRom(context, server.baseUrl(), game) { }.readBytes()
        // Emptying the cache makes the next download go to the server instead of reusing the
        // finished file.
        RetroRomCache.clear(context)

        val key = RetroRomCache.romKey("gba", "kart-advance")
        File(RetroDownloadEngine.storageDir(context), "$key.part").writeBytes(full.copyOf(40_000))
        val progress = mutableListOf<RetroDownloadEngine.Progress>()
        val resumed = TFA17.downloadRom(context, server.baseUrl(), game) { progress += it }
        // The first progress report starts at the 40,000 bytes already on disk, and the joined
        // file must equal the full download byte for byte.
        assertEquals(40_000L, progress.first().downloaded)
        assertTrue(full.contentEquals(resumed.readBytes()))

        val missing = game.copy(slug = "nao-existe")
        val error = assertThrows(IOException::class.java) { TFA17.downloadRom(context, server.baseUrl(), missing) { } }
        assertTrue(error.message!!.contains("404"))
    }
}
