/*
 * Shows a mixed list of movies, series and live channels as poster tiles, all inflated from one
 * layout, each with a title and a Glide-loaded image. Callers push data with setItems or addItems,
 * set the focused position and the grid cell sizes, and report the visible range. These calls
 * either refresh the views or queue background downloads of upcoming posters. Preloads run on one
 * low-priority thread and are deduplicated by sanitized URL in a shared concurrent map; shutdown
 * stops that thread. Focus is drawn as a coloured border over the poster frame, and tiles are
 * never scaled.
 */
package com.pribenia.flix

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class KidsContentAdapter(
    private val act: Activity,
    private var items: MutableList<Item>,
    private val lowSpecImageMode: Boolean = false
) : BaseAdapter() {

    sealed class Item {
        data class Movie(val item: MovieItem) : Item()
        data class Series(val item: SeriesItem) : Item()
        data class Live(val item: LiveItem) : Item()

        /**
         * Prefixes keep the kinds apart, so a movie and a live channel with the same url still get
         * different keys ("m:x" and "l:x"); series use seriesId instead of a url.
         */
        fun key(): String = when (this) {
            is Movie -> "m:${item.url}"
            is Series -> "s:${item.seriesId}"
            is Live -> "l:${item.url}"
        }
    }

    /**
     * -1 means no tile is focused; getView and bindFocusState compare it against each position.
     */
    private var focusedPosition = -1
    /**
     * Zero means the sizes have not been set; applySizing leaves the layout untouched until all
     * three are positive.
     */
    private var fixedCellWidth = 0
    private var fixedCellHeight = 0
    private var fixedPosterHeight = 0

    /**
     * Recorded by preloadVisibleWindow and reset to -1 whenever the item list changes.
     */
    private var lastVisibleStart = -1
    private var lastVisibleEnd = -1
    /**
     * Holds a sanitized logo URL while its download is queued or running, so a second request for
     * the same URL returns early.
     */
    private val preloading = ConcurrentHashMap<String, Boolean>()
    /**
     * With a single thread, downloads run one after another; minimum priority keeps them behind UI
     * work.
     */
    private val preloadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "kids-poster-preload").apply {
            priority = Thread.MIN_PRIORITY
        }
    }
    /**
     * Lazy because dp needs the activity's resources. Posters decode at a fixed size (260x390 dp,
     * or 176x264 in low-spec mode) in RGB_565, which uses half the memory per pixel of ARGB_8888,
     * and the disk cache keeps the cropped, rounded result.
     */
    private val imageOptions: RequestOptions by lazy {
        RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .override(
                dp(if (lowSpecImageMode) 176 else 260),
                dp(if (lowSpecImageMode) 264 else 390)
            )
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .skipMemoryCache(false)
            .dontAnimate()
            .transform(CenterCrop(), RoundedCorners(dp(20)))
    }

    /**
     * Only stores the position; nothing is redrawn until bindFocusState or getView runs for the
     * affected tiles.
     */
    fun setFocusedPosition(position: Int) {
        focusedPosition = position
    }

    /**
     * Restyles a view that is already bound without reloading its data. It tries both sets of view
     * ids, so it works with either tile layout, and returns quietly when neither poster frame
     * exists.
     */
    fun bindFocusState(view: View?, position: Int) {
        if (view == null) return
        val posterFrame = view.findViewById<FrameLayout?>(R.id.framePoster)
            ?: view.findViewById(R.id.kidsPosterFrame)
            ?: return
        val root = view.findViewById<View?>(R.id.rootPoster) ?: view.findViewById<View?>(R.id.kidsTileRoot) ?: view
        val title = view.findViewById<TextView?>(R.id.txtTitle)
            ?: view.findViewById(R.id.txtKidsTitle)
        try {
            RoundedViewHelper.apply(view.findViewById(R.id.cardContainer), 20)
            val frameBg = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(Color.TRANSPARENT)
            }
            posterFrame.background = frameBg
            posterFrame.clipToOutline = true
            posterFrame.clipChildren = true
            posterFrame.clipToPadding = true
            view.findViewById<ImageView?>(R.id.imgPoster)?.clipToOutline = true
        } catch (_: Exception) {
        }
        val hasFocus = focusedPosition == position
        applyFocus(posterFrame, hasFocus)
        title?.isSelected = hasFocus
        // Resetting the scale keeps every tile at its normal size, whatever scale the view had
        // before; focus is shown only by the border.
        root.scaleX = 1f
        root.scaleY = 1f
    }

    /**
     * Values are clamped to minimums, e.g. a 100 px width at density 2 becomes 224 px. When
     * nothing changes, the method returns early and skips a full refresh.
     */
    fun setFixedGridMetrics(cellWidth: Int, cellHeight: Int, posterHeight: Int) {
        val safeCellWidth = cellWidth.coerceAtLeast(dp(112))
        val safeCellHeight = cellHeight.coerceAtLeast(dp(150))
        val safePosterHeight = posterHeight.coerceAtLeast(dp(120))
        if (fixedCellWidth == safeCellWidth && fixedCellHeight == safeCellHeight && fixedPosterHeight == safePosterHeight) return
        fixedCellWidth = safeCellWidth
        fixedCellHeight = safeCellHeight
        fixedPosterHeight = safePosterHeight
        try {
            notifyDataSetChanged()
        } catch (_: Exception) {
        }
    }

    fun setItems(newItems: List<Item>) {
        // The adapter keeps its own mutable copy, so later addItems calls never change the
        // caller's list.
        items = newItems.toMutableList()
        lastVisibleStart = -1
        lastVisibleEnd = -1
        notifyDataSetChanged()
        preloadAround(0)
    }

    fun addItems(newItems: List<Item>) {
        if (newItems.isEmpty()) return
        items.addAll(newItems)
        lastVisibleStart = -1
        lastVisibleEnd = -1
        notifyDataSetChanged()
        // Preloading starts at the first appended item, e.g. 20 items plus 10 new ones gives a
        // size of 30 and a start of 20.
        preloadAround((items.size - newItems.size).coerceAtLeast(0))
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Item = items[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is reused as is; the layout must contain all four ids looked up
        // below.
        val v = convertView ?: LayoutInflater.from(act).inflate(R.layout.item_movie_poster, parent, false)
        val posterFrame = v.findViewById<FrameLayout>(R.id.framePoster)
        val poster = v.findViewById<ImageView>(R.id.imgPoster)
        val title = v.findViewById<TextView>(R.id.txtTitle)
        val root = v.findViewById<View>(R.id.rootPoster)

        try {
            // The rating pill and continue-watching progress are hidden on every bind, so a
            // recycled view never shows them.
            v.findViewById<View>(R.id.ratingPill)?.visibility = View.GONE
        } catch (_: Exception) {
        }
        try {
            v.findViewById<View>(R.id.progressPosterContinue)?.visibility = View.GONE
        } catch (_: Exception) {
        }

        title.gravity = Gravity.CENTER_VERTICAL or Gravity.START

        when (val item = getItem(position)) {
            is Item.Movie -> {
                title.text = item.item.nome
                bindPoster(poster, item.item.logo)
            }
            is Item.Live -> {
                title.text = item.item.nome
                bindPoster(poster, item.item.logo)
            }
            is Item.Series -> {
                title.text = item.item.nome
                bindPoster(poster, item.item.logo)
            }
        }

        applySizing(v, posterFrame, title)
        // The tile root is never focusable or clickable; the grid keeps focus, and applyFocus
        // draws it.
        root.isFocusable = false
        root.isFocusableInTouchMode = false
        root.isClickable = false
        try {
            val frameBg = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(Color.TRANSPARENT)
            }
            posterFrame.background = frameBg
            posterFrame.clipToOutline = true
            posterFrame.clipChildren = true
            posterFrame.clipToPadding = true
            poster.clipToOutline = true
            RoundedViewHelper.apply(posterFrame, 18)
            RoundedViewHelper.apply(poster, 18)
        } catch (_: Exception) {
        }

        val hasFocus = focusedPosition == position
        applyFocus(posterFrame, hasFocus)
        title.isSelected = hasFocus
        root.scaleX = 1f
        root.scaleY = 1f

        return v
    }

    /**
     * Only the first index drives preloading. For example, (12, 17) preloads from 12, while (-1,
     * -1) is recorded but loads nothing.
     */
    fun preloadVisibleWindow(first: Int, last: Int) {
        lastVisibleStart = first
        lastVisibleEnd = last
        if (first >= 0 && last >= first) {
            preloadAround(first)
        }
    }

    private fun preloadAround(first: Int) {
        if (items.isEmpty()) return
        val start = first.coerceAtLeast(0)
        val preloadDistance = if (lowSpecImageMode) 3 else 6
        // The range is cut off at the list end, e.g. first 8 with 10 items in normal mode loads
        // only positions 8 and 9.
        val end = (start + preloadDistance).coerceAtMost(items.size)
        for (position in start until end) {
            preloadItem(position)
        }
    }

    private fun preloadItem(position: Int) {
        val item = items.getOrNull(position) ?: return
        val logo = RemoteImageFailureGuard.sanitize(logoFor(item))
        if (logo.isBlank()) return
        // Skip URLs that are already being downloaded
        if (preloading.putIfAbsent(logo, true) == true) return
        // future.get blocks the worker until the file is on disk. The request is then cleared, and
        // the URL is removed in finally, so a failed download can be queued again later.
        preloadExecutor.execute {
            try {
                Glide.with(act.applicationContext)
                    .downloadOnly()
                    .load(logo)
                    .submit()
                    .let { future ->
                        try {
                            future.get()
                        } finally {
                            Glide.with(act.applicationContext).clear(future)
                        }
                    }
            } catch (_: Exception) {
            } finally {
                preloading.remove(logo)
            }
        }
    }

    /**
     * Call this only once the adapter is finished with; after shutdownNow the executor rejects new
     * preload tasks.
     */
    fun shutdown() {
        preloading.clear()
        try {
            preloadExecutor.shutdownNow()
        } catch (_: Exception) {
        }
    }

    /**
     * A blank sanitized URL cancels any pending load and marks the tile failed. Otherwise a loader
     * shows until the listener hides it on success or marks it failed on error.
     */
    private fun bindPoster(image: ImageView, logo: String) {
        val safeLogo = RemoteImageFailureGuard.sanitize(logo)
        if (safeLogo.isBlank()) {
            try {
                Glide.with(act).clear(image)
            } catch (_: Exception) {
            }
            PremiumCardLoaderHelper.fail(image)
            return
        }
        PremiumCardLoaderHelper.show(image)
        try {
            Glide.with(act)
                .load(safeLogo)
                .apply(imageOptions)
                .listener(
                    RemoteImageFailureGuard.drawableListener(
                        safeLogo,
                        { PremiumCardLoaderHelper.fail(image) },
                        { PremiumCardLoaderHelper.hide(image) }
                    )
                )
                .into(image)
        } catch (_: Exception) {
            PremiumCardLoaderHelper.fail(image)
        }
    }

    private fun logoFor(item: Item): String = when (item) {
        is Item.Movie -> item.item.logo
        is Item.Series -> item.item.logo
        is Item.Live -> item.item.logo
    }

    private fun applySizing(view: View, posterFrame: FrameLayout, title: TextView) {
        if (fixedCellWidth <= 0 || fixedCellHeight <= 0 || fixedPosterHeight <= 0) return
        val cellWidth = fixedCellWidth
        val cellHeight = fixedCellHeight
        val posterHeight = fixedPosterHeight

        // The view gets fresh AbsListView.LayoutParams when its params are another type or a
        // different size, and is left alone when they already match.
        view.layoutParams.let { params ->
            if (params !is AbsListView.LayoutParams) {
                view.layoutParams = AbsListView.LayoutParams(cellWidth, cellHeight)
            } else if (params.width != cellWidth || params.height != cellHeight) {
                view.layoutParams = AbsListView.LayoutParams(cellWidth, cellHeight)
            }
        }

        posterFrame.layoutParams?.let { params ->
            val target = (cellHeight - dp(6)).coerceAtLeast(posterHeight)
            if (params.height != target) {
                params.height = target
                posterFrame.layoutParams = params
            }
        }
        try {
            val frameBg = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(Color.TRANSPARENT)
            }
            posterFrame.background = frameBg
            posterFrame.clipToOutline = true
            posterFrame.clipChildren = true
            posterFrame.clipToPadding = true
        } catch (_: Exception) {
        }

        title.layoutParams?.let { params ->
            val target = dp(36)
            if (params.height != target) {
                params.height = target
                title.layoutParams = params
            }
        }
    }

    /**
     * Drawing the border as a foreground overlays the poster without changing the layout; null
     * removes the border from views that lost focus.
     */
    private fun applyFocus(target: FrameLayout, hasFocus: Boolean) {
        if (hasFocus) {
            val focusDrawable = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(Color.TRANSPARENT)
                setStroke(dp(4), posterFocusColor())
            }
            target.foreground = focusDrawable
        } else {
            target.foreground = null
        }
    }

    // Falls back to the default blue when the accent is missing or nearly white
    private fun posterFocusColor(): Int {
        val accent = try {
            AppAccentManager.getAccentColor(act)
        } catch (_: Exception) {
            Color.rgb(47, 123, 255)
        }
        // All three channels must exceed 235, so rgb(240,240,240) falls back to the default blue,
        // but rgb(240,240,200) is kept.
        val isTooLight = Color.red(accent) > 235 && Color.green(accent) > 235 && Color.blue(accent) > 235
        return if (isTooLight) Color.rgb(47, 123, 255) else accent
    }

    /**
     * The result is truncated, e.g. 20 dp at density 2.625 gives 52 px, not 52.5.
     */
    private fun dp(value: Int): Int = (value * act.resources.displayMetrics.density).toInt()
}
