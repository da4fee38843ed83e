package com.pribenia.flix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The start command (README): runs the local servers and the app under Robolectric, sends the keys
 * of -Dkeys (comma-separated: UP, DOWN, LEFT, RIGHT, ENTER, BACK, text:…) and after each step prints
 * the visible texts and saves target/screens/step-N.png. -Ddevice.mac sets the device's MAC.
 * Not a test: surefire runs it only when asked for by name (-Dtest=StartRunner).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartRunner {

    @Test
    fun run() {
        val server = runCatching { StubServer.start(18080) }.getOrNull()
        try {
            val driver = AppDriver()
            System.getProperty("device.mac")?.takeIf { it.isNotBlank() }?.let { mac ->
                driver.app.getSharedPreferences("pending_device_snapshot", Context.MODE_PRIVATE).edit().putString("mac", mac).commit()
            }
            driver.launch()
            show(driver, 0, "start")
            System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEachIndexed { index, key -> show(driver.send(key), index + 1, key) }
        } finally {
            server?.stop()
        }
    }

    private fun show(driver: AppDriver, step: Int, what: String) {
        val activity = driver.current
        println("== step $step ($what): ${activity?.javaClass?.simpleName}")
        driver.texts().forEach { println("   $it") }
        val decor = activity?.window?.decorView ?: return
        if (decor.width <= 0 || decor.height <= 0) return
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screens/step-$step.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screen: ${file.path}")
    }
}
