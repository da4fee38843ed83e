package com.pribenia.flix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.StubServer

/**
 * The start command (README): runs the local servers and the app under Robolectric, sends the keys
 * of -Dkeys (comma-separated: UP, DOWN, LEFT, RIGHT, ENTER, BACK, MENU, DEL, LONG_<key>, WAIT, text:…)
 * and after each step prints the texts of the screen and its dialogs, the focused view and the last
 * toast, and saves target/screens/step-N.png (the screen with its dialogs). -Ddevice.mac sets the
 * device's MAC. The host's VPN and APK parts are those of the tests.
 * Not a test: surefire runs it only when asked for by name (-Dtest=StartRunner).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w960dp-h540dp-land-television",
    shadows = [ProtectingVpnHost::class, NoTunnelVpnBuilder::class, ApkArchiveHost::class]
)
class StartRunner {

    @Test
    fun run() {
        // The pictures of an earlier run go, so that each step-N.png is this run's.
        File("target/screens").listFiles()?.forEach { it.delete() }
        val server = runCatching { StubServer.start(18080) }.getOrNull()
        try {
            val driver = AppDriver()
            System.getProperty("device.mac")?.takeIf { it.isNotBlank() }?.let { mac ->
                driver.app.getSharedPreferences("pending_device_snapshot", Context.MODE_PRIVATE).edit().putString("mac", mac).commit()
            }
            // The TV has already given the app its VPN consent (the consent dialog is the system's).
            ShadowVpnService.setPrepareResult(null)
            driver.launch()
            show(driver, 0, "start")
            System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEachIndexed { index, key -> show(driver.send(key), index + 1, key) }
        } finally {
            server?.stop()
        }
    }

    private var toastsSeen = 0

    private fun show(driver: AppDriver, step: Int, what: String) {
        val activity = driver.current
        println("== step $step ($what): ${activity?.javaClass?.simpleName}")
        driver.texts().forEach { println("   $it") }
        // The last toast shown during the step.
        if (ShadowToast.shownToastCount() > toastsSeen) println("   toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsSeen = ShadowToast.shownToastCount()
        // Where the remote's focus is (a TV draws it on the focused view).
        driver.windows().lastOrNull()?.findFocus()?.let { focused ->
            val id = if (focused.id == View.NO_ID) "" else focused.resources.getResourceEntryName(focused.id)
            val text = (focused as? TextView)?.let { it.transformationMethod?.getTransformation(it.text, it) ?: it.text }
            val row = (focused as? AdapterView<*>)?.selectedItemPosition?.let { "row $it" }.orEmpty()
            println("   focus: ${focused.javaClass.simpleName} $id ${text?.takeIf { it.isNotBlank() }?.let { "\"$it\"" } ?: row}".trimEnd())
        }
        val windows = driver.windows()
        val decor = windows.firstOrNull() ?: return
        if (decor.width <= 0 || decor.height <= 0) return
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // Each dialog over the screen, where its window's gravity puts it, with the dim behind it.
        for (window in windows.drop(1)) {
            val params = window.layoutParams as? WindowManager.LayoutParams ?: WindowManager.LayoutParams()
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val frame = Rect()
            Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, decor.width, decor.height), params.x, params.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screens/step-$step.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screen: ${file.path}")
    }
}
