/*
 * Backs a ListView of live channels, binding each row with a logo, a cleaned and uppercased name,
 * and an optional now-playing EPG line with a progress bar. getView binds rows, remembers the
 * hosting ListView and starts a main-thread loop that rebinds visible rows from EpgManager's cache
 * every 3 seconds. Selection and the playing URL are kept as positions. setSelectedPosition and
 * setCurrentPlayingUrl first restyle only the affected visible rows through refreshRows, and fall
 * back to a coalesced notifyDataSetChanged. Asynchronous EPG results pass through
 * applyEpgRowUpdate and bindEpg, which compare ViewHolder.boundStreamId so that a row recycled for
 * another stream skips stale results.
 */
package com.pribenia.flix

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.text.Normalizer
import java.util.Locale

import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToInt

/**
 * Both callbacks are optional and receive the bound item with its adapter position: onChannelClick
 * on tap, onChannelOpenFullscreen on long press. getCount, getItem and getItemId read the items
 * property rather than the list handed to ArrayAdapter.
 */
class LiveChannelAdapter(
    ctx: Context,
    private var items: List<LiveItem>,
    private val onChannelClick: ((LiveItem, Int) -> Unit)? = null,
    private val onChannelOpenFullscreen: ((LiveItem, Int) -> Unit)? = null
) : ArrayAdapter<LiveItem>(ctx, 0, items) {

    /**
     * Cached in the row view's tag. boundStreamId is the stream id last bound to the row, or -1
     * before any bind; EPG updates are applied only while it still matches.
     */
    private data class ViewHolder(
        val img: ImageView,
        val txt: TextView,
        val txtEpgNow: TextView?,
        val epgProgress: ProgressBar?,
        val root: View,
        var boundStreamId: Int = -1
    )

    /**
     * All deferred work is posted here, so refreshes and EPG updates run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set from getView's parent; stays null until the first getView, and until then refreshRows
     * returns false and the EPG loop stops.
     */
    private var attachedListView: ListView? = null
    var onRequestEpgFocus: (() -> Unit)? = null
    /**
     * Stops progressRefreshRunnable from being posted twice; it is cleared when the loop ends on
     * detach, so a later getView restarts it.
     */
    private var progressLoopStarted = false
    /**
     * True while a full refresh is posted but has not yet run.
     */
    private var pendingUiRefresh = false
    /**
     * Kept trimmed; an empty value means nothing is playing, and findPositionByUrl then gives -1.
     */
    private var currentPlayingUrl: String = ""
    /**
     * For this and currentPlayingPosition, -1 means none.
     */
    private var selectedPosition: Int = -1
    private var currentPlayingPosition: Int = -1

    /**
     * Logo target size in pixels, passed to Glide's override. For example, density 2.0 gives 46 ×
     * 2 = 92 px; the value is never below 1.
     */
    private val logoSizePx: Int =
        (context.resources.displayMetrics.density * 46f).roundToInt().coerceAtLeast(1)

    // Replaces the list; only notifies the list when some row's displayed data actually changed.
    fun setItems(novos: List<LiveItem>) {
        // Same list instance: nothing to do.
        if (items === novos) return
        // With equal sizes, compares the rows index by index on the displayed fields only. A list
        // whose only differences lie in other LiveItem fields is adopted without notifying the
        // list.
        if (items.size == novos.size) {
            var canKeepCurrentAdapter = true
            for (index in items.indices) {
                val current = items[index]
                val next = novos[index]
                if (
                    current.url != next.url ||
                    current.nome != next.nome ||
                    current.logo != next.logo ||
                    current.categoria != next.categoria ||
                    current.streamId != next.streamId ||
                    current.epgChannelId != next.epgChannelId
                ) {
                    canKeepCurrentAdapter = false
                    break
                }
            }
            if (canKeepCurrentAdapter) {
                items = novos
                currentPlayingPosition = findPositionByUrl(currentPlayingUrl)
                return
            }
        }
        items = novos
        currentPlayingPosition = findPositionByUrl(currentPlayingUrl)
        // Any size change or differing row falls through to a full rebind.
        notifyDataSetChanged()
    }

    fun setCurrentPlayingUrl(url: String) {
        // Trimmed so it compares equal to findPositionByUrl's trimmed item URLs.
        val normalizedUrl = url.trim()
        if (currentPlayingUrl == normalizedUrl) return

        val previousPlayingPosition = currentPlayingPosition
        currentPlayingUrl = normalizedUrl
        currentPlayingPosition = findPositionByUrl(normalizedUrl)

        // Passes the old playing, new playing and selected positions so both the previous and the
        // new row lose or gain the playing style. A value of -1 is dropped by the visible-range
        // filter. If none of the rows is on screen, a full refresh is scheduled.
        if (!refreshRows(previousPlayingPosition, currentPlayingPosition, selectedPosition)) {
            scheduleUiRefresh()
        }
    }

    fun setSelectedPosition(position: Int) {
        val previousPosition = selectedPosition
        if (previousPosition == position) return
        selectedPosition = position
        if (!refreshRows(previousPosition, position, currentPlayingPosition)) {
            scheduleUiRefresh()
        }
    }

    // Coalesces full refreshes and defers them while the list is laying out.
    private fun scheduleUiRefresh() {
        // Several calls before the post runs produce a single notifyDataSetChanged.
        if (pendingUiRefresh) return
        pendingUiRefresh = true
        mainHandler.post {
            pendingUiRefresh = false
            // During a ListView layout pass the notify is deferred a further 48 ms. Exceptions
            // from it are swallowed.
            if (isListInLayout()) {
                mainHandler.postDelayed({
                    try { this@LiveChannelAdapter.notifyDataSetChanged() } catch (_: Exception) {}
                }, 48)
            } else {
                try { this@LiveChannelAdapter.notifyDataSetChanged() } catch (_: Exception) {}
            }
        }
    }

    // Periodically refreshes the EPG rows on screen; stops once the list is detached.
    private val progressRefreshRunnable = object : Runnable {
        override fun run() {
            val lv = attachedListView
            // Ends the loop and clears the flag so that ensureProgressLoop can start it again on a
            // later getView.
            if (lv == null || !lv.isAttachedToWindow) {
                progressLoopStarted = false
                return
            }

            if (isListInLayout()) {
                // Retries soon, after 120 ms, instead of touching rows mid-layout.
                mainHandler.postDelayed(this, 120L)
                return
            }

            refreshVisibleEpgRows()
            mainHandler.postDelayed(this, 3000L)
        }
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): LiveItem = items[position]
    /**
     * Uses the resolved stream id when it is positive; otherwise uses the hash of url and name
     * joined by "|". Two rows with the same url and name therefore share an id.
     */
    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        val streamId = EpgManager.resolveStreamId(item)
        return if (streamId > 0) streamId.toLong() else (item.url + "|" + item.nome).hashCode().toLong()
    }
    override fun hasStableIds(): Boolean = true

