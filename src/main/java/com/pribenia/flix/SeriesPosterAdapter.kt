/*
 * Backs a poster grid of SeriesItem entries: each cell gets a title, a rating pill, an optional
 * continue-watching bar and a Glide-loaded poster, with recycled views tracked through the VH tag.
 * Poster URLs and ratings live in concurrent maps keyed by trimmed name. setItems and addItems
 * seed these maps, a background lookup through IPTVRepo fills in missing URLs, and results reach
 * the visible ImageView through the main-thread Handler. Two single-thread executors keep those
 * lookups apart from download-only preloading of a small window near the scroll position. Each
 * list change bumps dataVersion so late lookups for an older list are dropped, and
 * notifyDataSetChanged calls are merged into one delayed post.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * ctx must be an Activity because notifies and poster refreshes are skipped once it is finishing
 * or destroyed; zoomOnFocus only decides whether the focused cell is scaled to 1.03.
 */
class SeriesPosterAdapter(
    private val ctx: Activity,
    private val zoomOnFocus: Boolean = true
) : BaseAdapter() {

    /**
     * Positions in the grid are indexes into this list; getItem throws outside its range while
     * getItemId falls back to the position.
     */
    private val items = mutableListOf<SeriesItem>()

    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    private val repo = IPTVRepo(ctx)
    /**
     * Only read for continue-watching durations, stored under "series_dur_" plus the item's
     * continueUrl.
     */
    private val playerPrefs = ctx.getSharedPreferences("series_cache", Context.MODE_PRIVATE)

    /**
     * Trimmed name to poster URL. In getView a value here overrides item.logo, and setItems drops
     * names that are absent from the new list.
     */
    private val cacheMem = ConcurrentHashMap<String, String>()
    /**
     * Trimmed name to a rating in 1..10 with one decimal, either the item's own rating or a
     * generated fallback.
     */
    private val ratingMem = ConcurrentHashMap<String, Float>()
    /**
     * Names with a pending poster lookup; putIfAbsent admits one lookup per name and the task
     * removes its entry when done.
     */
    private val fetchingDb = ConcurrentHashMap<String, Boolean>()
    /**
     * Keyed by URL rather than name, so two items sharing a poster are downloaded once.
     */
    private val preloading = ConcurrentHashMap<String, Boolean>()
    /**
     * Weak references let recycled or detached views be collected; the entry only records the last
     * ImageView bound to a name, which may since show another name.
     */
    private val visibleImages = ConcurrentHashMap<String, WeakReference<ImageView>>()
    /**
     * Matcher results keyed by seriesId, else continueUrl, else name plus "|" plus category;
     * cleared whenever the matcher or the list changes.
     */
    private val adultCoverResultCache = ConcurrentHashMap<String, Boolean>()
    private var adultCoverBlocked: Boolean = false
    private var adultCoverMatcher: ((SeriesItem) -> Boolean)? = null

    private var continueWatchingMode = false
    /**
     * Volatile because lookup tasks compare it on the io thread against the value captured when
     * they were queued.
     */
    @Volatile
    private var dataVersion: Int = 0
    /**
     * True while a notify is already queued, so repeated calls within one delay add no further
     * posts.
     */
    private var notifyPosted: Boolean = false

    private val ui = Handler(Looper.getMainLooper())

    // IO principal
    private val ioExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "series-poster-io").apply { priority = Thread.NORM_PRIORITY }
    }

    // Preload separado
    private val preloadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "series-poster-preload").apply { priority = Thread.MIN_PRIORITY }
    }

    private val posterWidth = 288
    private val posterHeight = 432
    /**
     * Decodes at 260x390 dp in RGB_565, which uses two bytes per pixel instead of four; RESOURCE
     * keeps the resized, cropped result in the disk cache.
     */
    private val imgOptions: RequestOptions = RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565)
        .override(dp(260), dp(390))
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .skipMemoryCache(false)
        .dontAnimate()
        .transform(CenterCrop())

    /**
     * Same 2:3 shape as imgOptions at roughly two thirds of the size, used while fastImageMode is
     * on.
     */
    private val fastImgOptions: RequestOptions = RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565)
        .override(dp(176), dp(264))
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .skipMemoryCache(false)
        .dontAnimate()
        .transform(CenterCrop())

    private var fastImageMode = false


    /**
     * -1 means no preload window yet, so the next preloadAround always runs.
     */
    private var lastPreloadStart = -1
    private var lastVisibleStart = -1
    private var lastVisibleEnd = -1
    /**
     * -1 means no cell is drawn as focused.
     */
    private var focusedPosition = -1
    /**
     * 0 in these three fields means the size is computed from the grid in
     * applyCompactEightGridSizing.
     */
    private var fixedCellWidth = 0
    private var fixedCellHeight = 0
    private var fixedPosterHeight = 0

    /**
     * Only records the index and starts detail prefetching; nothing is redrawn here, so callers
     * use bindFocusState or a refresh to show the change. The third argument is false while fast
     * image mode is on.
     */
    fun setFocusedPosition(position: Int) {
        focusedPosition = position
        val seriesId = items.getOrNull(position)?.seriesId.orEmpty()
        if (seriesId.isNotBlank()) {
            XtreamDetailPrefetcher.series(ctx, seriesId, !fastImageMode)
        }
    }


    /**
     * Clearing the cache forces the new matcher to be asked again for every cell at the next bind.
     */
    fun setAdultCoverBlock(enabled: Boolean, matcher: ((SeriesItem) -> Boolean)? = null) {
        adultCoverBlocked = enabled
        adultCoverMatcher = matcher
        adultCoverResultCache.clear()
        safeNotifyChanged()
    }

    /**
     * Resetting lastPreloadStart keeps the next preloadAround from being skipped by its distance
     * check. Cells whose URL is unchanged and already drawn keep their old decode size because
     * bindPosterImage returns early for them.
     */
    fun setFastImageMode(enabled: Boolean) {
        if (fastImageMode == enabled) return
        fastImageMode = enabled
        lastPreloadStart = -1
        safeNotifyChanged()
    }

    private fun currentImageOptions(): RequestOptions {
        return if (fastImageMode) fastImgOptions else imgOptions
    }

    /**
     * Restyles one visible cell without a full notify; a null view or one without a VH tag is
     * ignored.
     */
    fun bindFocusState(view: View?, position: Int) {
        val holder = view?.tag as? VH ?: return
        val focused = focusedPosition == position
        applyPosterFocus(holder.root, holder.posterFrame, focused)
        holder.root.isSelected = focused
        holder.posterFrame.isSelected = focused
        holder.title.isSelected = focused
        runCatching {
            holder.root.elevation = if (focused) dp(10).toFloat() else 0f
            holder.root.translationZ = if (focused) dp(10).toFloat() else 0f
            val scale = if (zoomOnFocus && focused) 1.03f else 1.0f
            holder.root.scaleX = scale
            holder.root.scaleY = scale
        }
    }

    /**
     * Each value has a floor, e.g. at density 2 a cellWidth of 150 becomes dp(92) = 184. Unchanged
     * metrics return without a notify.
     */
    fun setFixedGridMetrics(cellWidth: Int, cellHeight: Int, posterHeight: Int) {
        val safeWidth = cellWidth.coerceAtLeast(dp(92))
        val safeHeight = cellHeight.coerceAtLeast(dp(128))
        val safePoster = posterHeight.coerceAtLeast(dp(110))
        if (fixedCellWidth == safeWidth && fixedCellHeight == safeHeight && fixedPosterHeight == safePoster) return
        fixedCellWidth = safeWidth
        fixedCellHeight = safeHeight
        fixedPosterHeight = safePoster
        safeNotifyChanged()
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): SeriesItem = items[position]
    /**
     * The id is the hash of seriesId, else continueUrl, else nome, so items sharing that key share
     * an id; the position is used only when position is out of range.
     */
    override fun getItemId(position: Int): Long = items.getOrNull(position)?.let {
        it.seriesId.takeIf { s -> !s.isNullOrBlank() } ?: it.continueUrl.takeIf { v -> !v.isNullOrBlank() } ?: it.nome
    }?.hashCode()?.toLong() ?: position.toLong()
    override fun hasStableIds(): Boolean = true
    fun setContinueWatchingMode(enabled: Boolean) {
        if (continueWatchingMode == enabled) return
        continueWatchingMode = enabled
        safeNotifyChanged()
    }

    /**
     * Seeds the name maps from the new list first, then prunes entries for names no longer
     * present, so unchanged names keep cached posters and ratings.
     */
    fun setItems(list: List<SeriesItem>) {
        // Bumped before anything else so lookups already running for the old list drop their
        // results.
        dataVersion++
        adultCoverResultCache.clear()
        val liveNames = HashSet<String>(list.size)
        list.forEach { item ->
            val name = item.nome.trim()
            if (name.isBlank()) return@forEach
            liveNames.add(name)
            val logo = sanitizePosterUrl(item.logo)
            if (!logo.isNullOrBlank()) cacheMem[name] = logo
            val tmdbRating = item.tmdb_rating ?: 0f
            if (tmdbRating > 0f) ratingMem[name] = normalizeRating(tmdbRating)
        }
        items.clear()
        items.addAll(list)
        cacheMem.keys.toList().forEach { key -> if (key !in liveNames) cacheMem.remove(key) }
        ratingMem.keys.toList().forEach { key -> if (key !in liveNames) ratingMem.remove(key) }
        // Lookups still running finish on their own; clearing lets the same names be fetched again
        // for the new list.
        fetchingDb.clear()
        preloading.clear()
        lastPreloadStart = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1
        warmMemoryCacheFromItems(list)
        safeNotifyChanged()
        // Fast mode skips preloading entirely.
        if (!fastImageMode) preloadInitial() else Unit
    }

    /**
     * Unlike setItems, nothing is pruned and lastPreloadStart is kept, so preloading the first new
     * index can be skipped when it lies within 4 of the last window; e.g. 40 items plus 20 new
     * give preloadAround(40), start 39.
     */
    fun addItems(list: List<SeriesItem>) {
        if (list.isEmpty()) return
        dataVersion++
        list.forEach { item ->
            val name = item.nome.trim()
            if (name.isBlank()) return@forEach
            val logo = sanitizePosterUrl(item.logo)
            if (!logo.isNullOrBlank()) cacheMem[name] = logo
            val tmdbRating = item.tmdb_rating ?: 0f
            if (tmdbRating > 0f) ratingMem[name] = normalizeRating(tmdbRating)
        }
        items.addAll(list)
        lastVisibleStart = -1
        lastVisibleEnd = -1
        warmMemoryCacheFromItems(list)
        safeNotifyChanged()
        if (!fastImageMode) preloadAround(items.size - list.size) else Unit
    }

    /**
     * The 16 ms delay is about one frame at 60 Hz; every call in that span collapses into one
     * notifyDataSetChanged, which is skipped if the Activity is finishing or destroyed.
     */
    private fun safeNotifyChanged() {
        if (notifyPosted) return
        notifyPosted = true
        ui.postDelayed({
            notifyPosted = false
            runCatching {
                if (!ctx.isFinishing && !ctx.isDestroyed) {
                    notifyDataSetChanged()
                }
            }
        }, 16L)
    }

    /**
     * Only the first 8 items are checked, and only names with no URL or rating yet are filled; a
     * notify is queued only when something was added.
     */
    private fun warmMemoryCacheFromItems(list: List<SeriesItem>) {
        var changed = false
        list.take(8).forEach { item ->
            val name = item.nome.trim()
            if (name.isBlank()) return@forEach
            val logo = sanitizePosterUrl(item.logo)
            if (!logo.isNullOrBlank() && sanitizePosterUrl(cacheMem[name]).isNullOrBlank()) {
                cacheMem[name] = logo
                changed = true
            }
            val tmdbRating = item.tmdb_rating ?: 0f
            if (tmdbRating > 0f && (ratingMem[name] ?: 0f) <= 0f) {
                ratingMem[name] = normalizeRating(tmdbRating)
                changed = true
            }
        }
        if (changed) safeNotifyChanged()
    }

    /**
     * The steps after binding must keep their order: the progress bar's visibility, set first,
     * feeds the bottom gap used for sizing.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: VH

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_series_poster, parent, false)
            holder = VH(
                root = view.findViewById(R.id.rootPoster),
                cardContainer = view.findViewById(R.id.cardContainer),
                posterFrame = view.findViewById(R.id.framePoster),
                img = view.findViewById(R.id.imgPoster),
                title = view.findViewById(R.id.txtTitle),
                ratingPill = view.findViewById(R.id.ratingPill),
                txtRating = view.findViewById(R.id.txtRating),
                progress = view.findViewById(R.id.progressPosterContinue)
            )
            // The holder rides on the view's tag, so the else branch assumes any convertView came
            // from this adapter.
            view.tag = holder

            holder.title.apply {
                setSingleLine(false)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setMarqueeRepeatLimit(0)
                setHorizontallyScrolling(false)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }

            holder.img.apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
            }

            RoundedViewHelper.apply(holder.cardContainer, 20)
            RoundedViewHelper.apply(holder.posterFrame, 18)
            RoundedViewHelper.apply(holder.img, 18)

            // Cells never take focus themselves; the grid keeps key focus, and the focused look
            // comes only from focusedPosition.
            holder.root.apply {
                isFocusable = false
                isFocusableInTouchMode = false
                isClickable = false
                isLongClickable = false
            }

            holder.posterFrame.apply {
                isFocusable = false
                isClickable = false
            }
        } else {
            view = convertView
            holder = convertView.tag as VH
        }

        val item = getItem(position)
        val nome = item.nome.trim()
        var poster = sanitizePosterUrl(item.logo)

        holder.title.text = nome
        holder.title.isSelected = holder.root.hasFocus()
        bindContinueWatchingProgress(holder, item)

        applyCompactEightGridSizing(view, holder, parent)

        // A rating is always shown; without a real or cached one a generated value is stored and
        // displayed.
        val rating = resolveRating(nome, item.tmdb_rating)
        if (holder.ratingPill != null && holder.txtRating != null) {
            holder.ratingPill.visibility = View.VISIBLE
            holder.txtRating.text = formatRating(rating)
        }

        sanitizePosterUrl(cacheMem[nome]).let { if (!it.isNullOrBlank()) poster = it }

        // Same key order as adultCoverResultCache, so each item reuses one cached matcher result
        // across binds.
        val keyAdult = item.seriesId.orEmpty().trim().ifBlank { item.continueUrl.orEmpty().trim() }.ifBlank { item.nome + "|" + item.category }
        // A null matcher counts as no match, and nothing is looked up or cached while blocking is
        // off.
        val isAdultCover = adultCoverBlocked && adultCoverResultCache.getOrPut(keyAdult) {
            adultCoverMatcher?.invoke(item) == true
        }
        if (isAdultCover) {
            bindAdultBlockedImage(holder.img, nome)
        } else {
            bindPosterImage(holder.img, nome, poster)
        }

        val isFocused = focusedPosition == position
        applyPosterFocus(holder.root, holder.posterFrame, isFocused)
        holder.root.isSelected = isFocused
        holder.posterFrame.isSelected = isFocused
        holder.title.isSelected = isFocused
        runCatching {
            holder.root.pivotX = holder.root.width / 2f
            holder.root.pivotY = holder.root.height / 2f
            holder.root.elevation = if (isFocused) dp(10).toFloat() else 0f
            holder.root.translationZ = if (isFocused) dp(10).toFloat() else 0f
            val scale = if (zoomOnFocus && isFocused) 1.03f else 1.0f
            holder.root.scaleX = scale
            holder.root.scaleY = scale
        }

        return view
    }

    /**
     * A missing bar in the layout skips all of this; outside continue-watching mode the bar is
     * hidden and reset so recycled cells show no stale progress.
     */
    private fun bindContinueWatchingProgress(holder: VH, item: SeriesItem) {
        val bar = holder.progress ?: return
        if (!continueWatchingMode) {
            bar.visibility = View.GONE
            bar.progress = 0
            return
        }
        val url = item.continueUrl.orEmpty().trim()
        val duration = if (url.isBlank()) 0L else runCatching { playerPrefs.getLong("series_dur_" + url, 0L) }.getOrDefault(0L)
        val percent = calculatePercent(item.continuePosition, duration)
        if (percent <= 0) {
            bar.visibility = View.GONE
            bar.progress = 0
        } else {
            bar.visibility = View.VISIBLE
            bar.max = 100
            bar.progress = percent
            AppAccentManager.tintBorderProgress(bar, ctx)
        }
    }

    /**
     * E.g. position 30_000 of 120_000 gives 25; position 500 gives 0 and is raised to 1; a
     * position past the duration caps at 100; durations under 5 000 give 0.
     */
    private fun calculatePercent(position: Long, duration: Long): Int {
        if (position <= 0L || duration <= 0L) return 0
        if (duration < 5_000L) return 0
        return ((position.coerceAtMost(duration) * 100L) / duration).toInt().coerceIn(1, 100)
    }

    /**
     * Draws a 3 dp accent stroke over the poster frame only when focused. It resets the root's
     * scale to 1, so callers set the zoom scale after calling it.
     */
    private fun applyPosterFocus(root: FrameLayout, target: FrameLayout, hasFocus: Boolean) {
        root.foreground = null
        if (hasFocus) {
            target.foreground = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(Color.TRANSPARENT)
                setStroke(dp(3), AppAccentManager.getAccentColor(ctx))
            }
        } else {
            target.foreground = null
        }
        root.scaleX = 1.0f
        root.scaleY = 1.0f
    }

    /**
     * Uses a fixed color when the accent lookup throws or when all three channels exceed 235.
     */
    private fun posterFocusColor(): Int {
        val theme = runCatching { AppAccentManager.getAccentColor(ctx) }.getOrDefault(0xFF2F7BFF.toInt())
        val safe = if (Color.red(theme) > 235 && Color.green(theme) > 235 && Color.blue(theme) > 235) 0xFF2F7BFF.toInt() else theme
        return safe
    }

    /**
     * Example at density 2: with no fixed metrics and a 1920x900 grid, no padding and zero spacing
     * (spacing falls back to dp(3) = 6), width = (1920 - 18) / 4 = 475, height = (900 - 6) / 2 =
     * 447 within 340..540, and poster height = 447 - 0 - 4 = 443.
     */
    private fun applyCompactEightGridSizing(view: View, holder: VH, parent: ViewGroup?) {
        val grid = parent as? GridView
        val horizontalSpacing = dp(0)
        val bottomGap = if (holder.progress?.visibility == View.VISIBLE) dp(6) else 0
        val gridSpacingX = grid?.horizontalSpacing?.takeIf { it > 0 } ?: dp(3)
        val gridSpacingY = grid?.verticalSpacing?.takeIf { it > 0 } ?: dp(3)
        val usableWidth = (grid?.width ?: 0) - (grid?.paddingLeft ?: 0) - (grid?.paddingRight ?: 0)
        val usableHeight = (grid?.height ?: 0) - (grid?.paddingTop ?: 0) - (grid?.paddingBottom ?: 0)
        // Used while the grid is not yet measured, since its width and height are then 0 or below
        // the thresholds below.
        val fallbackWidth = ctx.resources.displayMetrics.widthPixels - dp(176)
        val fallbackHeight = ctx.resources.displayMetrics.heightPixels - dp(162)

        val targetWidth = if (fixedCellWidth > 0) fixedCellWidth else {
            val effectiveWidth = if (usableWidth > dp(360)) usableWidth else fallbackWidth
            ((effectiveWidth - (gridSpacingX * 3)) / 4).coerceAtLeast(dp(112))
        }
        val targetHeight = if (fixedCellHeight > 0) fixedCellHeight else {
            val effectiveHeight = if (usableHeight > dp(260)) usableHeight else fallbackHeight
            ((effectiveHeight - gridSpacingY) / 2).coerceIn(dp(170), dp(270))
        }
        val targetPosterHeight = if (fixedPosterHeight > 0) fixedPosterHeight else {
            (targetHeight - bottomGap - dp(2)).coerceIn(dp(148), dp(270))
        }

        // Layout params are replaced only when the size differs, so rebinding an unchanged cell
        // requests no extra layout.
        val lp = view.layoutParams as? AbsListView.LayoutParams
        if (lp == null || lp.width != targetWidth || lp.height != targetHeight) {
            view.layoutParams = AbsListView.LayoutParams(targetWidth, targetHeight)
        }

        val posterLp = holder.posterFrame.layoutParams
        if (posterLp != null && posterLp.height != targetPosterHeight) {
            posterLp.height = targetPosterHeight
            holder.posterFrame.layoutParams = posterLp
        }

        val titleLp = holder.title.layoutParams
        if (titleLp != null && titleLp.height != dp(36)) {
            titleLp.height = dp(36)
            holder.title.layoutParams = titleLp
        }
    }

    /**
     * Truncates, and never goes below the raw value, e.g. 3 at density 2.625 gives 7 and at
     * density 0.75 gives 3.
     */
    private fun dp(value: Int): Int = (value * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(value)

    /**
     * Clamps to 0..10 and rounds half to even with Math.rint, e.g. 7.25 gives 72.5, then 72, then
     * "7.2"; 10 gives "10.0".
     */
    private fun formatRating(value: Float): String {
        val safe = value.coerceIn(0f, 10f)
        val scaled = Math.rint((safe * 10f).toDouble()).toFloat().toInt()
        val units = scaled / 10
        val decimals = scaled % 10
        return "$units.$decimals"
    }

    /**
     * Runs on the main thread during binding and writes the chosen value back, so later binds of
     * the same name reuse it.
     */
    private fun resolveRating(nome: String, itemRating: Float?): Float {
        val real = normalizeRating(itemRating ?: 0f)
        if (real > 0f) {
            ratingMem[nome] = real
            return real
        }

        val cached = normalizeRating(ratingMem[nome] ?: 0f)
        if (cached > 0f) return cached

        val generated = generateFallbackRating(nome)
        ratingMem[nome] = generated
        return generated
    }

    /**
     * Any positive value is clamped to 1..10 and rounded to one decimal, e.g. 0.4 gives 1.0, 12
     * gives 10.0 and 8.66 gives 8.7; zero or negative gives 0.
     */
    private fun normalizeRating(value: Float): Float {
        if (value <= 0f) return 0f
        val safe = value.coerceIn(1f, 10f)
        return (Math.rint((safe * 10f).toDouble()).toFloat() / 10f)
    }

    /**
     * Deterministic per lowercased name: hash % 56 gives 0..55, so the decimal is 0.0..5.5 and the
     * result is 4.0..9.5, e.g. 23 gives 6.3.
     */
    private fun generateFallbackRating(nome: String): Float {
        val key = nome.lowercase(Locale.getDefault())
        val hash = abs(key.hashCode())
        val decimal = (hash % 56) / 10f
        return normalizeRating((4.0f + decimal).coerceAtMost(9.5f))
    }

    /**
     * A name that already has a URL only gets a fallback rating if it has none; otherwise at most
     * one lookup per name is queued on ioExecutor.
     */
    private fun loadPosterAsync(nome: String) {
        if (nome.isBlank()) return
        if (!sanitizePosterUrl(cacheMem[nome]).isNullOrBlank()) {
            val current = ratingMem[nome] ?: 0f
            if (current <= 0f) ratingMem[nome] = generateFallbackRating(nome)
            return
        }
        if (fetchingDb.putIfAbsent(nome, true) != null) return

        // Captured on the calling thread; a result is kept only if no list change happened in
        // between.
        val version = dataVersion
        ioExecutor.execute {
            try {
                val result = try {
                    // A failing lookup counts as no poster, so the rating fallback below still
                    // runs.
                    sanitizePosterUrl(repo.getSeriesPoster(nome))
                } catch (_: Exception) {
                    ""
                }

                try {
                    // An existing URL is never overwritten, so a value set meanwhile by binding or
                    // seeding wins over this result.
                    if (result.isNotBlank() && version == dataVersion && sanitizePosterUrl(cacheMem[nome]).isNullOrBlank()) {
                        val changed = cacheMem[nome] != result
                        cacheMem[nome] = result
                        if (changed) refreshVisiblePoster(nome, result)
                    }

                    if ((ratingMem[nome] ?: 0f) <= 0f) {
                        ratingMem[nome] = generateFallbackRating(nome)
                    }
                } catch (_: Exception) {
                    if ((ratingMem[nome] ?: 0f) <= 0f) {
                        ratingMem[nome] = generateFallbackRating(nome)
                    }
                }
            } finally {
                // Removed even on failure, so the name can be looked up again at a later bind.
                fetchingDb.remove(nome)
            }
        }
    }

    /**
     * Posted 30 ms later, after the 16 ms notify queued by setItems, on the main thread.
     */
    private fun preloadInitial() {
        ui.postDelayed({ preloadAround(0) }, 30L)
    }

    /**
     * Covers six items starting one before centerPos, e.g. centerPos 10 preloads 9..14; the call
     * is skipped when the new start is less than 4 from the last one, e.g. 9 after 7.
     */
    private fun preloadAround(centerPos: Int) {
        if (fastImageMode) return
        if (items.isEmpty()) return

        val start = (centerPos - 1).coerceAtLeast(0)
        if (lastPreloadStart >= 0 && abs(start - lastPreloadStart) < 4) return
        lastPreloadStart = start

        val end = (start + 6).coerceAtMost(items.size)
        for (i in start until end) {
            preloadItemAt(i)
        }
    }

    /**
     * Negative or inverted ranges only update the stored bounds and start no preload.
     */
    fun preloadVisibleWindow(firstVisible: Int, lastVisible: Int) {
        lastVisibleStart = firstVisible
        lastVisibleEnd = lastVisible
        if (firstVisible >= 0 && lastVisible >= firstVisible) {
            preloadAround(firstVisible)
        }
    }

    /**
     * Here item.logo takes precedence and cacheMem is used only when logo is blank, the reverse of
     * the order in getView.
     */
    private fun preloadItemAt(index: Int) {
        val item = items.getOrNull(index) ?: return
        val nome = item.nome.trim()
        if (nome.isBlank()) return

        val poster = sanitizePosterUrl(item.logo.ifBlank { cacheMem[nome] ?: "" })
        if (poster.isNullOrBlank()) return
        if (preloading.putIfAbsent(poster, true) == true) return

        // future.get blocks the single preload thread, so downloads run one at a time; clearing
        // the target afterwards releases Glide's hold on it.
        preloadExecutor.execute {
            try {
                Glide.with(ctx.applicationContext)
                    .downloadOnly()
                    .load(poster)
                    .submit()
                    .let { future ->
                        try {
                            future.get()
                        } finally {
                            Glide.with(ctx.applicationContext).clear(future)
                        }
                    }
            } catch (_: Exception) {
            } finally {
                preloading.remove(poster)
            }
        }
    }

    /**
     * Bumping dataVersion makes running lookups drop their results even though the maps were just
     * emptied.
     */
    fun clearAll() {
        dataVersion++
        items.clear()
        cacheMem.clear()
        ratingMem.clear()
        visibleImages.clear()
        fetchingDb.clear()
        preloading.clear()
        adultCoverResultCache.clear()

        lastPreloadStart = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1

        safeNotifyChanged()
    }

    /**
     * Interrupts running tasks; anything queued later is rejected by the executor, so the grid
     * should no longer bind cells after this.
     */
    fun shutdown() {
        runCatching { ioExecutor.shutdownNow() }
        runCatching { preloadExecutor.shutdownNow() }
    }

    private fun sanitizePosterUrl(url: String?): String = RemoteImageFailureGuard.sanitize(url)

    /**
     * The "adult_blocked" marker in the URL slot never equals a real URL, so the next
     * bindPosterImage for this view always reloads instead of taking its early return.
     */
    private fun bindAdultBlockedImage(img: ImageView, nome: String) {
        visibleImages[nome] = WeakReference(img)
        img.setTag(R.id.imgPoster, nome)
        img.setTag(R.id.framePoster, "adult_blocked")
        runCatching { Glide.with(ctx).clear(img) }
        PremiumCardLoaderHelper.hide(img)
        img.setImageDrawable(GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(0xFF111111.toInt())
            setStroke(dp(1), 0x33FFFFFF.toInt())
        })
    }

    /**
     * The view carries the bound name under R.id.imgPoster and the bound URL under
     * R.id.framePoster; Glide callbacks compare both so a recycled view is not changed by an older
     * request.
     */
    private fun bindPosterImage(img: ImageView, nome: String, poster: String) {
        visibleImages[nome] = WeakReference(img)
        img.setTag(R.id.imgPoster, nome)
        val lastPoster = img.getTag(R.id.framePoster) as? String ?: ""
        if (lastPoster == poster && img.drawable != null) return
        img.setTag(R.id.framePoster, poster)
        // A blank URL shows the placeholder and queues a lookup, whose result comes back through
        // refreshVisiblePoster.
        if (poster.isBlank()) {
            loadPlaceholder(img)
            loadPosterAsync(nome)
            return
        }
        // Recording the URL here makes it win over item.logo on later binds of this name.
        cacheMem[nome] = poster
        PremiumCardLoaderHelper.show(img)
        runCatching {
            Glide.with(ctx)
                .load(poster)
                .apply(currentImageOptions())
                .listener(RemoteImageFailureGuard.drawableListener(
                    poster,
                    {
                        if (imageBoundName(img) == nome && imageBoundPoster(img) == poster) {
                            img.setTag(R.id.framePoster, "")
                            loadPlaceholder(img)
                        }
                        discardBrokenPoster(nome, poster)
                    },
                    {
                        if (imageBoundName(img) == nome && imageBoundPoster(img) == poster) {
                            PremiumCardLoaderHelper.hide(img)
                        }
                    }
                ))
                .into(img)
        }.onFailure { loadPlaceholder(img) }
    }

    /**
     * Posted because lookups call this from the io thread; the view is rebound only if it is still
     * alive and still tagged with this name.
     */
    private fun refreshVisiblePoster(nome: String, poster: String) {
        if (poster.isBlank()) return
        ui.post {
            if (!isActivityAlive()) return@post
            val img = visibleImages[nome]?.get() ?: return@post
            if (imageBoundName(img) != nome) return@post
            bindPosterImage(img, nome, poster)
        }
    }

    private fun loadPlaceholder(img: ImageView) {
        runCatching { Glide.with(ctx).clear(img) }
        PremiumCardLoaderHelper.fail(img)
    }

    private fun imageBoundName(img: ImageView): String = img.getTag(R.id.imgPoster) as? String ?: ""
    private fun imageBoundPoster(img: ImageView): String = img.getTag(R.id.framePoster) as? String ?: ""
    private fun isActivityAlive(): Boolean = !ctx.isFinishing && !ctx.isDestroyed

    /**
     * Removes the cached URL only when it equals the normalized failed URL, so a newer URL stored
     * meanwhile is kept.
     */
    private fun discardBrokenPoster(nome: String, failedUrl: String?) {
        val normalized = RemoteImageFailureGuard.normalize(failedUrl)
        if (normalized.isBlank()) return
        if (cacheMem[nome] == normalized) cacheMem.remove(nome)
    }


    /**
     * The last three views may be absent from the layout, which is why binding checks them for
     * null.
     */
    private data class VH(
        val root: FrameLayout,
        val cardContainer: LinearLayout,
        val posterFrame: FrameLayout,
        val img: ImageView,
        val title: TextView,
        val ratingPill: LinearLayout?,
        val txtRating: TextView?,
        val progress: ProgressBar?
    )
}
