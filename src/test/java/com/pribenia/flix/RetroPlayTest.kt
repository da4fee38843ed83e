/*
 * Checks two retro-game paths against a stub server. In the first, a game from the catalogue is
 * downloaded and handed to an emulator activity that is found by intent action. In the second, the
 * controls dialog writes a key mapping that RetroInputSettings reads back later. The launch test
 * registers RetroCoreStandIn in the shadow package manager only after a first launch has failed,
 * so one run covers both outcomes. The dialog test moves from the button list to the capture
 * prompt by row label, through dialogRow.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.IntentFilter
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.RetroCoreStandIn
import stubs.StubServer

/** Job 3, behind the guard: a downloaded game goes to the emulator core; the controls settings. */
@RunWith(RobolectricTestRunner::class)
class RetroPlayTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own stub server, which
     * stop() shuts down.
     */
    private val server = StubServer.start(0)

    @After
    fun stop() = server.stop()

    @Test
    fun launcherHandsTheCoreAndRomToTheEmulatorCore() {
        val game = TFA17.fetchCatalog(context, server.baseUrl(), "ps1", "crash", 1).single()
        val rom = TFA17.downloadRom(context, server.baseUrl(), game) { }
        assertEquals("zip", rom.extension)
        // No activity answers ACTION_RETRO_CORE yet, so the launch must fail with IOException.
        assertThrows(IOException::class.java) { TFA17.launchCore(context, game.title, game.platform, game.platformSlug, rom) }

        val core = ComponentName(context, RetroCoreStandIn::class.java)
        shadowOf(context.packageManager).addActivityIfNotPresent(core)
        shadowOf(context.packageManager).addIntentFilterForActivity(core, IntentFilter(TFA17.ACTION_RETRO_CORE))
        TFA17.launchCore(context, game.title, game.platform, game.platformSlug, rom)

        val started = shadowOf(context).nextStartedActivity
        val emulator = Robolectric.buildActivity(RetroCoreStandIn::class.java, started).create().get()
        assertEquals("ps1", emulator.core)
        // The downloaded file is a .zip, yet the emulator must receive a .cue sheet whose first
        // line names the .bin track.
        assertEquals("crash-bandit.cue", emulator.rom.name)
        assertTrue(String(emulator.romBytes).startsWith("FILE \"crash-bandit.bin\""))
        assertTrue(emulator.systemDir.isDirectory)
        assertEquals(game.title, started.getStringExtra("title"))
    }

    /**
     * Searches depth-first from the latest dialog's decor view for the first TextView whose text
     * starts with label. The !! turns a missing row into a test failure. Prefix matching lets "A:
     * " find the row whatever mapping it currently shows.
     */
    private fun dialogRow(label: String): TextView {
        fun find(view: View): TextView? = when {
            view is TextView && view.text.toString().startsWith(label) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    @Test
    fun controlsSettingsMapAButtonTheGameInputUses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        RetroControlsConfigDialog.show(activity, "snes")
        dialogRow("Mapear botões do controle").performClick()
        dialogRow("A: Padrão").performClick()
        val capture = ShadowDialog.getLatestDialog() as AlertDialog
        capture.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X))

        // After the press the A row no longer ends in "Padrão". X must report 4, while DPAD_CENTER
        // must still report 6.
        assertFalse(dialogRow("A: ").text.endsWith("Padrão"))
        assertArrayEquals(intArrayOf(4), RetroInputSettings.buttonsForKey(activity, KeyEvent.KEYCODE_BUTTON_X))
        assertArrayEquals(intArrayOf(6), RetroInputSettings.buttonsForKey(activity, KeyEvent.KEYCODE_DPAD_CENTER))

        // BACK cancels the capture prompt and maps nothing.
        dialogRow("B: Padrão").performClick()
        val cancelled = ShadowDialog.getLatestDialog() as AlertDialog
        // Runs the main-thread work queued by showing the prompt before any key is sent to it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Dialog tracks BACK on key down and acts on key up, so both events are needed to cancel.
        cancelled.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        cancelled.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(cancelled.isShowing)
        assertArrayEquals(intArrayOf(), RetroInputSettings.buttonsForKey(activity, KeyEvent.KEYCODE_BACK))
    }
}