override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    // Only a ListView parent is recorded; a later getView from another ListView replaces it.
    val lv = parent as? ListView
    if (lv != null) {
        attachedListView = lv
    }

    // Called on every bind; after the first call the flag makes it a no-op.
    ensureProgressLoop()

    val view: View
    val holder: ViewHolder
    if (convertView == null) {
        view = LayoutInflater.from(context).inflate(R.layout.item_live_channel, parent, false)
        holder = ViewHolder(
            img = view.findViewById(R.id.imgLogo),
            txt = view.findViewById(R.id.txtName),
            txtEpgNow = view.findViewById(R.id.txtEpgNow),
            epgProgress = view.findViewById(R.id.progressEpgNow),
            root = view.findViewById(R.id.borderContainer)
        )
        view.tag = holder
    } else {
        view = convertView
        // A recycled view without a ViewHolder tag gets one built and stored, so later binds reuse
        // it.
        holder = (convertView.tag as? ViewHolder) ?: ViewHolder(
            img = convertView.findViewById(R.id.imgLogo),
            txt = convertView.findViewById(R.id.txtName),
            txtEpgNow = convertView.findViewById(R.id.txtEpgNow),
            epgProgress = convertView.findViewById(R.id.progressEpgNow),
            root = convertView.findViewById(R.id.borderContainer)
        ).also { convertView.tag = it }
    }

    val item = getItem(position)

    val img = holder.img
    val txt = holder.txt
    val root = holder.root

    // Focus is blocked on the row and its children. Taps reach the listeners set on root below.
    view.isFocusable = false
    view.isFocusableInTouchMode = false
    (view as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

    root.isFocusable = false
    root.isFocusableInTouchMode = false
    root.isClickable = true

    val comQualidade = item.nome.trim()
    val semQualidade = limparQualidadeCanal(comQualidade)
    // When the "show_channel_quality" preference is true, which is its default, the stripped name
    // is shown. For example, "Globo FHD" shows as "GLOBO", and as "GLOBO FHD" when the preference
    // is false.
    val nomeExibicao = if (shouldShowChannelQuality()) semQualidade else comQualidade
    txt.text = nomeExibicao.uppercase(Locale.getDefault())

    txt.isSingleLine = true
    txt.maxLines = 1
    txt.textSize = 18f
    txt.ellipsize = TextUtils.TruncateAt.END
    txt.marqueeRepeatLimit = -1
    txt.isSelected = false
    txt.setHorizontallyScrolling(true)

    // Set before any EPG binding so that a late callback for the stream previously shown in this
    // recycled row is rejected. resetEpgVisual then clears that row's old EPG text.
    holder.boundStreamId = EpgManager.resolveStreamId(item)
    resetEpgVisual(holder)

    val logoUrl = RemoteImageFailureGuard.sanitize(item.logo.trim())
    // img.tag holds the logo URL last requested for this view, so rebinding the same URL skips a
    // reload.
    val currentTag = img.tag as? String
    if (logoUrl.isNotBlank() && currentTag != logoUrl) {
        img.tag = logoUrl
        Glide.with(context)
            .load(logoUrl)
            .thumbnail(0.25f)
            .override(logoSizePx, logoSizePx)

            .listener(RemoteImageFailureGuard.drawableListener(logoUrl))

            .apply(glideOptions)
            .into(img)
    } else if (logoUrl.isBlank()) {
        // A blank logo cancels any pending Glide load, shows the placeholder and clears the tag,
        // so the next non-blank URL always loads.
        try {
            Glide.with(context).clear(img)
        } catch (_: Exception) {}
        img.setImageResource(R.drawable.tmdb_placeholder)
        img.tag = null
    }

    bindRowState(root = root, titleView = txt, position = position, item = item)

    // Listeners are replaced on each bind, so a recycled row reports its current item and
    // position.
    root.setOnClickListener {
        onChannelClick?.invoke(item, position)
    }

    root.setOnLongClickListener {
        onChannelOpenFullscreen?.invoke(item, position)
        // Returning true consumes the long press.
        true
    }

    bindEpgNow(holder, item)
    return view
}

    /**
     * The placeholder drawable covers loading, failure and a null model. RoundedCorners takes its
     * radius in pixels.
     */
    private val glideOptions = RequestOptions()
        .placeholder(R.drawable.tmdb_placeholder)
        .error(R.drawable.tmdb_placeholder)
        .fallback(R.drawable.tmdb_placeholder)
        .dontAnimate()
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        .transform(RoundedCorners(18))

    /**
     * Each of the four selected/playing backgrounds is built on first use and then shared by every
     * row in that state.
     */
    private val defaultChannelBackground by lazy(LazyThreadSafetyMode.NONE) {
        buildChannelBackground(isSelectedRow = false, isPlaying = false)
    }

    private val selectedChannelBackground by lazy(LazyThreadSafetyMode.NONE) {
        buildChannelBackground(isSelectedRow = true, isPlaying = false)
    }

    private val playingChannelBackground by lazy(LazyThreadSafetyMode.NONE) {
        buildChannelBackground(isSelectedRow = false, isPlaying = true)
    }

    private val playingSelectedChannelBackground by lazy(LazyThreadSafetyMode.NONE) {
        buildChannelBackground(isSelectedRow = true, isPlaying = true)
    }

    private fun buildChannelBackground(
        isSelectedRow: Boolean,
        isPlaying: Boolean
    ): GradientDrawable {
        // Selected and playing rows both use the focused look, with a 2 dp stroke against 1 dp.
        return AppAccentManager.createThemedPillDrawable(
            context = context,
            hasFocus = isSelectedRow || isPlaying,
            radiusDp = 14,
            normalStrokeWidthDp = 1,
            focusedStrokeWidthDp = 2,
            fillAlphaPercent = AppAccentManager.getPalette(context).buttonOpacityPercent,
            fillColorOverride = AppAccentManager.getButtonColor(context)
        )
    }

    private fun bindRowState(
        root: View,
        titleView: TextView,
        position: Int,
        item: LiveItem
    ) {
        val lv = attachedListView

        // A row counts as selected if it matches the tracked selectedPosition or the ListView's
        // own selected item.
        val isSelected = position == selectedPosition ||
            (lv != null && position == lv.selectedItemPosition)

        // The URL match also marks duplicates. If the playing URL sits at positions 3 and 7,
        // findPositionByUrl gives 3, but row 7 is highlighted as well.
        val isCurrentPlaying = position == currentPlayingPosition ||
            item.url.trim() == currentPlayingUrl

        root.isSelected = isSelected
        root.isActivated = isSelected
        // Alpha and scale are reset to 1 so that a recycled view shows at full size and opacity
        // whatever its earlier state.
        root.alpha = 1f
        root.scaleX = 1f
        root.scaleY = 1f
        root.background = when {
            isSelected && isCurrentPlaying -> playingSelectedChannelBackground
            isSelected -> selectedChannelBackground
            isCurrentPlaying -> playingChannelBackground
            else -> defaultChannelBackground
        }

        titleView.isSelected = false
        titleView.ellipsize = TextUtils.TruncateAt.END
    }

    private fun findPositionByUrl(url: String): Int {
        // Returns the first row whose trimmed URL equals url, -1 for a blank url, or -1 when no
        // row matches.
        if (url.isBlank()) return -1
        return items.indexOfFirst { it.url.trim() == url }
    }

    // Rebinds only the visible rows at the given positions; returns false if none could be updated in place.
    private fun refreshRows(vararg positions: Int): Boolean {
        // A false result tells the caller to schedule a full refresh.
        val lv = attachedListView ?: return false
        if (isListInLayout()) return false

        val first = lv.firstVisiblePosition
        val last = lv.lastVisiblePosition
        if (first == ListView.INVALID_POSITION || last < first) return false

        var refreshedAny = false
        // Keeps only on-screen positions, and toSet binds each position once even when the
        // selected and playing rows coincide.
        positions.asSequence()
            .filter { pos -> pos in first..last }
            .toSet()
            .forEach { pos ->
                val childView = lv.getChildAt(pos - first) ?: return@forEach
                val holder = childView.tag as? ViewHolder ?: return@forEach
                val item = items.getOrNull(pos) ?: return@forEach

                bindRowState(
                    root = holder.root,
                    titleView = holder.txt,
                    position = pos,
                    item = item
                )
                refreshedAny = true
            }

        return refreshedAny
    }

    private fun ensureProgressLoop() {
        if (progressLoopStarted) return
        progressLoopStarted = true
        mainHandler.post(progressRefreshRunnable)
    }

    /**
     * Only re-reads the cache; it never starts a fetch. A row is updated only while its holder is
     * still bound to that stream id.
     */
    private fun refreshVisibleEpgRows() {
        val lv = attachedListView ?: return
        val first = lv.firstVisiblePosition
        val last = lv.lastVisiblePosition
        if (first == ListView.INVALID_POSITION || last < first) return

        for (pos in first..last) {
            val childView = lv.getChildAt(pos - first) ?: continue
            val holder = childView.tag as? ViewHolder ?: continue
            val item = items.getOrNull(pos) ?: continue
            val streamId = EpgManager.resolveStreamId(item)

            if (holder.boundStreamId != streamId || streamId <= 0) continue

            EpgManager.getCachedEpg(streamId)?.let { epg ->
                bindEpg(holder, epg, streamId)
            }
        }
    }

    private fun shouldShowChannelQuality(): Boolean {
        // Read on every bind, so a change to the preference takes effect on the next getView.
        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        return prefs.getBoolean("show_channel_quality", true)
    }

    /**
     * Tries the cache first, then checks credentials, then fetches asynchronously. Rows without a
     * positive stream id or complete credentials show no EPG.
     */
    private fun bindEpgNow(holder: ViewHolder, item: LiveItem) {
        val epgView = holder.txtEpgNow ?: return
        val progressView = holder.epgProgress
        val streamId = EpgManager.resolveStreamId(item)

        if (streamId <= 0) {
            resetEpgVisual(holder)
            return
        }

        val cached = EpgManager.getCachedEpg(streamId)
        if (cached != null) {
            bindEpg(holder, cached, streamId)
            return
        }

        val creds = AuthSessionManager.getSavedCredentials(context)
        if (!creds.isComplete()) {
            resetEpgVisual(holder)
            return
        }

        // The EPG views stay hidden until the fetch returns.
        epgView.visibility = View.GONE
        if (progressView != null) progressView.visibility = View.GONE

        // The callback goes through applyEpgRowUpdate, which moves it onto the main thread. A null
        // result hides the EPG.
        EpgManager.fetchEpgAsync(item, creds.dns, creds.username, creds.password) { result ->
            applyEpgRowUpdate(holder, streamId) {
                if (result == null) {
                    resetEpgVisual(holder)
                } else {
                    bindEpg(holder, result, streamId)
                }
            }
        }
    }

    // Runs the update on the main thread only if the holder is still bound to the same stream.
    private fun applyEpgRowUpdate(
        holder: ViewHolder,
        streamId: Int,
        action: () -> Unit
    ) {
        mainHandler.post {
            // Drops the update if the holder was rebound to another stream before the post ran.
            if (holder.boundStreamId != streamId) return@post

            if (isListInLayout()) {
                mainHandler.postDelayed({
                    // Checked again because the row may be rebound during the 32 ms delay.
                    if (holder.boundStreamId != streamId) return@postDelayed
                    action()
                }, 32)
            } else {
                action()
            }
        }
    }

    /**
     * An exception while reading isInLayout is treated as not in layout.
     */
    private fun isListInLayout(): Boolean {
        val lv = attachedListView ?: return false
        return try {
            lv.isInLayout
        } catch (_: Exception) {
            false
        }
    }

    private fun bindEpg(holder: ViewHolder, entry: EpgManager.EpgEntry, streamId: Int) {
        if (holder.boundStreamId != streamId) return

        val programa = entry.currentProgram?.trim().orEmpty()
        // A missing or blank current program hides the EPG.
        if (programa.isBlank()) {
            resetEpgVisual(holder)
            return
        }

        val epgView = holder.txtEpgNow
        epgView?.let { txtEpgNow ->
            txtEpgNow.textSize = 13f
            txtEpgNow.maxLines = 1
            txtEpgNow.ellipsize = TextUtils.TruncateAt.END
            txtEpgNow.setTextColor(Color.parseColor("#D0FFFFFF"))

            // For example, program "News" with start "20:00" and end "21:00" gives "News  •  20:00
            // - 21:00". With only a start it gives "News  •  20:00", and with neither time it
            // gives just "News".
            val text = buildString {
                append(programa)
                val horario = buildString {
                    append(entry.currentStart)
                    if (entry.currentStart.isNotBlank() && entry.currentEnd.isNotBlank()) append(" - ")
                    append(entry.currentEnd)
                }.trim()

                if (horario.isNotBlank()) {
                    append("  •  ")
                    append(horario)
                }
            }

            txtEpgNow.text = text
            txtEpgNow.visibility = View.VISIBLE
        }

        holder.epgProgress?.let { progress ->
            if (progress.progressDrawable == null) {
                progress.progressDrawable =
                    accentProgressDrawable.constantState?.newDrawable()?.mutate()
                        ?: accentProgressDrawable
            }
            // A scale of 1000 gives 0.1% steps. For example, a fraction of 0.4237 becomes 424, and
            // values outside 0..1 are clamped to 0..1000.
            progress.max = 1000
            progress.progress = (EpgManager.getProgramProgress(entry) * 1000f)
                .roundToInt()
                .coerceIn(0, 1000)
            progress.visibility = View.VISIBLE
        }
    }

    private val accentProgressDrawable by lazy(LazyThreadSafetyMode.NONE) {
        AppAccentManager.createAccentProgressDrawable(context)
    }

    private fun resetEpgVisual(holder: ViewHolder) {
        holder.txtEpgNow?.let { txtEpgNow ->
            txtEpgNow.text = ""
            txtEpgNow.visibility = View.GONE
        }

        holder.epgProgress?.let { progress ->
            if (progress.progressDrawable == null) {
                progress.progressDrawable =
                    accentProgressDrawable.constantState?.newDrawable()?.mutate()
                        ?: accentProgressDrawable
            }
            progress.max = 1000
            progress.progress = 0
            progress.visibility = View.GONE
        }
    }

    // Strips accents, bracketed parts and quality/codec/audio/language tags from a channel name.
    private fun limparQualidadeCanal(nome: String?): String {
        // Null or blank input gives "".
        if (nome.isNullOrBlank()) return ""

        // NFD splits accented letters into a base letter plus a combining mark, and the next step
        // removes the marks, so "Ação" becomes "Acao".
        var texto = Normalizer.normalize(nome, Normalizer.Form.NFD)

        texto = texto.replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")

        // Square-bracketed and parenthesised parts become spaces. For example, "ESPN [BR] (Alt)"
        // becomes "ESPN".
        texto = texto.replace("\\[[^\\]]+\\]".toRegex(), " ")
        texto = texto.replace("\\(([^)]+)\\)".toRegex(), " ")

        // The \b boundaries match whole words only, so "HD" is removed but "HDTV" is kept.
        texto = texto.replace(
            "(?i)\\b(fhd|full\\s*hd|fullhd|uhd|4k|8k|2k|hd|sd)\\b".toRegex(),
            " "
        )

        texto = texto.replace(
            "(?i)\\b(1080p|1080|720p|720|480p|480|240p|240)\\b".toRegex(),
            " "
        )

        texto = texto.replace(
            "(?i)\\b(h\\.\\s?265|h265|hevc|x265|av1|h\\.\\s?264|h264|x264)\\b".toRegex(),
            " "
        )

        texto = texto.replace(
            "(?i)\\b(aac|ac3|eac3|ddp|dd|dolby|dts|atmos)\\b".toRegex(),
            " "
        )

        texto = texto.replace(
            "(?i)\\b(legendado|dublado|dual\\s*audio|dual|audio\\s*pt|audio\\s*br|pt\\-br|ptbr|br)\\b".toRegex(),
            " "
        )

        texto = texto.replace(
            "(?i)\\b(online|ao\\s*vivo|live)\\b".toRegex(),
            " "
        )

        texto = texto.replace("(?i)\\b(tv aberta|aberta|nacional)\\b".toRegex(), " ")

        // Runs of two or more of | . _ - become a space, so "Canal || X" becomes "Canal X". A
        // single hyphen or dot stays.
        texto = texto.replace("[|._\\-]{2,}".toRegex(), " ")

        // Collapses the spaces left by the earlier replacements and trims the ends.
        texto = texto.replace("\\s+".toRegex(), " ").trim()

        return texto
    }
}
