/*
 * Shows a full-screen black screen with a bold title and a grey message taken from the
 * "integrity_title" and "integrity_body" extras, using built-in Portuguese text when an extra is
 * missing or blank. The screen stays on, its content is kept out of screenshots, system bars are
 * hidden, and Back is swallowed so that key does not close the screen.
 */
package com.pribenia.flix

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

class RetroIntegrityLockActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)
    // Sticky immersive mode hides the status and navigation bars; a swipe reveals them only
    // briefly.
    window.decorView.systemUiVisibility =
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN
    val density = resources.displayMetrics.density
    // Converts dp to pixels, for example dp(28) is 56 px at density 2.0.
    fun dp(value: Int) = (value * density).toInt()
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(dp(28), dp(28), dp(28), dp(28))
      setBackgroundColor(Color.BLACK)
    }
    root.addView(TextView(this).apply {
      text = intent?.getStringExtra("integrity_title")?.takeIf { it.isNotBlank() } ?: "APLICATIVO BLOQUEADO"
      setTextColor(Color.WHITE)
      textSize = 26f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
    })
    root.addView(TextView(this).apply {
      text = intent?.getStringExtra("integrity_body")?.takeIf { it.isNotBlank() }
        ?: "A configuração protegida do servidor foi alterada. Instale uma versão oficial do aplicativo."
      setTextColor(Color.parseColor("#B8C2D1"))
      textSize = 15f
      gravity = Gravity.CENTER
      setPadding(0, dp(14), 0, 0)
    })
    setContentView(root)
  }

  override fun onBackPressed() = Unit

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Both the down and up Back events are consumed here, and onBackPressed also does nothing;
    // every other key keeps its default handling.
    return if (event.keyCode == KeyEvent.KEYCODE_BACK) true else super.dispatchKeyEvent(event)
  }
}
