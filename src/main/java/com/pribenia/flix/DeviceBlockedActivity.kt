/*
 * Shows a full-screen blocked-access notice with background and logo images, a title and message
 * taken from intent extras, the device MAC and a QR code. The back key is consumed in
 * dispatchKeyEvent, so the change-login button routes through AccessNoticeHelper instead. A
 * RefreshTask is posted 700 ms after creation and on each resume, and is removed on pause.
 * refreshScheduled keeps the onCreate-then-onResume sequence from posting it twice.
 */
package com.pribenia.flix

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy

class DeviceBlockedActivity : Activity() {
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Set when refreshRunnable is posted and cleared in onPause, so onResume posts it again only
     * after a pause.
     */
    @JvmField var refreshScheduled = false

    @JvmField val refreshRunnable = RefreshTask(this)

    /**
     * Taken from the block_updated_at extra; it keeps its previous value when the extra is absent.
     */
    @JvmField var updatedAt: Long = 0L

    class changeLoginClick(@JvmField val activity: DeviceBlockedActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            AccessNoticeHelper.handleAction(this.activity, "change_login")
        }
    }

    companion object {
        const val NO_FLAGS = 0
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes both the down and up events of BACK, so they never reach
            // onBackPressed through key dispatch.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VxEndpointRuntime.init(this)
        setContentView(R.layout.activity_device_blocked)

        AppUiTranslator.install(this)

        val imgBg = findViewById<ImageView>(R.id.blockedBg)
        val imgLogo = findViewById<ImageView>(R.id.imgBlockedLogo)

        val bgUrl = VxEndpointRuntime.endpoint("login_fundo.php")
        imgBg.let { view ->
            if (ImageLoader.isLocal(bgUrl)) {
                try { view.setImageResource(R.drawable.fundo_login) } catch (_: Exception) {}
            } else {
                try {
                    com.bumptech.glide.Glide.with(view)
                        .load(bgUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .centerCrop()
                        .override(1280, 720)
                        .error(R.drawable.fundo_login)
                        .into(view)
                } catch (_: Exception) {
                    // Covers only failures thrown while building the request; later load errors
                    // use the .error drawable above.
                    try { view.setImageResource(R.drawable.fundo_login) } catch (_: Exception) {}
                }
            }
        }

        imgLogo.let { view ->
            ImageLoader.showDrawable(view, R.drawable.logo)
        }

        showBlockDetails()
        findViewById<View>(R.id.btnBlockedChangeLogin)?.setOnClickListener(changeLoginClick(this))

        if (!refreshScheduled) {
            refreshScheduled = true
            // Removing first guarantees at most one pending refresh.
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, 700)
        }
    }

    override fun onDestroy() {
        // Drops every pending callback, including refreshRunnable, so none runs after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)
        refreshScheduled = false
    }

    override fun onResume() {
        super.onResume()
        if (!refreshScheduled) {
            refreshScheduled = true
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, 700)
        }
    }

    override fun onBackPressed() {
        AccessNoticeHelper.handleAction(this, "change_login")
    }

    // Fills title, message, device id and QR code from the intent extras.
    fun showBlockDetails() {
        val mac = try {
            DeviceIdentity.normalizedMac(this)
        } catch (_: Exception) { "" }
        val reason = intent.getStringExtra("block_reason")
            ?: ""
        // "iptv_expired" gives "Acesso IPTV vencido", "expired" gives "Conta vencida", and any
        // other or missing reason gives "Acesso bloqueado". This is used only when block_title is
        // blank or absent.
        val fallbackTitle = if (reason == "iptv_expired") "Acesso IPTV vencido" else if (reason == "expired") "Conta vencida" else "Acesso bloqueado"
        val title = intent.getStringExtra("block_title")
            ?.takeIf { it.isNotBlank() } ?: fallbackTitle
        val message = intent.getStringExtra("block_message")
            ?.takeIf { it.isNotBlank() } ?: "Seu acesso está bloqueado ou vencido. Escaneie o QR Code e fale com seu revendedor para regularizar."
        // The QR code is shown unless the extra is explicitly false.
        val showQr = intent.getBooleanExtra("block_show_qrcode", true)
        val qrUrl = intent.getStringExtra("block_qrcode_url")
            ?: ""
        updatedAt = intent.getLongExtra("block_updated_at", updatedAt)

        findViewById<TextView>(R.id.txtBlockedTitle).text = title
        findViewById<TextView>(R.id.txtBlockedBody).text = message
        findViewById<TextView>(R.id.txtBlockedMac).apply {
            text = if (mac.isNotBlank()) "ID/MAC: $mac" else "Aguardando identificação do aparelho"
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val qr = findViewById<ImageView>(R.id.imgBlockedQr)
        qr.visibility = if (showQr) View.VISIBLE else View.GONE
        if (showQr) {
            try { qr.clipToOutline = true } catch (_: Throwable) {}
            if (qrUrl.isNotBlank()) {
                try {
                    com.bumptech.glide.Glide.with(this)
                        .load(qrUrl)
                        .into(qr)
                    // Skips the default QR endpoint once Glide accepts the URL; Glide's own later
                    // load failures do not fall back.
                    return
                } catch (_: Throwable) {
                }
            }
            // Reached when no QR URL was given or Glide threw while building the request.
            ImageLoader.showImage(qr, VxEndpointRuntime.endpoint("qrcode.php"), placeholder = null, width = 240, height = 240)
        }
    }
}
