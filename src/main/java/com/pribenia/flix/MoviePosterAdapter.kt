/*
 * Binds movie poster cells for a grid. Each getView call reuses or inflates a cell, sizes it for a
 * four-column by two-row layout, and writes the title, a rating and optional continue-watching
 * progress. It then loads the poster through Glide, or draws a neutral block when the adult-cover
 * matcher matches the item. Poster URLs and ratings are kept in maps keyed by the trimmed title:
 * setItems and addItems seed them from backend data, and setItems also drops titles that are no
 * longer listed. Posters near the visible window are downloaded ahead on one low-priority thread,
 * and data-change notifications are merged through a short main-thread post.
 */
package com.pribenia.flix

import android.annotation.SuppressLint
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
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.min

/**
 * Adapter de pôsteres de FILMES.
 *
 * - As imagens são carregadas por Glide.
 * - O cache local guarda apenas URLs e notas em memória, não Bitmaps.
 */
class MoviePosterAdapter(
    private val ctx: Activity,
    private val items: MutableList<MovieItem>,
    private val zoomOnFocus: Boolean = true,
    private val lowSpecImageMode: Boolean = false
) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    private val repo = IPTVRepo(ctx)
    private val ui = Handler(Looper.getMainLooper())
    /**
     * getView reads saved durations from these preferences under the key "movie_dur_" plus the
     * item url.
     */
    private val playerPrefs = ctx.getSharedPreferences("iptv_player", Context.MODE_PRIVATE)

    /**
     * Poster URL per trimmed title. It is filled from item logos and by bindPosterImage, and
     * discardBrokenPoster removes an entry only when the entry still equals the failed URL.
     */
    private val cacheMem = ConcurrentHashMap<String, String>()
    /**
     * Normalized rating per trimmed title. resolveRating also stores generated fallback ratings
     * here, so a title keeps the same value across binds.
     */
    private val ratingMem = ConcurrentHashMap<String, Float>()
    private val fetchingDb = ConcurrentHashMap<String, Boolean>()
    /**
     * URLs with a preload download in flight. putIfAbsent stops duplicates, and the worker removes
     * the URL in finally.
     */
    private val preloading = ConcurrentHashMap<String, Boolean>()
    /**
     * Last ImageView bound for each title, held weakly so that recycled or detached views are not
     * kept alive by the adapter.
     */
    private val visibleImages = ConcurrentHashMap<String, WeakReference<ImageView>>()
    private var continueWatchingMode: Boolean = false
    private var adultCoverBlocked: Boolean = false
    private var adultCoverMatcher: ((MovieItem) -> Boolean)? = null
    /**
     * Memoized matcher results keyed by movieId, else url, else "name|category". The cache is
     * cleared whenever the matcher or the list is replaced.
     */
    private val adultCoverResultCache = ConcurrentHashMap<String, Boolean>()
    /**
     * A value of zero means the cell size is derived from the grid in applyCompactEightGridSizing;
     * setFixedGridMetrics sets non-zero overrides.
     */
    private var fixedCellWidth: Int = 0
    private var fixedCellHeight: Int = 0
    private var fixedPosterHeight: Int = 0

    /**
     * Replaces the matcher and drops memoized results, so every cell evaluates the new matcher on
     * its next bind.
     */
    fun setAdultCoverBlock(enabled: Boolean, matcher: ((MovieItem) -> Boolean)? = null) {
        adultCoverBlocked = enabled
        adultCoverMatcher = matcher
        adultCoverResultCache.clear()
        safeNotifyChanged()
    }

    /**
     * Restyles an already bound cell without a full rebind. It reads focusedPosition, so
     * setFocusedPosition must run first. A view without a VH tag is ignored. Unlike getView, it
     * leaves the pivot as it was.
     */
    fun bindFocusState(view: View?, position: Int) {
        val holder = view?.tag as? VH ?: return
        val selectedNow = focusedPosition == position
        applyPosterFocus(holder.root, holder.posterFrame, selectedNow)
        holder.root.isSelected = selectedNow
        holder.posterFrame.isSelected = selectedNow
        holder.title.isSelected = selectedNow
        try {
            // applyPosterFocus has just reset the scale to 1, so elevation and zoom must be
            // applied after it.
            holder.root.elevation = if (selectedNow) dp(10).toFloat() else 0f
            holder.root.translationZ = if (selectedNow) dp(10).toFloat() else 0f
            // With zoom enabled and the cell selected, the cell is drawn 7% larger.
            val targetScale = if (zoomOnFocus && selectedNow) 1.07f else 1f
            holder.root.scaleX = targetScale
            holder.root.scaleY = targetScale
        } catch (_: Exception) {
        }
    }

    /**
     * View holder kept in each cell's tag. The rating and progress members are nullable because
     * findViewById returns null when the layout lacks those ids.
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

    private val dbExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "movie-poster-db").apply { priority = Thread.NORM_PRIORITY }
    }

    /**
     * A single thread runs preload downloads one at a time, because each task blocks on
     * future.get.
     */
    private val preloadExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "movie-poster-preload").apply { priority = Thread.MIN_PRIORITY }
    }

    private var dataVersion: Int = 0

    private val posterWidth = 288
    private val posterHeight = 432

    /**
     * Decodes to RGB_565 at a fixed 2:3 size (176x264 dp in low-spec mode, else 260x390 dp), keeps
     * the transformed resource in the disk cache, and skips animation.
     */
    private val imgOptions: RequestOptions = RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565)
        .override(dp(if (lowSpecImageMode) 176 else 260), dp(if (lowSpecImageMode) 264 else 390))
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .skipMemoryCache(false)
        .dontAnimate()
        .transform(CenterCrop())

    /**
     * Start index of the last preload window. The value -1 means none yet, so the next
     * preloadAround call always runs.
     */
    private var lastPreloadStart = -1
    private var lastVisibleStart = -1
    private var lastVisibleEnd = -1
    /**
     * A value of -1 means no cell is drawn as selected.
     */
    private var focusedPosition = -1

    /**
     * Records the focused index only; callers must refresh cells through bindFocusState or a data
     * change. For a non-blank movieId it also asks XtreamDetailPrefetcher for that movie, passing
     * enabled as false in low-spec mode.
     */
    fun setFocusedPosition(position: Int) {
        focusedPosition = position
        val movie = items.getOrNull(position)
        val movieId = movie?.movieId.orEmpty()
        if (movieId.isNotBlank()) {
            XtreamDetailPrefetcher.movie(ctx, movieId, enabled = !lowSpecImageMode)
        }
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): MovieItem = items[position]
    /**
     * The id is the hash of movieId, falling back to url, then to the name, so ids follow the item
     * rather than its position. A position outside the list returns the position itself.
     */
    override fun getItemId(position: Int): Long {
        val m = items.getOrNull(position) ?: return position.toLong()
        val stableKey = m.movieId.ifBlank { m.url.ifBlank { m.nome } }
        return stableKey.hashCode().toLong()
    }
    override fun hasStableIds(): Boolean = true

    /**
     * Returns early when the mode is unchanged, so the grid is not redrawn for nothing.
     */
    fun setContinueWatchingMode(enabled: Boolean) {
        if (continueWatchingMode == enabled) return
        continueWatchingMode = enabled
        safeNotifyChanged()
    }

    /**
     * Seeds the caches from the new list before swapping it in, then prunes cached titles absent
     * from it and resets preload state.
     */
    fun setItems(list: List<MovieItem>) {
        dataVersion++
        adultCoverResultCache.clear()
        val validNames = HashSet<String>(list.size)
        list.forEach { item ->
            val nome = item.nome.trim()
            if (nome.isBlank()) return@forEach
            validNames.add(nome)
            // Only a non-blank sanitized logo overwrites the cache, so a blank logo keeps any
            // earlier URL for the same title.
            sanitizePosterUrl(item.logo).takeIf { it.isNotBlank() }?.let { cacheMem[nome] = it }
            val backendRating = item.tmdb_rating
            // Null or zero ratings never overwrite. For example, 7.46 is stored as 7.5.
            if ((backendRating ?: 0f) > 0f) {
                ratingMem[nome] = normalizeRating(backendRating ?: 0f)
            }
        }

        items.clear()
        items.addAll(list)

        // Removing through the key-set iterator of a ConcurrentHashMap removes the entry from the
        // map itself.
        val cacheIt = cacheMem.keys.iterator()
        while (cacheIt.hasNext()) {
            if (!validNames.contains(cacheIt.next())) cacheIt.remove()
        }

        val ratingIt = ratingMem.keys.iterator()
        while (ratingIt.hasNext()) {
            if (!validNames.contains(ratingIt.next())) ratingIt.remove()
        }

        // Clearing the in-flight set lets URLs of the new list be preloaded again. A download
        // still running removes its own URL when it finishes.
        fetchingDb.clear()
        preloading.clear()
        lastPreloadStart = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1

        warmMemoryCacheFromItems(list)
        safeNotifyChanged()
        // Preloading starts at the top of the list after a 30 ms delay.
        preloadInitial()
    }

    /**
     * Appends items without pruning the caches. An empty list returns before any version bump or
     * refresh.
     */
    fun addItems(list: List<MovieItem>) {
        if (list.isEmpty()) return
        dataVersion++

        list.forEach { item ->
            val nome = item.nome.trim()
            if (nome.isBlank()) return@forEach
            sanitizePosterUrl(item.logo).takeIf { it.isNotBlank() }?.let { cacheMem[nome] = it }
            val backendRating = item.tmdb_rating
            if ((backendRating ?: 0f) > 0f) {
                ratingMem[nome] = normalizeRating(backendRating ?: 0f)
            }
        }

        items.addAll(list)
        lastVisibleStart = -1
        lastVisibleEnd = -1

        warmMemoryCacheFromItems(list)
        safeNotifyChanged()
        // Preloading starts near the first appended item. For example, with 20 items plus 10
        // added, the center is 20 and the window starts at 19.
        preloadAround(items.size - list.size)
    }

    private var notifyPosted = false
    /**
     * Merges calls made within 16 ms into one notifyDataSetChanged on the main thread, and skips
     * it once the activity is finishing or destroyed.
     */
    private fun safeNotifyChanged() {
        if (notifyPosted) return
        notifyPosted = true
        ui.postDelayed({
            notifyPosted = false
            try {
                if (!ctx.isFinishing && !ctx.isDestroyed) notifyDataSetChanged()
            } catch (_: Exception) {}
        }, 16L)
    }

    /**
     * Preenche o cache em memória com as capas e notas dos primeiros itens da lista.
     */
    private fun warmMemoryCacheFromItems(list: List<MovieItem>) {
        // Looks only at the first 8 items and fills only titles whose cached URL or rating is
        // missing. It requests a refresh only if something changed.
        var changed = false
        list.asSequence().take(8).forEach { item ->
            val nome = item.nome.trim()
            if (nome.isBlank()) return@forEach
            val logoReal = sanitizePosterUrl(item.logo)
            // The cached value is sanitized too, so a cached entry that sanitizes to blank counts
            // as missing.
            if (logoReal.isNotBlank() && sanitizePosterUrl(cacheMem[nome]).isBlank()) {
                cacheMem[nome] = logoReal
                changed = true
            }
            val backendRating = item.tmdb_rating
            if ((backendRating ?: 0f) > 0f && ((ratingMem[nome] ?: 0f) <= 0f)) {
                ratingMem[nome] = normalizeRating(backendRating ?: 0f)
                changed = true
            }
        }
        if (changed) safeNotifyChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: VH

        // A new cell gets its one-time setup here; a reused cell takes its holder from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_movie_poster, parent, false)

            val root = view.findViewById<FrameLayout>(R.id.rootPoster)
            val cardContainer = view.findViewById<LinearLayout>(R.id.cardContainer)
            val posterFrame = view.findViewById<FrameLayout>(R.id.framePoster)
            val img = view.findViewById<ImageView>(R.id.imgPoster)
            val title = view.findViewById<TextView>(R.id.txtTitle)
            val ratingPill = view.findViewById<LinearLayout?>(R.id.ratingPill)
            val txtRating = view.findViewById<TextView?>(R.id.txtRating)
            val progressPosterContinue = view.findViewById<ProgressBar?>(R.id.progressPosterContinue)

            holder = VH(root, cardContainer, posterFrame, img, title, ratingPill, txtRating, progressPosterContinue)
            view.tag = holder

            holder.title.apply {
                isSingleLine = false
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                marqueeRepeatLimit = 0
                setHorizontallyScrolling(false)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            holder.img.apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
            }
            RoundedViewHelper.apply(holder.cardContainer, radiusDp = 20)
            RoundedViewHelper.apply(holder.posterFrame, radiusDp = 18)
            RoundedViewHelper.apply(holder.img, radiusDp = 18)

            // Root and poster frame never take focus or clicks, so focus stays with the grid and
            // selection is drawn from focusedPosition.
            root.isFocusable = false
            root.isFocusableInTouchMode = false
            root.isClickable = false
            root.isLongClickable = false
            holder.posterFrame.isFocusable = false
            holder.posterFrame.isClickable = false
        } else {
            holder = view.tag as VH
        }

        val item: MovieItem = getItem(position)
        val nome = item.nome.trim()
        val logoInicial = sanitizePosterUrl(item.logo)

        holder.title.text = nome
        holder.title.isSelected = holder.root.hasFocus()

        // Progress must be bound before sizing, because the sizing adds 6 dp when the bar is
        // visible.
        bindContinueWatchingProgress(holder, item)
        applyCompactEightGridSizing(view, holder, parent)

        // resolveRating always returns a value above zero, so the pill always shows a number.
        val ratingBackend = resolveRating(nome, item.tmdb_rating)

        if (holder.ratingPill != null && holder.txtRating != null) {
            holder.ratingPill.visibility = View.VISIBLE
            holder.txtRating.text = formatRating(ratingBackend)
        }

        // A cached URL takes precedence over the item's own logo.
        val logoCache = sanitizePosterUrl(cacheMem[nome])
        val logoUrl = if (logoCache.isNotBlank()) logoCache else logoInicial
        // For example, an item with blank movieId and url is keyed as "name|category".
        val adultCoverKey = item.movieId.trim().ifBlank { item.url.trim() }.ifBlank { "${item.nome}|${item.category}" }
        // getOrPut runs the matcher once per key. When blocking is off, the && short-circuits, so
        // the matcher is not run and the cache is not filled.
        val shouldBlockAdultCover = adultCoverBlocked && adultCoverResultCache.getOrPut(adultCoverKey) {
            adultCoverMatcher?.invoke(item) == true
        }

        if (shouldBlockAdultCover) {
            bindAdultBlockedImage(holder.img, nome)
        } else {
            bindPosterImage(holder.img, nome, logoUrl)
        }


        val selectedNow = focusedPosition == position
        applyPosterFocus(holder.root, holder.posterFrame, selectedNow)
        holder.root.isSelected = selectedNow
        holder.posterFrame.isSelected = selectedNow
        holder.title.isSelected = selectedNow

        try {
            // Before the first layout, width and height are 0, so the pivot is set to the top-left
            // corner.
            holder.root.pivotX = holder.root.width / 2f
            holder.root.pivotY = holder.root.height / 2f
            holder.root.elevation = if (selectedNow) dp(10).toFloat() else 0f
            holder.root.translationZ = if (selectedNow) dp(10).toFloat() else 0f
            val targetScale = if (zoomOnFocus && selectedNow) 1.07f else 1f
            holder.root.scaleX = targetScale
            holder.root.scaleY = targetScale
        } catch (_: Exception) {
        }

        return view
    }

    /**
     * Hides and zeroes the bar when the mode is off or the percent is 0. A preferences error
     * counts as an unknown duration, which yields 0.
     */
    private fun bindContinueWatchingProgress(holder: VH, movie: MovieItem) {
        val p = holder.progress ?: return
        if (!continueWatchingMode) {
            p.visibility = View.GONE
            p.progress = 0
            return
        }

        val savedDuration = try {
            playerPrefs.getLong("movie_dur_${movie.url}", 0L)
        } catch (_: Exception) { 0L }

        val percent = calculatePercent(movie.continuePosition ?: 0L, savedDuration)
        if (percent <= 0) {
            p.visibility = View.GONE
            p.progress = 0
        } else {
            p.visibility = View.VISIBLE
            p.max = 100
            p.progress = percent
            AppAccentManager.tintBorderProgress(p, ctx)
        }
    }

    /**
     * For example, position 30000 of 120000 gives 25. Durations under 5000 are ignored, a position
     * past the end gives 100, and 100 of 600000 rounds down to 0 and is raised to 1.
     */
    private fun calculatePercent(position: Long, duration: Long): Int {
        if (position <= 0L || duration <= 0L) return 0
        if (duration < 5000L) return 0
        val percent = ((minOf(position, duration) * 100L) / duration).toInt()
        return percent.coerceIn(1, 100)
    }

    /**
     * Draws a 4 dp stroke as the poster frame's foreground and resets the root scale to 1; callers
     * apply zoom afterwards.
     */
    private fun applyPosterFocus(root: FrameLayout, target: FrameLayout, hasFocus: Boolean) {
        root.foreground = null
        if (hasFocus) {
            target.foreground = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(Color.TRANSPARENT)
                setStroke(dp(4), posterFocusColor())
            }
        } else {
            target.foreground = null
        }
        root.scaleX = 1f
        root.scaleY = 1f
    }

    /**
     * Falls back to the fixed color when the accent lookup throws or when every channel of the
     * accent is above 235.
     */
    private fun posterFocusColor(): Int {
        val base = try {
            AppAccentManager.getAccentColor(ctx)
        } catch (_: Exception) {
            0xFF2F7BFF.toInt()
        }
        val red = android.graphics.Color.red(base)
        val green = android.graphics.Color.green(base)
        val blue = android.graphics.Color.blue(base)
        return if (red > 235 && green > 235 && blue > 235) 0xFF2F7BFF.toInt() else base
    }

    /**
     * For example, at density 1 with a usable size of 1600x800 and 3 px spacing, the width is
     * (1600-9)/4 = 397. The height is (800-3)/2 = 398, clamped to 270, and the poster is 270-0-2 =
     * 268.
     */
    private fun applyCompactEightGridSizing(view: View, holder: VH, parent: ViewGroup) {
        val grid = parent as? GridView
        val outerPadding = dp(0)
        val progressExtra = if (holder.progress?.visibility == View.VISIBLE) dp(6) else 0
        val horizontalSpacing = grid?.horizontalSpacing?.takeIf { it > 0 } ?: dp(3)
        val verticalSpacing = grid?.verticalSpacing?.takeIf { it > 0 } ?: dp(3)
        // Grid size minus padding. It is 0 when the parent is not a GridView or has not been laid
        // out yet.
        val usableWidth = (grid?.width?.minus(grid.paddingLeft + grid.paddingRight) ?: 0).coerceAtLeast(0)
        val usableHeight = (grid?.height?.minus(grid.paddingTop + grid.paddingBottom) ?: 0).coerceAtLeast(0)
        val fallbackUsableWidth = ctx.resources.displayMetrics.widthPixels - dp(176)
        val fallbackUsableHeight = ctx.resources.displayMetrics.heightPixels - dp(162)
        // Sizes not above 360 dp wide or 260 dp high count as unmeasured and are replaced by the
        // screen size minus 176 dp or 162 dp.
        val usableWidthReal = usableWidth.takeIf { it > dp(360) } ?: fallbackUsableWidth
        val usableHeightReal = usableHeight.takeIf { it > dp(260) } ?: fallbackUsableHeight

        // Grid fixo de 8 cards (4 colunas x 2 linhas) com altura explícita.
        val maxWidth = ((usableWidthReal - (horizontalSpacing * 3)) / 4).coerceAtLeast(dp(112))
        // Non-zero values from setFixedGridMetrics override each derived size.
        val fixedWidth = fixedCellWidth.takeIf { it > 0 } ?: maxWidth
        val fixedHeight = fixedCellHeight.takeIf { it > 0 } ?: (((usableHeightReal - verticalSpacing) / 2).coerceIn(dp(170), dp(270)))
        val posterHeight = fixedPosterHeight.takeIf { it > 0 } ?: (fixedHeight - progressExtra - dp(2)).coerceIn(dp(148), dp(270))

        val currentParams = view.layoutParams as? AbsListView.LayoutParams
        // Layout params are replaced only when the size differs, which avoids repeated layout
        // requests during binds.
        if (currentParams == null || currentParams.width != fixedWidth || currentParams.height != fixedHeight) {
            view.layoutParams = AbsListView.LayoutParams(fixedWidth, fixedHeight)
        }

        holder.posterFrame.layoutParams?.let { lp ->
            if (lp.height != posterHeight) {
                lp.height = posterHeight
                holder.posterFrame.layoutParams = lp
            }
        }

        holder.title.layoutParams?.let { lp ->
            if (lp.height != dp(36)) {
                lp.height = dp(36)
                holder.title.layoutParams = lp
            }
        }
    }

    /**
     * Truncates the scaled value but never returns less than the input. For example, at density
     * 0.75, dp(4) gives 3, which is raised to 4; at density 2.625, dp(10) gives 26.
     */
    private fun dp(value: Int): Int {
        val density = ctx.resources.displayMetrics.density
        return (value * density).toInt().coerceAtLeast(value)
    }

    /**
     * Builds the text from integers, so the separator is always a dot. For example, 7.46 becomes
     * 74.6, rounds to 75, and prints "7.5"; 10 prints "10.0".
     */
    private fun formatRating(value: Float): String {
        val safeValue = value.coerceIn(0f, 10f)
        val rounded = Math.rint((safeValue * 10f).toDouble()).toFloat().toInt()
        val inteiro = rounded / 10
        val decimal = rounded % 10
        return "$inteiro.$decimal"
    }

    /**
     * Precedence is the item's rating, then the cached one, then a generated one. Whatever is
     * chosen is written back to ratingMem (a cached hit already is).
     */
    private fun resolveRating(nome: String, itemRating: Float?): Float {
        val itemNorm = normalizeRating(itemRating ?: 0f)
        if (itemNorm > 0f) {
            ratingMem[nome] = itemNorm
            return itemNorm
        }

        val cached = normalizeRating(ratingMem[nome] ?: 0f)
        if (cached > 0f) return cached

        return generateFallbackRating(nome).also {
            ratingMem[nome] = it
        }
    }

    /**
     * Null or non-positive values return 0, meaning no rating. Others are clamped to 1..10 and
     * rounded to one decimal, so 0.4 becomes 1.0.
     */
    private fun normalizeRating(value: Float?): Float {
        if (value == null || value <= 0f) return 0f
        val v = value.coerceIn(1f, 10f)
        return (Math.rint((v * 10f).toDouble()).toFloat() / 10f)
    }

    /**
     * Deterministic per title, and the title is lowercased so case differences give the same
     * rating. For example, a hash of 1234 gives 1234 % 56 = 2, so the base is 4.2. The result is
     * capped at 9.5.
     */
    private fun generateFallbackRating(nome: String): Float {
        val normalized = nome.lowercase(Locale.getDefault())
        val base = 4.0f + ((abs(normalized.hashCode()) % 56) / 10f)
        return normalizeRating(min(base, 9.5f))
    }

    // ================= STREAMING-LIKE IMAGE ROUTING =================

    private fun preloadInitial() {
        // The 30 ms delay is longer than the 16 ms notify post, so the preload is queued after the
        // refresh.
        ui.postDelayed({ preloadAround(0) }, 30L)
    }

    /**
     * The window starts one before the center and is skipped when within 4 of the last start. For
     * example, from a last start of 10, center 15 gives start 14, which runs and preloads 14..19
     * (or 14..16 in low-spec mode), while center 14 gives start 13 and is skipped.
     */
    private fun preloadAround(centerPos: Int) {
        if (items.isEmpty()) return
        val start = (centerPos - 1).coerceAtLeast(0)
        if (lastPreloadStart >= 0 && abs(start - lastPreloadStart) < 4) return
        lastPreloadStart = start

        val aheadCount = if (lowSpecImageMode) 3 else 6
        val end = min(start + aheadCount, items.size)
        for (i in start until end) {
            preloadItemAt(i)
        }
    }

    /**
     * A negative first index or a last index before the first is recorded but triggers no preload.
     */
    fun preloadVisibleWindow(firstVisible: Int, lastVisible: Int) {
        lastVisibleStart = firstVisible
        lastVisibleEnd = lastVisible
        if (firstVisible < 0 || lastVisible < firstVisible) return
        preloadAround(firstVisible)
    }

    /**
     * Unlike getView, this prefers the item's logo and uses the cache only when the logo is blank.
     */
    private fun preloadItemAt(index: Int) {
        val item = items.getOrNull(index) ?: return
        val nome = item.nome.trim()
        if (nome.isBlank()) return

        val url = sanitizePosterUrl(item.logo.ifBlank { cacheMem[nome].orEmpty() })
        if (url.isBlank() || preloading.putIfAbsent(url, true) == true) return

        // The worker blocks until the download ends or fails, then clears the request. Removing
        // the URL in finally allows a later retry.
        preloadExecutor.execute {
            try {
                // The application context ties the download to the app rather than to this
                // activity.
                Glide.with(ctx.applicationContext)
                    .downloadOnly()
                    .load(url)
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
                preloading.remove(url)
            }
        }
    }

    /**
     * Empties the list, all caches and the preload state, then refreshes the grid once.
     */
    fun clearAll() {
        dataVersion++
        items.clear()
        cacheMem.clear()
        ratingMem.clear()
        preloading.clear()
        visibleImages.clear()
        fetchingDb.clear()
        adultCoverResultCache.clear()
        lastPreloadStart = -1
        lastVisibleStart = -1
        lastVisibleEnd = -1
        safeNotifyChanged()
    }

    /**
     * Raises the inputs to 92, 128 and 110 dp at least, and skips the refresh when the clamped
     * values are unchanged.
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

    fun shutdown() {
        // shutdownNow interrupts a preload that is blocked in future.get; the adapter cannot
        // preload after this call.
        try { preloadExecutor.shutdownNow() } catch (_: Exception) {}
        try { dbExecutor.shutdownNow() } catch (_: Exception) {}
    }

    /**
     * Every URL passes through the guard, so the cache and the tags compare URLs in one form.
     */
    private fun sanitizePosterUrl(url: String?): String {
        return RemoteImageFailureGuard.sanitize(url)
    }

    /**
     * MODO 18+:
     * Substitui a capa/poster por um bloco neutro, preservando o título do item.
     * O item continua na lista.
     */
    private fun bindAdultBlockedImage(img: ImageView, nome: String) {
        // The blocked marker differs from any poster URL, so bindPosterImage reloads once blocking
        // is lifted.
        visibleImages[nome] = WeakReference(img)
        img.setTag(R.id.imgPoster, nome)
        img.setTag(R.id.framePoster, "adult_blocked")
        // Cancels any pending Glide load so that a late poster cannot replace the block.
        try { Glide.with(ctx).clear(img as View) } catch (_: Exception) {}
        PremiumCardLoaderHelper.hide(img)

        val drawable = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(0xFF111111.toInt())
            setStroke(dp(1), 0x33FFFFFF)
        }
        img.setImageDrawable(drawable)
    }

    /**
     * Tags record the bound title and URL. The load is skipped when the same URL is already drawn.
     */
    private fun bindPosterImage(img: ImageView, nome: String, poster: String?) {
        visibleImages[nome] = WeakReference(img)
        img.setTag(R.id.imgPoster, nome)

        val currentPoster = img.getTag(R.id.framePoster) as? String ?: ""
        val safePoster = poster.orEmpty()

        if (currentPoster == safePoster && img.drawable != null) return

        img.setTag(R.id.framePoster, safePoster)

        // A blank URL leaves the placeholder in place and the tag blank.
        if (safePoster.isBlank()) {
            loadPlaceholder(img)
            loadPosterFromDbAsync(nome)
            return
        }

        cacheMem[nome] = safePoster
        PremiumCardLoaderHelper.show(img)
        try {
            Glide.with(ctx)
                .load(safePoster)
                .apply(imgOptions)
                .listener(
                    RemoteImageFailureGuard.drawableListener(
                        url = safePoster,
                        onFailure = {
                            if (imageBoundName(img) == nome && imageBoundPoster(img) == safePoster) {
                                img.setTag(R.id.framePoster, "")
                                loadPlaceholder(img)
                            }
                            discardBrokenPoster(nome, safePoster)
                        },
                        onSuccess = {
                            if (imageBoundName(img) == nome && imageBoundPoster(img) == safePoster) {
                                PremiumCardLoaderHelper.hide(img)
                            }
                        }
                    )
                )
                .into(img)
        } catch (_: Exception) {
            // If Glide throws while setting up the request, the placeholder is shown instead.
            loadPlaceholder(img)
        }
    }

    private fun refreshVisiblePoster(nome: String, poster: String) {
        if (poster.isBlank()) return

        ui.post {
            if (!isActivityAlive()) return@post

            val ref = visibleImages[nome] ?: return@post
            val img = ref.get() ?: return@post

            if (imageBoundName(img) != nome) return@post

            bindPosterImage(img, nome, poster)
        }
    }

    /**
     * Cancels the request before showing the failed state, so a late result cannot replace it.
     */
    private fun loadPlaceholder(img: ImageView) {
        try { Glide.with(ctx).clear(img as View) } catch (_: Exception) {}
        PremiumCardLoaderHelper.fail(img)
    }

    /**
     * Untagged views yield "", which never equals a non-blank title.
     */
    private fun imageBoundName(img: ImageView): String {
        return img.getTag(R.id.imgPoster) as? String ?: ""
    }

    private fun imageBoundPoster(img: ImageView): String {
        return img.getTag(R.id.framePoster) as? String ?: ""
    }

    private fun isActivityAlive(): Boolean {
        return !ctx.isFinishing && !ctx.isDestroyed
    }

    /**
     * Removes the cache entry only when it still holds the failed URL, so a newer URL cached in
     * the meantime is kept.
     */
    private fun discardBrokenPoster(nome: String, failedUrl: String) {
        val cleanFailed = RemoteImageFailureGuard.normalize(failedUrl)
        if (cleanFailed.isBlank()) return
        if (cacheMem[nome] == cleanFailed) cacheMem.remove(nome)
    }

    // Sem busca local: um pôster ausente permanece no placeholder.
    private fun loadPosterFromDbAsync(nome: String) {
    }
}
