/*
 * Shows a list of MovieItem entries as focusable poster cards, each with a title, a star rating
 * and a Glide poster with rounded corners. The rating comes from the item itself, then from the
 * shared voteCache, and otherwise from a TMDB movie search run on a background pool. itemView.tag
 * holds the item's cache key so that a late search result is only written to a holder still
 * showing that item. A click looks the movie up again through IPTVRepo off the main thread, then
 * starts PlayerActivity on the UI thread.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class RecentAddedAdapter(
    private val act: Activity,
    private val items: List<MovieItem>
) : RecyclerView.Adapter<RecentAddedAdapter.VH>() {

    /**
     * Corner radius of 18dp in pixels; at density 2.0 this gives 36 px.
     */
    private val roundPx = (18f * act.resources.displayMetrics.density).toInt()

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.imgRecentPoster)
        val txtTitle: TextView = v.findViewById(R.id.txtRecentTitle)
        val txtStars: TextView = v.findViewById(R.id.txtRecentStars)
        val posterFrame: View = v.findViewById(R.id.recentPosterFrame)
    }

    /**
     * Everything here is shared by all adapter instances, so ratings fetched for one list are
     * reused by any other list in the same process.
     */
    companion object {
        private val repoExecutor = Executors.newFixedThreadPool(2)
        private val tmdbExecutor = Executors.newFixedThreadPool(2)

        private val tmdbHttp: OkHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        /**
         * Read through a getter, so each request uses whatever AppGeneralConfig returns at that
         * moment.
         */
        private val TMDB_KEY: String
            get() = AppGeneralConfig.tmdbApiKey()

        /**
         * Maps cacheKey to the finished star text, including the "★ --" placeholder after a failed
         * search. It is written from tmdbExecutor threads and read on the UI thread.
         */
        private val voteCache = ConcurrentHashMap<String, String>()
    }

    /**
     * Computed once, on first use. A low-RAM device, a memory class of 128 MB or less, or any
     * failure to query counts as low spec, and low-spec devices never start TMDB searches.
     */
    private val lowSpecDevice: Boolean by lazy {
        try {
            val am = act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.isLowRamDevice || am.memoryClass <= 128
        } catch (e: Exception) {
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(act).inflate(R.layout.item_recent_added, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val key = cacheKey(item)

        // Set before any async work starts, because the TMDB callback compares against this tag.
        holder.itemView.tag = key
        holder.txtTitle.text = item.nome.trim()
        holder.txtTitle.isSelected = holder.itemView.isFocused
        holder.txtTitle.setHorizontallyScrolling(true)

        // Only positive ratings count; Locale.US keeps the dot separator, so 8.0f becomes "★ 8.0"
        // in every locale.
        val localVote = item.tmdb_rating
            ?.takeIf { it > 0f }
            ?.let { String.format(Locale.US, "★ %.1f", it) }

        if (!localVote.isNullOrBlank()) {
            voteCache[key] = localVote
        }

        // Tries the local rating first, then a cached one, then the placeholder.
        holder.txtStars.text = localVote ?: (voteCache[key] ?: "★ --")

        val posterUrl = RemoteImageFailureGuard.sanitize(item.logo)

        // Clearing Glide stops a recycled view from showing the poster of its previous item.
        if (posterUrl.isBlank()) {
            try { Glide.with(act).clear(holder.img) } catch (_: Exception) {}
            PremiumCardLoaderHelper.fail(holder.img)
        } else {
            PremiumCardLoaderHelper.show(holder.img)

            // No animation on load; the listener marks the card failed or hides the loader once
            // the request ends.
            Glide.with(act)
                .load(posterUrl)
                .apply(
                    RequestOptions()
                        .transform(RoundedCorners(roundPx))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                )
                .listener(
                    RemoteImageFailureGuard.drawableListener(
                        url = posterUrl,
                        onFailure = {
                            PremiumCardLoaderHelper.fail(holder.img)
                        },
                        onSuccess = {
                            PremiumCardLoaderHelper.hide(holder.img)
                        }
                    )
                )
                .into(holder.img)
        }

        // May start a network lookup, whose result arrives after this method returns.
        carregarNotaTmdb(item, holder)

        // Sets up the border and alpha for the current focus state so a recycled view doesn't keep
        // its old look.
        applyRecentFocus(holder.posterFrame, holder.itemView.isFocused)

        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true

        holder.itemView.alpha = if (holder.itemView.isFocused) 1f else 0.97f
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f

        // Replaced on every bind, so the listener always refers to this holder's current views.
        // Scale is kept at 1, so focus only changes the border, alpha and title selection.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            applyRecentFocus(holder.posterFrame, hasFocus)
            holder.posterFrame.invalidate()

            holder.itemView.alpha = if (hasFocus) 1f else 0.97f
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            holder.txtTitle.isSelected = hasFocus
        }

        // Captures the item from this bind, so a recycled view opens its new item.
        holder.itemView.setOnClickListener {
            abrirFilme(item)
        }
    }

    /**
     * Replaces the frame background with a new drawable from AppAccentManager, using an 18dp
     * radius, a 3dp focused stroke and the current border color. It runs on bind and on every
     * focus change.
     */
    private fun applyRecentFocus(target: View, hasFocus: Boolean) {
        target.background = AppAccentManager.createFocusOnlyBorderDrawable(
            context = act,
            hasFocus = hasFocus,
            radiusDp = 18,
            focusedStrokeWidthDp = 3,
            strokeColor = AppAccentManager.getBorderColor(act)
        )
        target.invalidate()
    }

    /**
     * Resolves the rating text in this order: the item's own rating, then a cached entry of any
     * value, then the placeholder on low-spec devices. Only after all of these does it start a
     * TMDB search.
     */
    private fun carregarNotaTmdb(item: MovieItem, holder: VH) {
        val key = cacheKey(item)

        val localVote = item.tmdb_rating?.takeIf { it > 0f }
        if (localVote != null) {
            val voteText = String.format(Locale.US, "★ %.1f", localVote)
            voteCache[key] = voteText
            holder.txtStars.text = voteText
            return
        }

        if (voteCache.containsKey(key)) {
            holder.txtStars.text = voteCache[key] ?: "★ --"
            return
        }

        if (lowSpecDevice) {
            holder.txtStars.text = "★ --"
            return
        }

        // The placeholder stays visible while the search is running.
        holder.txtStars.text = "★ --"

        // The cache is filled only after the request ends, so quick rebinds of the same key can
        // each start a request.
        tmdbExecutor.execute {
            var result = "★ --"

            try {
                // A name that cleans down to blank skips the request and caches the placeholder.
                val busca = limparNomeBuscaTmdb(item.nome)
                if (busca.isNotBlank()) {
                    // URLEncoder turns spaces into '+', which is valid in a query string.
                    val q = URLEncoder.encode(busca, "UTF-8")
                    val url =
                        "https://api.themoviedb.org/3/search/movie" +
                                "?api_key=$TMDB_KEY" +
                                "&language=${AppLanguageManager.tmdbLanguage()}" +
                                "&include_adult=false" +
                                "&query=$q"

                    val req = Request.Builder().url(url).build()

                    // use closes the response. A failed status or an empty body leaves the
                    // placeholder as the result.
                    tmdbHttp.newCall(req).execute().use { resp ->
                        val body = resp.body?.string().orEmpty()
                        if (!resp.isSuccessful || body.isBlank()) return@use

                        val root = JSONObject(body)
                        val results = root.optJSONArray("results")
                        // Only the first search hit is used. A missing or zero vote_average keeps
                        // the placeholder.
                        val first = results?.optJSONObject(0)

                        val vote = first?.optDouble("vote_average", 0.0) ?: 0.0
                        if (vote > 0.0) {
                            result = String.format(Locale.US, "★ %.1f", vote)
                        }
                    }
                }
            } catch (_: Exception) {
            }

            // Placeholders are cached as well, so a failed title is not searched again while the
            // process lives.
            voteCache[key] = result

            act.runOnUiThread {
                // The holder may have been rebound to another item meanwhile
                if (holder.itemView.tag == key) {
                    holder.txtStars.text = result
                }
            }
        }
    }

    /**
     * Prefers movieId. With a blank id and nome " Matrix ", the key is "matrix" in the default
     * locale.
     */
    private fun cacheKey(item: MovieItem): String {
        return item.movieId.takeIf { it.isNotBlank() }
            ?: item.nome.trim().lowercase(Locale.getDefault())
    }

    /**
     * Removes bracketed and parenthesised parts and whole-word quality or audio tags, ignoring
     * case, then collapses spaces. "Duna (2021) [4K] Dublado" becomes "Duna".
     */
    private fun limparNomeBuscaTmdb(nome: String): String {
        var s = nome
        s = s.replace(Regex("\\[[^\\]]*]"), " ")
        s = s.replace(Regex("\\([^\\)]*\\)"), " ")
        s = s.replace(Regex("\\b(dublado|dual audio|legendado|4k|fhd|hd|sd)\\b", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("\\s+"), " ").trim()
        return s
    }

    /**
     * Looks up by id, or by a similar name when the id is blank. A failed lookup falls back to the
     * item's own url, and a blank url means nothing opens. The item's logo is sent as both logo
     * and cover.
     */
    private fun abrirFilme(item: MovieItem) {
        repoExecutor.execute {
            try {
                val repo = IPTVRepo(act)
                val movie = try {
                    if (item.movieId.isNotBlank()) repo.getMovieById(item.movieId)
                    else repo.getMovieByNameLike(item.nome)
                } catch (_: Exception) {
                    null
                }

                val urlReal = (movie?.url ?: item.url).trim()
                if (urlReal.isBlank()) return@execute

                act.runOnUiThread {
                    try {
                        val it = Intent(act, PlayerActivity::class.java).apply {
                            putExtra("url", urlReal)
                            putExtra("title", movie?.nome ?: item.nome)
                            putExtra("logo", movie?.logo ?: item.logo)
                            putExtra("cover", movie?.logo ?: item.logo)
                        }
                        act.startActivity(it)
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }
    }
}
