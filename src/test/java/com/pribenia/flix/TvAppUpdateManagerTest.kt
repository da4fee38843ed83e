/*
 * Runs the app's update check end to end on a plain Activity. setUp starts the panel stub,
 * initialises VxEndpointRuntime, pins the shadow package to version 1.0 (code 1) and withholds the
 * install permission. Each test then calls TvAppUpdateManager.check and polls the main looper
 * until the expected dialog or toast appears. offer edits the stub's tv updates row in place, so
 * later checks in the same test see the change. Dialogs are looked up through
 * ShadowDialog.getLatestDialog, so each wait filters on a view only that dialog has, or on
 * identity when an earlier dialog has the same view. The last test calls TvAppUpdatePolicy and
 * AppVersionPolicy directly.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/**
 * The update check as the screens run it (TvAppUpdateManager.check on a live activity), against the
 * stub panel's check_update route and its APK file. The installed app is 1.0 (code 1); the stub
 * offers 2.0 (code 2) for device_type tv unless a test changes its updates row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkArchiveHost::class])
class TvAppUpdateManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server = startPanelStub()
        VxEndpointRuntime.init(context)
        // Changes the shadow package info in place, so the package manager reports 1.0 with code 1
        // to the code under test.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            versionName = "1.0"
            longVersionCode = 1L
        }
        // Starting without the unknown-sources permission is what makes the download test stop at
        // the permission modal before installing.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        // setup() takes the activity through to resumed, so it can show the dialogs that check
        // opens.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun newerVersionShowsTheModalWithLaterUnlessForced() {
        TvAppUpdateManager.check(activity)
        val modal = waitForDialog { it.findViewById<View?>(R.id.btnUpdate) != null }
        assertEquals("Nova versão do Flix", modal.text(R.id.txtTitle))
        assertEquals("VERSÃO 2.0", modal.text(R.id.txtVersion))
        assertTrue(modal.text(R.id.txtMsg).startsWith("Correções no player e no guia de canais."))
        assertTrue(modal.text(R.id.txtMsg).contains("Instalada: 1.0 (1)\nDisponível: 2.0 (2)"))
        assertEquals(View.VISIBLE, modal.findViewById<Button>(R.id.btnExit).visibility)

        // The forced offer is checked on a second activity. The wait below excludes the first
        // modal by identity, since that modal also has btnUpdate.
        offer("force" to "true")
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        TvAppUpdateManager.check(other)
        val forced = waitForDialog { it !== modal && it.findViewById<View?>(R.id.btnUpdate) != null }
        assertEquals(View.GONE, forced.findViewById<Button>(R.id.btnExit).visibility)
        // A forced update hides the exit button and cannot be cancelled, so the user has no way
        // out other than updating.
        assertFalse(shadowOf(forced).isCancelable)
    }

    @Test
    fun updateDownloadsWithProgressThenSendsTheInstallIntent() {
        val apk = File(context.cacheDir, "app_updates/thefull-tv-2.0.apk")
        val stubApk = server.dataFile("flix-update.apk").toFile()

        TvAppUpdateManager.check(activity)
        val modal = waitForDialog { it.findViewById<View?>(R.id.btnUpdate) != null }
        modal.findViewById<Button>(R.id.btnUpdate).performClick()
        // Taken right after the click, so the latest dialog is expected to be the download
        // progress dialog.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.findViewById<View?>(R.id.progressBar) != null)

        // Without the unknown-sources permission the downloaded APK waits behind the permission modal.
        val permission = waitForDialog { it !== progress && it.findViewById<View?>(R.id.btnInstall) != null }
        assertEquals("Permissão para instalar", permission.text(R.id.txtTitle))
        // Once the download ends, the progress dialog is closed but still reads 100 and "100%",
        // and the cached file matches the stub's APK byte for byte.
        assertFalse(progress.isShowing)
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("100%", progress.text(R.id.txtPercent))
        assertTrue(apk.readBytes().contentEquals(stubApk.readBytes()))

        permission.findViewById<Button>(R.id.btnInstall).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.pribenia.flix"), settings.data)

        // Granting the permission and advancing the main looper by 600 ms is enough for the
        // install intent to follow, with no further click.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed over as a content URI under the app's provider authority with read
        // permission granted, not as a file path.
        assertEquals(Uri.parse("content://com.pribenia.flix.provider/app_updates/thefull-tv-2.0.apk"), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun failingDownloadShowsTheFailure() {
        // Points the offer at an APK name that the stub answers with HTTP 404, which drives the
        // failure dialog.
        offer("apk" to "removed.apk")
        TvAppUpdateManager.check(activity)
        waitForDialog { it.findViewById<View?>(R.id.btnUpdate) != null }
            .findViewById<Button>(R.id.btnUpdate).performClick()
        val failure = waitForDialog { it.findViewById<View?>(R.id.btnInstall) != null }
        assertEquals("Falha no download", failure.text(R.id.txtTitle))
        assertEquals("Servidor retornou HTTP 404", failure.text(R.id.txtMsg))
        assertEquals("Tentar novamente", failure.findViewById<Button>(R.id.btnInstall).text.toString())
        // No activity is started when the download fails: neither settings nor the installer.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sameVersionShowsNothing() {
        offer("version_code" to "1", "version_name" to "1.0")
        TvAppUpdateManager.check(activity)
        // Checks run one at a time in order: once the manual check's toast is up, the automatic one is done.
        TvAppUpdateManager.check(activity, showUpToDateToast = true)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Aplicativo já está atualizado", ShadowToast.getTextOfLatestToast())
        // Exactly one toast: the automatic check finds the same version and stays silent, and only
        // the manual check shows the up-to-date text.
        assertEquals(1, ShadowToast.shownToastCount())
        // A null latest dialog means no dialog was shown at all during either check.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun versionRulesOfferOnlyANewerBuild() {
        // Installed 1.9 with code 9. When both sides have a code, the code alone decides: 10 is
        // offered even though its name 1.8 is lower, while 9 and 8 are not, even with name 2.0.
        val installed = TvAppUpdatePolicy.InstalledVersion("1.9", 9L)
        fun offered(code: Long, name: String) =
            TvAppUpdatePolicy.isMismatch(JSONObject().put("version_code", code).put("version_name", name), installed)
        assertTrue(offered(10, "1.8"))
        assertFalse(offered(9, "2.0"))
        assertFalse(offered(8, "2.0"))
        // Without a code on one side the names decide, part by part.
        assertTrue(offered(0, "1.10"))
        assertFalse(offered(0, "v1.9"))
        assertFalse(offered(0, "1.8.5"))
        assertFalse(offered(0, ""))
        // With no version_code in the JSON the names decide, and 1.9.0 counts as newer than 1.9.
        // An installed version with an empty name and code 0 takes any named offer.
        assertTrue(TvAppUpdatePolicy.isMismatch(JSONObject().put("version_name", "1.9.0"), installed))
        assertTrue(TvAppUpdatePolicy.isMismatch(JSONObject().put("version_name", "1.0"), TvAppUpdatePolicy.InstalledVersion("", 0L)))

        // Spaces and a leading v are dropped, so " v1.2 .3" becomes "1.2.3". A capital V counts
        // the same, and a blank side is never a mismatch.
        assertEquals("1.2.3", AppVersionPolicy.normalize(" v1.2 .3"))
        assertFalse(AppVersionPolicy.isMismatch("1.2.3", "V1.2.3"))
        assertTrue(AppVersionPolicy.isMismatch("1.2.3", "1.2.4"))
        assertFalse(AppVersionPolicy.isMismatch("1.2.3", " "))
    }

    private fun offer(vararg values: Pair<String, String>) {
        // Overwrites keys on the first tv row of the stub's updates table. Values are strings, as
        // in "force" to "true", so a test changes only the fields it names.
        server.table("updates").first { it["device_type"] == "tv" }.putAll(values)
    }

    /**
     * Reads a TextView of the dialog as a plain String for assertEquals.
     */
    private fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the latest dialog is showing and passes the filter, then returns the latest
     * dialog again.
     */
    private fun waitForDialog(match: (Dialog) -> Boolean): Dialog {
        waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && match(it) } == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Polls for at most 20 seconds, and check throws IllegalStateException with "timed out"
        // after that. Each 20 ms sleep lets the background threads run, and idle() then runs
        // whatever they posted to the main looper.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
