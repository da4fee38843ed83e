/*
 * Checks that both games-hub actions start their screens, and that each screen, once created,
 * opens RetroIntegrityLockActivity and finishes because the endpoint guard refuses its base URL.
 * hubAction builds an action class by reflection from its name, as the home panel would, and the
 * test invokes it. lockScreenOf then checks the started Intent, runs the target screen and reads
 * the lock screen's first heading.
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: the games hub opens the games screen, and with the endpoint refused the lock screen shows. */
@RunWith(RobolectricTestRunner::class)
class RetroGamesScreenTest {

    /** The hub's extracted action (a file-private class) as the home panel creates it. */
    private fun hubAction(name: String, panel: VxCorePanelActivity): () -> Unit {
        // The class is looked up by name and its (Dialog, panel) constructor is made accessible
        // before it is called. The instance is then cast to a function with no arguments.
        val type = Class.forName("com.pribenia.flix.$name")
        val constructor = type.getDeclaredConstructor(Dialog::class.java, VxCorePanelActivity::class.java)
        constructor.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(Dialog(panel), panel) as () -> Unit
    }

    private fun lockScreenOf(intent: Intent, screen: Class<out LocalizedActivity>) {
        assertEquals(screen.name, intent.component?.className)
        // create() is enough for the screen to start the lock screen and begin finishing.
        val controller = Robolectric.buildActivity(screen, intent).create()
        val lock = shadowOf(controller.get()).nextStartedActivity
        assertEquals(RetroIntegrityLockActivity::class.java.name, lock.component?.className)
        assertTrue(controller.get().isFinishing)

        val lockScreen = Robolectric.buildActivity(RetroIntegrityLockActivity::class.java, lock).setup().get()
        // The heading is taken as the first child of the content view's root layout.
        val root = lockScreen.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("APLICATIVO BLOQUEADO", (root.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun gamesHubOpensTheGamesScreenAndTheGuardLocksIt() {
        // The guard has to refuse the base URL here, or the screens would not lock.
        assertThrows(SecurityException::class.java) { RetroEndpointGuard.baseUrl() }
        // Built without create(); that is enough to host a Dialog and record the Intents it
        // starts.
        val panel = Robolectric.buildActivity(VxCorePanelActivity::class.java).get()

        hubAction("GamesHubCatalogAction", panel).invoke()
        lockScreenOf(shadowOf(panel).nextStartedActivity, TFA17::class.java)

        hubAction("GamesHubCommunityAction", panel).invoke()
        val rooms = shadowOf(panel).nextStartedActivity
        // The community action is expected to open the rooms screen with community_only set.
        assertTrue(rooms.getBooleanExtra("community_only", false))
        lockScreenOf(rooms, NetplayRoomsActivity::class.java)
    }
}
