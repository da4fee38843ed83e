/*
 * Connects an Activity and a toolbar button to the DnsVpnController singleton. The button opens a
 * full-screen dialog where the user picks a DNS profile, toggles auto-reconnect or disconnects,
 * and the button's alpha and scale follow the controller status. The host calls bindButton, then
 * onResume/onPause around each foreground period, forwards activity results to
 * handleActivityResult, and calls release at the end. Up to two observers are registered at once:
 * activityObserver while resumed, and a per-dialog observer kept in modalObserver until that
 * dialog is dismissed.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

/**
 * Delegate de UI para integração com o VPN/DNS.
 *
 * Abre o modal de perfis DNS e reflete o estado do DnsVpnController
 * no botão associado.
 */
class HomeVpnUiDelegate(
    private val activity: Activity,
    private val onDnsApplied: (() -> Unit)? = null
) {
    /**
     * Restyled by updateVpnButtonTint; while null (before bindButton or after release) tint
     * updates are skipped.
     */
    private var button: View? = null
    private var modal: Dialog? = null
    /**
     * Kept so the dismiss listener and release can unregister the open dialog's observer from the
     * controller.
     */
    private var modalObserver: ((DnsVpnController.Status) -> Unit)? = null

    /**
     * Attached only between onResume and onPause; besides retinting, it fires onDnsApplied on
     * every status notification it receives.
     */
    private val activityObserver: (DnsVpnController.Status) -> Unit = {
        updateVpnButtonTint(it)
        onDnsApplied?.invoke()
    }

    fun bindButton(view: View?) {
        button = view
        view?.setOnClickListener { showVpnModal() }
        // Applies the current status right away instead of waiting for the next notification.
        updateVpnButtonTint(DnsVpnController.status)
    }

    fun onResume() {
        // restore runs before the observer is attached and before maybeAutoReconnect reads the
        // controller's status.
        DnsVpnController.restore(activity.applicationContext)
        DnsVpnController.addObserver(activityObserver)
        maybeAutoReconnect()
    }

    fun onPause() {
        DnsVpnController.removeObserver(activityObserver)
    }

    fun release() {
        DnsVpnController.removeObserver(activityObserver)
        modalObserver?.let { DnsVpnController.removeObserver(it) }
        modalObserver = null
        // Any exception from dismiss is swallowed so that modal and button are still cleared
        // afterwards.
        try { modal?.dismiss() } catch (_: Exception) {}
        modal = null
        button = null
    }

    /**
     * Returns true only for REQUEST_CODE_VPN, meaning the result was consumed; RESULT_OK goes to
     * onPermissionGranted and every other result code, cancel included, goes to
     * onPermissionDenied.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != REQUEST_CODE_VPN) return false
        if (resultCode == Activity.RESULT_OK) DnsVpnController.onPermissionGranted(activity)
        else DnsVpnController.onPermissionDenied(activity)
        return true
    }

    fun updateVpnButtonTint(status: DnsVpnController.Status) {
        val view = button ?: return

        // Example: CONNECTING gives alpha 0.96 and scale 1.04, between DISCONNECTED (0.72, 1.0)
        // and CONNECTED (1.0, 1.08).
        val targetAlpha = when (status) {
            DnsVpnController.Status.CONNECTED -> 1f
            DnsVpnController.Status.CONNECTING -> 0.96f
            DnsVpnController.Status.DISCONNECTED -> 0.72f
        }

        val targetScale = when (status) {
            DnsVpnController.Status.CONNECTED -> 1.08f
            DnsVpnController.Status.CONNECTING -> 1.04f
            DnsVpnController.Status.DISCONNECTED -> 1.0f
        }

        // Animates over 140 ms; if the animation throws, the catch sets the final values directly,
        // and a failure there is ignored too.
        try {
            view.animate()
                .alpha(targetAlpha)
                .scaleX(targetScale)
                .scaleY(targetScale)
                .setDuration(140L)
                .start()
        } catch (_: Exception) {
            // Fallback defensivo: aplica os valores sem animação.
            try {
                view.alpha = targetAlpha
                view.scaleX = targetScale
                view.scaleY = targetScale
            } catch (_: Exception) {}
        }
    }

    fun showVpnModal() {
        // The fullscreen theme, transparent background and MATCH_PARENT layout make the dialog
        // cover the whole screen; FLAG_KEEP_SCREEN_ON keeps the display awake while it shows.
        val d = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        d.setContentView(R.layout.dialog_dns_vpn)
        d.setCancelable(true)
        d.window?.setBackgroundDrawableResource(android.R.color.transparent)
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        d.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val autoSwitch = d.findViewById<Switch>(R.id.switchDnsVpnAutoReconnect)
        val defaultBtn = d.findViewById<Button>(R.id.btnDnsVpnDefault)
        val cloudflareBtn = d.findViewById<Button>(R.id.btnDnsVpnCloudflare)
        val openDnsBtn = d.findViewById<Button>(R.id.btnDnsVpnOpenDns)
        val close = d.findViewById<ImageButton>(R.id.btnDnsVpnCloseIcon)
        val disconnect = d.findViewById<Button>(R.id.btnDnsVpnDisconnect)
        val status = d.findViewById<TextView>(R.id.txtDnsVpnStatus)

        val currentProfile = DnsVpnPreferences.loadProfile(activity)
        // Shared by the listeners and the observer: set by every connect request made from this
        // dialog and cleared when CONNECTED is seen, so only a connection started here closes the
        // dialog automatically.
        var closeAfterSuccessfulConnect = false

        autoSwitch.isChecked = DnsVpnPreferences.isAutoReconnect(activity)

        // linkedMapOf keeps insertion order, so buttons are visited DEFAULT, CLOUDFLARE, OPENDNS;
        // the map drives highlighting and initial focus.
        val profileButtons = linkedMapOf(
            DnsVpnProfile.DEFAULT to defaultBtn,
            DnsVpnProfile.CLOUDFLARE to cloudflareBtn,
            DnsVpnProfile.OPENDNS to openDnsBtn
        )

        // Switching on while not connected also starts a connection with the saved profile;
        // switching off only saves the preference and leaves any connection running.
        autoSwitch.setOnCheckedChangeListener { _, isChecked ->
            DnsVpnPreferences.setAutoReconnect(activity, isChecked)
            if (isChecked && !DnsVpnController.isConnected()) {
                val profile = DnsVpnPreferences.loadProfile(activity)
                closeAfterSuccessfulConnect = true
                // The same request code is checked by handleActivityResult, which forwards the
                // permission outcome to the controller.
                DnsVpnController.startVpn(activity, profile, REQUEST_CODE_VPN)
                updateProfileSelection(profileButtons, profile)
                onDnsApplied?.invoke()
            }
        }

        profileButtons.forEach { (profile, btn) ->
            btn.setOnClickListener {
                // The highlight is applied before the connect call, so the pressed profile shows
                // as selected while connecting.
                updateProfileSelection(profileButtons, profile)
                closeAfterSuccessfulConnect = true
                DnsVpnController.startVpn(activity, profile, REQUEST_CODE_VPN)
                onDnsApplied?.invoke()
            }
        }

        disconnect.setOnClickListener {
            // closeAfterSuccessfulConnect is not set here, so the dialog stays open to show the
            // disconnected state.
            DnsVpnController.stopVpn(activity)
            onDnsApplied?.invoke()
        }

        close.setOnClickListener { d.dismiss() }

        updateProfileSelection(profileButtons, currentProfile)
        // Renders once with the current status so the dialog has text before any notification
        // arrives.
        renderStatus(status, disconnect, DnsVpnController.status)

        val observer: (DnsVpnController.Status) -> Unit = {
            renderStatus(status, disconnect, it)

            if (
                it == DnsVpnController.Status.CONNECTED &&
                closeAfterSuccessfulConnect
            ) {
                closeAfterSuccessfulConnect = false

                // The dismiss is delayed 650 ms so the connected text is seen first; isShowing is
                // rechecked because the user may have closed the dialog in the meantime.
                d.window?.decorView?.postDelayed({
                    if (d.isShowing) {
                        try {
                            d.dismiss()
                        } catch (_: Throwable) {}
                    }
                }, 650L)
            }
        }

        modalObserver = observer
        DnsVpnController.addObserver(observer)

        d.setOnShowListener {
            applyImmersive(d)
            try {
                // Falls back to the default button when the saved profile has no entry; focus is
                // requested in a post so it runs after the window is shown.
                val target = profileButtons[currentProfile] ?: defaultBtn
                target.post { target.requestFocus() }
            } catch (_: Exception) {}
        }

        // Removes only the dialog's own observer, so activityObserver and the button binding stay
        // in place.
        d.setOnDismissListener {
            modalObserver?.let { DnsVpnController.removeObserver(it) }
            modalObserver = null
            modal = null
        }

        modal = d
        d.show()
    }

    private fun updateProfileSelection(
        profileButtons: LinkedHashMap<DnsVpnProfile, Button>,
        selectedProfile: DnsVpnProfile
    ) {
        profileButtons.forEach { (profile, btn) ->
            val selected = profile.name.equals(selectedProfile.name, ignoreCase = true)
            btn.isSelected = selected
            btn.isActivated = selected
            btn.alpha = if (selected) 1f else 0.78f
        }
    }

    private fun renderStatus(statusView: TextView, disconnectButton: Button, status: DnsVpnController.Status) {
        // The profile name comes from saved preferences, not from the status.
        val profile = DnsVpnPreferences.loadProfile(activity)
        val err = DnsVpnController.lastError.orEmpty()
        val statusText = when (status) {
            DnsVpnController.Status.CONNECTED -> "✓ Túnel DNS ativo • ${profile.name}"
            DnsVpnController.Status.CONNECTING -> "Criando túnel seguro • ${profile.name}..."
            // When disconnected, a non-blank lastError replaces the idle message; a null or blank
            // one falls through to it.
            DnsVpnController.Status.DISCONNECTED -> if (err.isNotBlank()) "⚠ $err" else "Desativado • DNS do sistema em uso"
        }

        statusView.visibility = View.VISIBLE
        statusView.text = statusText
        // Enabled while CONNECTING as well as CONNECTED, so it can be pressed during a pending
        // connection; the home button is retinted with the same status.
        disconnectButton.isEnabled = status != DnsVpnController.Status.DISCONNECTED
        disconnectButton.alpha = if (disconnectButton.isEnabled) 1f else 0.5f
        updateVpnButtonTint(status)
    }

    /**
     * All four guards must pass: VPN enabled and auto-reconnect on in preferences, and the
     * controller neither connected nor connecting, so repeated onResume calls do not start a
     * second attempt. Unlike the dialog's startVpn calls, no request code is passed.
     */
    private fun maybeAutoReconnect() {
        if (!DnsVpnPreferences.isVpnEnabled(activity)) return
        if (!DnsVpnPreferences.isAutoReconnect(activity)) return
        if (DnsVpnController.isConnected()) return
        if (DnsVpnController.status == DnsVpnController.Status.CONNECTING) return

        DnsVpnController.startVpnBackground(activity, DnsVpnPreferences.loadProfile(activity))
    }

    private fun applyImmersive(dialog: Dialog) {
        val window: Window = dialog.window ?: return
        // setDecorFitsSystemWindows exists only from API 30 (R); the systemUiVisibility flags
        // below are applied on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                window.setDecorFitsSystemWindows(false)
            } catch (_: Exception) {}
        }
        try {
            // IMMERSIVE_STICKY with HIDE_NAVIGATION and FULLSCREEN hides the system bars while a
            // swipe reveals them briefly; the LAYOUT flags lay content out beneath the bars.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } catch (_: Exception) {}
    }

    companion object {
        private const val REQUEST_CODE_VPN = 9232
    }
}
