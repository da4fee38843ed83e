/*
 * Feeds a ranked list of movies into a RecyclerView: it hides titles containing blocked words, and
 * shows each card's rank, name, rounded poster and a rating, then opens playback on click.
 * updateItems copies the filtered list into safeItems and lets DiffUtil dispatch the changes.
 * onBindViewHolder then draws each row, loads the poster with Glide and may start a background
 * TMDB lookup for the rating. Ratings are shared by every adapter instance through a companion
 * cache and an in-flight set, both guarded by locking on ratingCache. Each holder's boundKey lets
 * a late rating be dropped once the row shows another item.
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
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONObject

/**
 * The initial items go through updateItems in init, so they get the same filtering and diffing as
 * later updates.
 */
class Top10Adapter(
    private val act: Activity,
    items: List<MovieItem> = emptyList()
) : RecyclerView.Adapter<Top10Adapter.VH>() {

    /**
     * Holds the card views plus boundKey, the stableKey of the item last bound; it is emptied on
     * recycle so rating results posted afterwards no longer match.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.imgPosterTop)
        val txtRank: TextView = v.findViewById(R.id.txtRankTop)
        val txtNome: TextView = v.findViewById(R.id.txtNomeTop)
        val txtStars: TextView = v.findViewById(R.id.txtStarsTop)
        var boundKey: String = ""
    }

    companion object {
        /**
         * Read through a getter on every access, so each request uses whatever AppGeneralConfig
         * returns at that moment.
         */
        private val API_KEY: String
            get() = AppGeneralConfig.tmdbApiKey()

        /**
         * Maps ratingKey strings to display text; living in the companion, it is shared by every
         * adapter for the life of the process, and every read and write locks on this map.
         */
        private val ratingCache = HashMap<String, String>()
        /**
         * Keys whose fetch is queued or running, so a row bound many times starts at most one
         * request per key; only touched while holding the ratingCache lock.
         */
        private val ratingInFlight = HashSet<String>()
        private val ratingExecutor: ExecutorService = Executors.newFixedThreadPool(2)
        /**
         * A separate pool for click lookups, so queued rating fetches do not delay opening a
         * movie.
         */
        private val repoExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    }

    /**
     * The adapter's own copy of the filtered list, replaced only inside updateItems so DiffUtil
     * can still read the old contents.
     */
    private val safeItems = ArrayList<MovieItem>()
    /**
     * 12dp in pixels, never below 10; for example, density 0.75 gives 9, which is raised to 10.
     */
    private val roundPx: Int = (12f * act.resources.displayMetrics.density).toInt().coerceAtLeast(10)

    /**
     * Poster decode size in pixels: 180x270 on low-RAM devices, otherwise 240x360, both 2:3.
     */
    private val posterWidth = if (isLowRam()) 180 else 240
    private val posterHeight = if (isLowRam()) 270 else 360

    private val posterOptions: RequestOptions =
        RequestOptions()
            .transform(CenterCrop(), RoundedCorners(roundPx))
            .dontAnimate()
            .override(posterWidth, posterHeight)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    init {
        // Ids come from hashing stableKey in getItemId, so RecyclerView can keep holders matched
        // to items across diffs.
        setHasStableIds(true)
        updateItems(items)
    }

    fun updateItems(newItems: List<MovieItem>) {
        val filtered = newItems.filter { !shouldHideItem(it) }
        val newCopy = ArrayList(filtered)

        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = safeItems.size
            override fun getNewListSize(): Int = newCopy.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldKey = stableKey(safeItems[oldItemPosition])
                val newKey = stableKey(newCopy[newItemPosition])
                return oldKey == newKey
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = safeItems[oldItemPosition]
                val newItem = newCopy[newItemPosition]
                // Position is compared too because the rank label is position + 1, so a row that
                // only moved is still reported as changed and its rank is redrawn.
                return oldItemPosition == newItemPosition && oldItem == newItem
            }
        })

        // safeItems must still hold the old list while calculateDiff runs, so it is swapped only
        // after.
        safeItems.clear()
        safeItems.addAll(newCopy)
        diff.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(act).inflate(R.layout.item_top10, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = safeItems.size

    override fun getItemId(position: Int): Long {
        return stableKey(safeItems[position]).hashCode().toLong()
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = safeItems[position]
        val nomeOriginal = item.nome.trim()
        val key = stableKey(item)
        // Set before any async work starts, so the rating callback can check whether this holder
        // still shows the same item.
        h.boundKey = key

        try {
            // Cancels any load left from the holder's previous item, so a late poster cannot land
            // on this row.
            Glide.with(act).clear(h.img)
        } catch (_: Exception) {
        }
        h.img.setImageDrawable(null)

        h.txtRank.text = (position + 1).toString()
        h.txtNome.text = nomeOriginal
        h.txtNome.isSelected = false
        // Shows a rating at once from the item, the cache or the derived fallback; an async fetch
        // may replace it later.
        h.txtStars.text = getDisplayedRating(item, nomeOriginal)

        val url = item.logo.trim()
        carregarPoster(h, url)
        maybeFetchRatingAsync(h, item, nomeOriginal, key)

        h.itemView.isFocusable = true
        h.itemView.isFocusableInTouchMode = true
        h.itemView.isClickable = true
        applyCardFocusState(h.itemView, false)

        // Focus scales the card by 2.5% over 90 ms and swaps its border; any exception is
        // swallowed.
        h.itemView.setOnFocusChangeListener { view, hasFocus ->
            try {
                h.txtNome.isSelected = hasFocus
                applyCardFocusState(view, hasFocus)
                view.animate()
                    .scaleX(if (hasFocus) 1.025f else 1f)
                    .scaleY(if (hasFocus) 1.025f else 1f)
                    .setDuration(90L)
                    .start()
            } catch (_: Exception) {
            }
        }

        h.itemView.setOnClickListener {
            // Captures the item bound here, not the position, so the click opens this movie even
            // after later list changes.
            abrirFilme(item)
        }
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        // An empty boundKey makes any pending rating callback for this holder do nothing.
        holder.boundKey = ""
        holder.txtNome.isSelected = false
        try {
            Glide.with(act).clear(holder.img)
        } catch (_: Exception) {
        }
        holder.img.setImageDrawable(null)
    }

    private fun isLowRam(): Boolean {
        return try {
            val am = act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A memoryClass of 192 or less also counts as low RAM, and a failed service lookup is
            // treated as low RAM.
            am.isLowRamDevice || am.memoryClass <= 192
        } catch (_: Exception) {
            true
        }
    }

    private fun stableKey(item: MovieItem): String {
        // Joins the trimmed movieId, the url and the lowercased name with '|'; for example, id
        // '42', url 'u' and name ' Up ' give '42|u|up'.
        return "${item.movieId.trim()}|${item.url.trim()}|${item.nome.trim().lowercase(Locale.getDefault())}"
    }

    private fun shouldHideItem(item: MovieItem): Boolean {
        // Blank names are hidden, and so is any name whose lowercased text contains a listed word
        // anywhere, even inside a longer word.
        val nome = item.nome.trim().lowercase(Locale.getDefault())
        if (nome.isBlank()) return true

        val bloqueados = listOf(
            " porn\u00f4",
            "porn",
            "adult",
            "sex"
        )

        return bloqueados.any { nome.contains(it) }
    }

    private fun applyCardFocusState(target: View, hasFocus: Boolean) {
        // The drawable is rebuilt on every call, so a changed accent colour shows on the next
        // focus change.
        target.background = AppAccentManager.createFocusOnlyBorderDrawable(
            act,
            hasFocus,
            18,
            3,
            AppAccentManager.getBorderColor(act)
        )
        target.invalidate()
    }

    private fun carregarPoster(holder: VH, urlPoster: String) {
        // A blank URL leaves the poster empty instead of starting a load.
        if (urlPoster.isBlank()) {
            holder.img.setImageDrawable(null)
            return
        }

        try {
            // A thumbnail at 18% of the target size is shown first while the full poster loads.
            Glide.with(act)
                .load(urlPoster)
                .apply(posterOptions)
                .thumbnail(0.18f)
                .into(holder.img)
        } catch (_: Exception) {
            holder.img.setImageDrawable(null)
        }
    }

    private fun abrirFilme(item: MovieItem) {
        // Runs off the main thread because IPTVRepo is queried by name; a found movie's url, name
        // and logo take precedence over the item's own.
        repoExecutor.execute {
            try {
                val repo = IPTVRepo(act)
                val filmeCompleto = try {
                    repo.getMovieByNameLike(item.nome)
                } catch (_: Exception) {
                    null
                }

                val urlFilme = (filmeCompleto?.url ?: item.url).trim()
                // Nothing opens when neither the repository nor the item has a URL.
                if (urlFilme.isBlank()) {
                    return@execute
                }

                act.runOnUiThread {
                    try {
                        val intent = Intent(act, PlayerActivity::class.java).apply {
                            putExtra("url", urlFilme)
                            putExtra("title", filmeCompleto?.nome ?: item.nome)
                            putExtra("logo", filmeCompleto?.logo ?: item.logo)
                            // The logo is also passed as the cover extra.
                            putExtra("cover", filmeCompleto?.logo ?: item.logo)
                        }
                        act.startActivity(intent)
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun getDisplayedRating(item: MovieItem, nomeOriginal: String): String {
        // A positive rating on the item wins and is shown with one decimal; for example, 8.46
        // gives '8.5'.
        item.tmdb_rating?.takeIf { it > 0f }?.let {
            return String.format(Locale.US, "%.1f", it)
        }

        val key = ratingKey(item, nomeOriginal)
        synchronized(ratingCache) {
            val cached = ratingCache[key]
            if (cached != null) return cached
        }

        // With neither source available, the derived score is returned but not cached.
        val nomeLimpo = limparNomeTmdb(nomeOriginal)
        val ano = extrairAno(nomeOriginal)
        return gerarNotaAleatoriaEstavel(nomeLimpo, ano)
    }

    private fun maybeFetchRatingAsync(
        holder: VH,
        item: MovieItem,
        nomeOriginal: String,
        boundKey: String
    ) {
        val movieId = item.movieId.trim()
        // Rows without a movieId never query TMDB and keep the derived score.
        if (movieId.isBlank()) return
        // A positive rating already on the item wins, so nothing is fetched for it.
        if (item.tmdb_rating?.takeIf { it > 0f } != null) return

        val cacheKey = ratingKey(item, nomeOriginal)
        // Checking and claiming happen under one lock, so two binds of the same key cannot both
        // start a fetch.
        synchronized(ratingCache) {
            if (ratingCache[cacheKey] != null) return
            if (!ratingInFlight.add(cacheKey)) return
        }

        ratingExecutor.execute {
            val rating = try {
                buscarNotaFilmePorId(movieId)
            } catch (_: Exception) {
                0.0
            }

            // A zero or failed result is replaced by the derived score, and that text is cached
            // too, so the key is not fetched again.
            val ratingText = if (rating > 0.0) {
                String.format(Locale.US, "%.1f", rating)
            } else {
                gerarNotaAleatoriaEstavel(
                    nomeLimpo = limparNomeTmdb(nomeOriginal),
                    ano = extrairAno(nomeOriginal)
                )
            }

            // Caching the text and clearing the in-flight mark happen together, so a later bind
            // sees either a result or a pending fetch.
            synchronized(ratingCache) {
                ratingCache[cacheKey] = ratingText
                ratingInFlight.remove(cacheKey)
            }

            act.runOnUiThread {
                if (holder.boundKey == boundKey) {
                    holder.txtStars.text = ratingText
                }
            }
        }
    }

    /**
     * Keyed by movieId plus the cleaned title and year; for example, id '5' and 'Up.2009.1080p'
     * give 'movie_rating|5|Up|2009'.
     */
    private fun ratingKey(item: MovieItem, nomeOriginal: String): String {
        val nomeLimpo = limparNomeTmdb(nomeOriginal)
        val ano = extrairAno(nomeOriginal)
        return "movie_rating|${item.movieId.trim()}|$nomeLimpo|${ano ?: ""}"
    }

    // Derives a repeatable rating between 7.1 and 9.0 from the title and year.
    private fun gerarNotaAleatoriaEstavel(nomeLimpo: String, ano: Int?): String {
        return try {
            val base = "${normalizarTexto(nomeLimpo)}|${ano ?: 0}"
            val hash = abs(base.hashCode())
            // hash % 20 lies in 0..19, so valor runs from 7.1 to 9.0 in steps of 0.1; for example,
            // a remainder of 7 gives 7.8.
            val valor = 7.1 + ((hash % 20) / 10.0)
            String.format(Locale.US, "%.1f", valor.coerceIn(7.1, 9.0))
        } catch (_: Exception) {
            "7.8"
        }
    }

    private fun buscarNotaFilmePorId(movieId: String): Double {
        return try {
            val apiUrl =
                "https://api.themoviedb.org/3/movie/$movieId" +
                        "?api_key=${API_KEY}" +
                        "&language=${AppLanguageManager.tmdbLanguage()}"

            // A blocking network read, so it runs only on ratingExecutor; a missing vote_average
            // reads as 0.0, and so does any error.
            val json = JSONObject(URL(apiUrl).readText())
            json.optDouble("vote_average", 0.0)
        } catch (_: Exception) {
            0.0
        }
    }

    private fun limparNomeTmdb(nome: String): String {
        return try {
            // Strips accents, bracketed text, parenthesised text unless it opens with a 19xx or
            // 20xx year, bare years, and quality, language, codec and release tags, then turns
            // dots, underscores and dashes into spaces; for example, 'Up.2009.1080p' becomes 'Up'.
            Normalizer.normalize(nome.trim(), Normalizer.Form.NFD)
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .replace(Regex("\\[[^\\]]*]"), " ")
                .replace(Regex("\\((?!19\\d{2}|20\\d{2})[^)]*\\)"), " ")
                .replace(Regex("\\b(19\\d{2}|20\\d{2})\\b"), " ")
                .replace(Regex("(?i)\\b(4k|8k|uhd|fhd|full\\s*hd|fullhd|hd|sd)\\b"), " ")
                .replace(Regex("(?i)\\b(1080p|1080|720p|720|480p|480|2160p)\\b"), " ")
                .replace(Regex("(?i)\\b(dublado|legendado|dual\\s*audio|dual|dub|leg)\\b"), " ")
                .replace(Regex("(?i)\\b(pt-br|ptbr|br|latino)\\b"), " ")
                .replace(Regex("(?i)\\b(x264|x265|h264|h265|hevc|aac|ac3|eac3)\\b"), " ")
                .replace(Regex("(?i)\\b(repack|bluray|web-dl|webrip|brrip|dvdrip|hdrip)\\b"), " ")
                .replace(Regex("[._\\-]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            nome.trim()
        }
    }

    private fun extrairAno(nome: String): Int? {
        return try {
            // Returns the first 19xx or 20xx that stands as a whole word; for example,
            // 'Up.2009.1080p' gives 2009, and a title without a year gives null.
            Regex("\\b(19\\d{2}|20\\d{2})\\b")
                .find(nome)
                ?.value
                ?.toIntOrNull()
        } catch (_: Exception) {
            null
        }
    }

    private fun normalizarTexto(texto: String): String {
        return try {
            // Lowercases, drops accents and turns anything outside a-z, 0-9 and space into a
            // space; for example, 'Amélie!' becomes 'amelie'.
            Normalizer.normalize(texto.lowercase(Locale.getDefault()), Normalizer.Form.NFD)
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            texto.lowercase(Locale.getDefault()).trim()
        }
    }
}
