/*
 * Shows a full-screen programme guide for one live channel. It fills the guide first from any
 * cached data and then from an asynchronous fetch. show builds the dialog, wires the close button
 * and the logo, and calls the local bindGuide. bindGuide filters, deduplicates and sorts the
 * listings, picks the row airing now or the next upcoming one, and installs an EpgGuideAdapter
 * scrolled to that row. Choosing a row dismisses the dialog before handing the listing to
 * onSchedule, while requestInitialFocus and applyImmersive handle focus and the system bars.
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

object EpgGuideDialog {

    /**
     * Must be called on the main thread, since it creates and shows a Dialog; dns, user and pass
     * are only passed through to EpgManager.fetchGuideAsync.
     */
    fun show(
        context: Context,
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onSchedule: (EpgManager.EpgListing) -> Unit
    ) {
        // The transparent background and MATCH_PARENT layout let the dialog layout fill the
        // screen, and FLAG_KEEP_SCREEN_ON stops the display sleeping while the guide is open.
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(R.layout.dialog_epg_guide)
            setCancelable(true)
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        val btnClose = dialog.findViewById<ImageButton>(R.id.btnGuideClose)
        val logo = dialog.findViewById<ImageView>(R.id.imgGuideChannelLogo)
        val channelName = dialog.findViewById<TextView>(R.id.txtGuideChannelName)
        val heading = dialog.findViewById<TextView>(R.id.txtGuideHeading)
        val status = dialog.findViewById<TextView>(R.id.txtGuideStatus)
        val empty = dialog.findViewById<TextView>(R.id.txtGuideEmpty)
        val recycler = dialog.findViewById<RecyclerView>(R.id.recyclerGuidePrograms)

        val accent = AppAccentManager.getAccentColor(context)
        heading.setTextColor(accent)

        // Sizes are in dp scaled by density, so at density 2.0 the corners are 24 px and the
        // stroke 3 px; any failure here keeps the button's layout background.
        try {
            val footerBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12f * context.resources.displayMetrics.density
                setColor(Color.parseColor("#1AFFFFFF"))
                setStroke((1.5f * context.resources.displayMetrics.density).toInt(), accent)
            }
            btnClose.background = footerBg
        } catch (_: Exception) { }

        // A blank or whitespace-only channel name falls back to "Canal".
        channelName.text = channel.nome.trim().ifBlank { "Canal" }
        // The list and the empty message stay hidden until bindGuide or showEmpty replaces this
        // loading text.
        status.text = "Carregando programação..."
        empty.visibility = View.GONE
        recycler.visibility = View.GONE

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = layoutManager
        // With item animations off, replacing the adapter when fresh data arrives swaps the rows
        // without animating.
        recycler.setHasFixedSize(true)
        recycler.itemAnimator = null

        // Clears the status, hides the list and focuses the message, so D-pad users land on
        // something visible.
        fun showEmpty(message: String) {
            status.text = ""
            recycler.visibility = View.GONE
            empty.visibility = View.VISIBLE
            empty.text = message
            empty.requestFocus()
        }

        fun bindGuide(listings: List<EpgManager.EpgListing>) {
            // Wall-clock time in seconds, compared directly against listing timestamps, so those
            // are taken as epoch seconds.
            val now = System.currentTimeMillis() / 1000L

            // Drops duplicate entries with the same start, stop and decoded title
            val uniq = LinkedHashSet<String>()
            // Keeps only listings with a positive start and a stop after it. LinkedHashSet.add
            // returns false for a key already seen, so the first entry per key survives, and then
            // the result is sorted with EpgListingStartOrder.
            val list = listings
                .filter { it.startTimestamp > 0L && it.stopTimestamp > it.startTimestamp }
                .filter { li ->
                    val st = li.startTimestamp as Long
                    val en = li.stopTimestamp as Long
                    // A null decoded title becomes an empty string, so untitled entries with equal
                    // times still collapse into one.
                    val title = (EpgManager.decodeTitle(li.title) ?: "").toString()
                    uniq.add("$st|$en|$title")
                }
                .sortedWith(EpgListingStartOrder())

            // This branch is also reached when every listing was filtered out, even if the source
            // list was not empty.
            if (list.isEmpty()) {
                showEmpty("Sem programação disponível")
                return
            }

            status.text = ""
            recycler.visibility = View.VISIBLE
            empty.visibility = View.GONE

            // Finds the first listing whose half-open range start <= now < stop holds; with
            // now=1000, a listing from 900 to 1100 matches but one ending exactly at 1000 does
            // not.
            var currentIndex = -1
            list.forEachIndexed { idx, li ->
                val st = li.startTimestamp as Long
                val en = li.stopTimestamp as Long

                if (currentIndex < 0) {

                    if (now < en && st <= now) currentIndex = idx
                }
            }

            // This is the first listing starting after now, used when nothing is airing, such as
            // in a gap between programmes.
            var nextIndex = -1
            list.forEachIndexed { idx, li ->
                val st = li.startTimestamp as Long
                if (nextIndex < 0 && st > now) nextIndex = idx
            }

            // Example: with now=950 and listings 800–900 and 1000–1100 there is no current row and
            // the next index is 1, so the list opens on the second row; if all listings have ended
            // it falls back to row 0.
            val scrollTarget = when {
                currentIndex >= 0 -> currentIndex

                nextIndex >= 0 -> nextIndex
                else -> 0
            }

            // Each call builds a new adapter, so a cached bind followed by the fetched one fully
            // replaces the rows.
            recycler.adapter = EpgGuideAdapter(
                programs = list,
                currentTimestamp = now
            ) { listing ->
                dialog.dismiss()
                onSchedule(listing)
            }

            // Offset 0 puts the target row at the top of the viewport.
            layoutManager.scrollToPositionWithOffset(scrollTarget, 0)

            // The view holder for the target row may not exist until after layout, so focus is
            // retried asynchronously.
            requestInitialFocus(recycler, scrollTarget)
        }

        btnClose.setOnClickListener { dialog.dismiss() }
        // Only the key-down of D-pad center or Enter is consumed; key-up and every other key
        // return false, so focus navigation proceeds normally.
        btnClose.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    dialog.dismiss()
                    true
                }
                else -> false
            }
        }

        // The placeholder and the error image are both the default icon, so a failed logo looks
        // the same as a blank URL.
        val logoUrl = channel.logo.trim()
        if (logoUrl.isNotBlank()) {
            try {
                Glide.with(context)
                    .load(logoUrl)
                    .placeholder(R.drawable.ic_channel_default)
                    .error(R.drawable.ic_channel_default)
                    .into(logo)
            } catch (_: Exception) {
                logo.setImageResource(R.drawable.ic_channel_default)
            }
        } else {
            logo.setImageResource(R.drawable.ic_channel_default)
        }

        val streamId = EpgManager.resolveStreamId(channel)
        // A cached guide is bound before the dialog appears, so rows can show at once while the
        // fetch below refreshes them.
        EpgManager.getCachedGuide(streamId)?.let { bindGuide(it) }

        // Immersive mode is applied once shown, when the window decor exists. Focusing the close
        // button gives the D-pad a starting point, though a later row focus from
        // requestInitialFocus can take it over.
        dialog.setOnShowListener {
            applyImmersive(dialog)
            btnClose.requestFocus()
        }
        dialog.show()

        // The callback does nothing once the dialog is no longer showing; a null or empty guide
        // replaces any cached rows with the empty message.
        EpgManager.fetchGuideAsync(channel, dns, user, pass) { guide ->
            if (!dialog.isShowing) return@fetchGuideAsync
            val listings = guide ?: emptyList()
            if (listings.isEmpty()) showEmpty("Sem programação disponível")
            else bindGuide(listings)
        }
    }

    /**
     * Gives the target row's title focus, retrying at most 8 times before falling back to the list
     * itself.
     */
    private fun requestInitialFocus(list: RecyclerView, targetPosition: Int) {
        val main = Handler(Looper.getMainLooper())
        var attempts = 0

        // Checks run at 60 ms and then every 40 ms, re-scrolling each time; after the ninth check,
        // at about 380 ms, the RecyclerView is focused instead.
        fun tryFocus() {
            val child = list.findViewHolderForAdapterPosition(targetPosition)
            val programVh = child as? EpgGuideAdapter.ProgramViewHolder
            if (programVh != null) {
                programVh.titleView.requestFocus()
                return
            }

            if (attempts >= 8) {
                list.requestFocus()
                return
            }
            attempts++
            list.scrollToPosition(targetPosition)
            main.postDelayed({ tryFocus() }, 40)
        }

        // The first scroll and check are posted rather than run inline, giving the newly set
        // adapter a chance to lay out its rows.
        list.post {
            list.scrollToPosition(targetPosition)
            main.postDelayed({ tryFocus() }, 60)
        }
    }

    /**
     * Hides the status and navigation bars; any exception is swallowed, so a failure leaves the
     * bars visible but the dialog usable.
     */
    private fun applyImmersive(dialog: Dialog) {
        val w = dialog.window ?: return
        try {
            // API 30 and above use WindowInsetsController, where an edge swipe shows the bars only
            // temporarily; older versions set the deprecated sticky immersive flags on the decor
            // view.
            if (Build.VERSION.SDK_INT >= 30) {
                w.setDecorFitsSystemWindows(false)
                w.insetsController?.let { c ->
                    c.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                w.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        } catch (_: Exception) { }
    }
}
