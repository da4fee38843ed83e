/*
 * Shows a ranked list of series cards in a RecyclerView, each with its position number, name, a
 * rounded Glide poster and a star rating. updateItems drops blank or adult-looking names, diffs
 * against the current list and dispatches the changes, and a click on a card opens
 * SeriesDetailsActivity. A rating comes from the item's positive tmdb_rating, else from a
 * process-wide cache, else a stable pseudo-rating shown at once while a background TMDB search
 * runs. That search cleans the title, scores the results and caches the chosen vote, which is
 * written to the row only if it still shows the same item.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.ActivityManager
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
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors

class Top10SeriesAdapter(
    private val act: Activity,
    items: List<SeriesItem> = emptyList()
) : RecyclerView.Adapter<Top10SeriesAdapter.VH>() {

    /**
     * Shared by every adapter instance. Locking ratingCache guards both the cache and the
     * in-flight set, and the two-thread pool runs every TMDB lookup, so at most two run at once.
     */
    companion object {
        /**
         * Read again on each access, so the next request uses whatever key AppGeneralConfig
         * returns then.
         */
        private val apiKey: String
            get() = AppGeneralConfig.tmdbApiKey()

        /**
         * Maps a ratingKey to finished star text. Entries are never removed, so each key is looked
         * up at most once per process.
         */
        private val ratingCache = HashMap<String, String>()
        /**
         * Keys whose lookup is queued or running; a failed add means a fetch already exists for
         * that key.
         */
        private val ratingInFlight = HashSet<String>()
        private val ratingExecutor = Executors.newFixedThreadPool(2)
    }

    /**
     * The filtered list actually shown; it is replaced only inside updateItems, so the diff and
     * the dispatched updates agree.
     */
    private val safeItems = ArrayList<SeriesItem>()

    /**
     * 12dp in pixels, at least 10: density 2.0 gives 24, and density 0.75 gives 9, which is raised
     * to 10.
     */
    private val roundPx = (12f * act.resources.displayMetrics.density).toInt().coerceAtLeast(10)
    /**
     * Low-RAM devices decode posters at 180x270 instead of 240x360, keeping the same 2:3 ratio.
     */
    private val posterWidth = if (isLowRam()) 180 else 240
    private val posterHeight = if (isLowRam()) 270 else 360

    private val posterOptions = RequestOptions()
        .transform(CenterCrop(), RoundedCorners(roundPx))
        .dontAnimate()
        .override(posterWidth, posterHeight)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.imgPosterTop)
        val txtRank: TextView = v.findViewById(R.id.txtRankTop)
        val txtNome: TextView = v.findViewById(R.id.txtNomeTop)
        val txtStars: TextView = v.findViewById(R.id.txtStarsTop)

        // Key of the item last bound here, or empty after recycling; async rating results compare
        // against it before writing.
        var boundKey: String = ""
    }

    init {
        setHasStableIds(true)
        updateItems(items)
    }

    fun updateItems(newItems: List<SeriesItem>) {
        // Hidden entries are dropped before diffing, so positions and rank numbers count only
        // visible items.
        val filtered = newItems.filter { !shouldHideItem(it) }

        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = safeItems.size
            override fun getNewListSize(): Int = filtered.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return stableKey(safeItems[oldItemPosition]) == stableKey(filtered[newItemPosition])
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Contents match only if the item also kept its position, so an item that moved is
                // rebound and its rank number refreshed.
                return oldItemPosition == newItemPosition && safeItems[oldItemPosition] == filtered[newItemPosition]
            }
        })

        // The swap happens after calculateDiff has read the old list and before dispatch, so the
        // notified positions refer to the new list.
        safeItems.clear()
        safeItems.addAll(filtered)
        diff.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(act).inflate(R.layout.item_top10, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = safeItems.size

    override fun getItemId(position: Int): Long {
        val item = safeItems[position]
        return stableKey(item).hashCode().toLong()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = safeItems[position]

        val nomeOriginal = item.nome.trim()
        val boundKey = stableKey(item)
        // Set before any async work starts, so a late rating for a previous item is rejected.
        holder.boundKey = boundKey

        try {
            // Cancels any poster request still running for the previous item before the new load
            // starts.
            Glide.with(act).clear(holder.img)
        } catch (_: Exception) {}
        holder.img.setImageDrawable(null)

        // Rank is the 1-based position in the filtered list, so position 0 shows 1.
        holder.txtRank.text = (position + 1).toString()
        holder.txtNome.text = nomeOriginal
        holder.txtNome.isSelected = false

        // Shows a rating at once; the fetch below may replace it when it finishes.
        holder.txtStars.text = getDisplayedRating(item, nomeOriginal)

        carregarPoster(holder, item.logo.trim())
        maybeFetchRatingAsync(holder, item, nomeOriginal, boundKey)

        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        holder.itemView.isClickable = true

        // Resets the border, since a recycled view may still carry a focused background.
        applyCardFocusState(holder.itemView, hasFocus = false)

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            try {
                holder.txtNome.isSelected = hasFocus
                applyCardFocusState(v, hasFocus)
                // A focused card scales to 102.5% over 90 ms and returns to full size when focus
                // leaves.
                v.animate()
                    .scaleX(if (hasFocus) 1.025f else 1f)
                    .scaleY(if (hasFocus) 1.025f else 1f)
                    .setDuration(90)
                    .start()
            } catch (_: Exception) {}
        }

        holder.itemView.setOnClickListener {
            try {
                val i = Intent(act, SeriesDetailsActivity::class.java)
                // The name is sent under both serie and title, and the logo under both poster and
                // logo.
                i.putExtra("serie", item.nome)
                i.putExtra("title", item.nome)
                i.putExtra("poster", item.logo)
                i.putExtra("logo", item.logo)
                i.putExtra("category", item.category)
                act.startActivity(i)
            } catch (_: Exception) {}
        }
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        // With the key cleared, any pending rating result for this holder is ignored.
        holder.boundKey = ""
        holder.txtNome.isSelected = false
        try {
            Glide.with(act).clear(holder.img)
        } catch (_: Exception) {}
        holder.img.setImageDrawable(null)
    }

    private fun isLowRam(): Boolean {
        return try {
            val am = act.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
            // A memory class of 192 or less also counts as low RAM, and a failed query falls back
            // to the smaller posters.
            am.isLowRamDevice || am.memoryClass <= 192
        } catch (_: Exception) {
            true
        }
    }

    private fun stableKey(item: SeriesItem): String {
        val seriesId = item.seriesId.trim()
        val nome = item.nome.trim().lowercase(Locale.getDefault())
        val category = item.category.trim().lowercase(Locale.getDefault())
        // Example: id ' 42 ', name 'Dark' and category 'Drama' give '42|dark|drama'. It drives
        // diffing, item ids and the holder check.
        return "$seriesId|$nome|$category"
    }

    // Hides unnamed entries and adult content
    private fun shouldHideItem(item: SeriesItem): Boolean {
        val name = item.nome.trim().lowercase(Locale.getDefault())
        if (name.isBlank()) return true

        // Matching is by substring on the lowercased name, so these letters anywhere in the name
        // hide the item.
        return name.contains(" porn\u00f4") ||
                name.contains("porn") ||
                name.contains("adult") ||
                name.contains("sex")
    }

    private fun applyCardFocusState(target: View, hasFocus: Boolean) {
        // Replaces the whole background with a drawable from AppAccentManager whose border depends
        // on hasFocus and the current border color.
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
        // With no URL the image stays empty.
        if (urlPoster.isBlank()) {
            holder.img.setImageDrawable(null)
            return
        }

        try {
            // A thumbnail at 18% of the target size shows first while the full image loads.
            Glide.with(act)
                .load(urlPoster)
                .apply(posterOptions)
                .thumbnail(0.18f)
                .into(holder.img)
        } catch (_: Exception) {
            holder.img.setImageDrawable(null)
        }
    }

    private fun getDisplayedRating(item: SeriesItem, nomeOriginal: String): String {
        // Only a positive tmdb_rating counts; null, zero and negative values fall through.
        // Example: 7.46 shows as '★ 7.5'.
        val tmdbRating = item.tmdb_rating?.takeIf { it > 0f }
        if (tmdbRating != null) {
            return "★ ${String.format(Locale.US, "%.1f", tmdbRating)}"
        }

        val key = ratingKey(item, nomeOriginal)
        synchronized(ratingCache) {
            ratingCache[key]?.let { return it }
        }

        // This pseudo-rating equals the fallback the fetch stores on failure, so a failed fetch
        // leaves the text unchanged.
        return "★ ${gerarNotaAleatoriaEstavel(nomeOriginal, extrairAno(nomeOriginal))}"
    }

    private fun maybeFetchRatingAsync(holder: VH, item: SeriesItem, nomeOriginal: String, boundKey: String) {
        // A positive rating already on the item wins, so nothing is fetched for it.
        if (item.tmdb_rating?.takeIf { it > 0f } != null) return
        // Built from the cleaned title and year, so names that differ only in quality tags share
        // one cached rating.
        val key = ratingKey(item, nomeOriginal)

        // The check and the reservation happen under one lock, so two binds of the same key cannot
        // both start a fetch.
        synchronized(ratingCache) {
            if (ratingCache[key] != null) return
            if (!ratingInFlight.add(key)) return
        }

        ratingExecutor.execute {
            // Runs on a pool thread, so the network request stays off the main thread; any
            // exception becomes 0.0.
            val nota = try {
                buscarNotaSeriePorNome(
                    nomeLimpo = limparNomeTmdb(nomeOriginal),
                    ano = extrairAno(nomeOriginal)
                )
            } catch (_: Exception) {
                0.0
            }

            // A zero or failed result stores the pseudo-rating, so that title is not looked up
            // again.
            val finalStars = if (nota > 0.0) {
                "★ ${String.format(Locale.US, "%.1f", nota)}"
            } else {
                "★ ${gerarNotaAleatoriaEstavel(nomeOriginal, extrairAno(nomeOriginal))}"
            }

            // Caching the text and clearing the in-flight mark share one lock, so a bind never
            // finds the key neither cached nor in flight.
            synchronized(ratingCache) {
                ratingCache[key] = finalStars
                ratingInFlight.remove(key)
            }

            // Only update if the holder still shows the same item
            act.runOnUiThread {
                // Checked on the UI thread, where binding and recycling also change boundKey.
                if (holder.boundKey == boundKey) {
                    holder.txtStars.text = finalStars
                }
            }
        }
    }

    private fun ratingKey(item: SeriesItem, nomeOriginal: String): String {
        val titulo = limparNomeTmdb(nomeOriginal)
        val ano = extrairAno(nomeOriginal)
        // Example: id '7' and name 'Dark.2017.1080p' give 'series_rating|7|Dark|2017'.
        return "series_rating|${item.seriesId.trim()}|$titulo|${ano ?: ""}"
    }

    // Fallback rating between 7.1 and 9.0, derived from the title hash so it stays the same per title
    private fun gerarNotaAleatoriaEstavel(nomeOriginal: String, ano: Int?): String {
        return try {
            val base = normalizarTexto(limparNomeTmdb(nomeOriginal)) + "|" + (ano ?: 0)
            // If abs(hash) % 20 is 13 the rating is 1.3 + 7.1 = 8.4; remainders 0 to 19 span 7.1
            // to 9.0.
            val raw = ((kotlin.math.abs(base.hashCode()) % 20) / 10.0) + 7.1
            val nota = raw.coerceIn(7.1, 9.0)
            String.format(Locale.US, "%.1f", nota)
        } catch (_: Exception) {
            "7.9"
        }
    }

    private fun buscarNotaSeriePorNome(nomeLimpo: String, ano: Int?): Double {
        return try {
            // A title that cleans down to nothing returns 0.0 without a request.
            if (nomeLimpo.isBlank()) return 0.0

            val query = URLEncoder.encode(nomeLimpo, "UTF-8")
            val sb = StringBuilder()
            sb.append("https://api.themoviedb.org/3/search/tv?api_key=")
                .append(apiKey)
                .append("&language=")
                .append(AppLanguageManager.tmdbLanguage())
                .append("&query=")
                .append(query)

            if (ano != null) {
                sb.append("&first_air_date_year=").append(ano)
            }

            // Blocking read of the whole response; network or JSON errors are caught below and
            // return 0.0.
            val json = JSONObject(URL(sb.toString()).readBytes().toString(Charsets.UTF_8))
            // A response without a results array yields 0.0.
            val arr = json.optJSONArray("results") ?: return 0.0

            escolherMelhorResultado(arr, nomeLimpo, ano)
        } catch (_: Exception) {
            0.0
        }
    }

    // Scores each result by title match, year match and vote; returns the vote of the best one
    private fun escolherMelhorResultado(
        arr: JSONArray,
        nomeLimpo: String,
        ano: Int?
    ): Double {
        return try {
            val target = normalizarTexto(nomeLimpo)
            // Starts far below normal scores, so the first result read replaces it; an empty array
            // returns 0.0.
            var bestScore = -999999
            var bestVote = 0.0

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim()
                val original = obj.optString("original_name", "").trim()
                val firstAir = obj.optString("first_air_date", "").trim()
                val vote = obj.optDouble("vote_average", 0.0)

                val n1 = normalizarTexto(name)
                val n2 = normalizarTexto(original)

                var score = 0

                // Example for target 'dark' and year 2017: name and original name 'Dark', first
                // aired 2017, vote 8.4 score 100+90+35+25+40+16 = 306.
                if (n1 == target) score += 100
                if (n2 == target) score += 90
                if (n1.contains(target) || target.contains(n1)) score += 35
                if (n2.contains(target) || target.contains(n2)) score += 25

                // Reads only the first four characters, so '2017-10-20' gives 2017.
                val anoApi = extrairAnoDeData(firstAir)
                if (ano != null && anoApi == ano) score += 40

                score += (vote * 2).toInt()

                // Strict greater-than keeps the earlier result on a tie.
                if (score > bestScore) {
                    bestScore = score
                    bestVote = vote
                }
            }

            bestVote
        } catch (_: Exception) {
            0.0
        }
    }

    private fun limparNomeTmdb(nome: String): String {
        return try {
            var s = nome.trim()
            // NFD splits accented letters so that the next step can drop the marks: 'Pokémon'
            // becomes 'Pokemon'.
            s = Normalizer.normalize(s, Normalizer.Form.NFD)
            s = s.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")

            s = s.replace(Regex("\\[[^\\]]*]"), " ")
            // Parentheses are removed unless they begin with a 19xx or 20xx year; bracketed text
            // is always removed.
            s = s.replace(Regex("\\((?!19\\d{2}|20\\d{2})[^)]*\\)"), " ")
            s = s.replace(Regex("\\b(19\\d{2}|20\\d{2})\\b"), " ")
            s = s.replace(Regex("(?i)\\b(4k|8k|uhd|fhd|full\\s*hd|fullhd|hd|sd)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(1080p|1080|720p|720|480p|480|2160p)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(dublado|legendado|dual\\s*audio|dual|dub|leg)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(pt-br|ptbr|br|latino)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(x264|x265|h264|h265|hevc|aac|ac3|eac3)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(repack|bluray|web-dl|webrip|brrip|dvdrip|hdrip)\\b"), " ")

            // Example: 'Breaking.Bad.2008.[HD]' loses the bracket and the year, then the dots
            // become spaces, giving 'Breaking Bad'.
            s = s.replace(Regex("[._\\-]+"), " ")
            s = s.replace(Regex("\\s+"), " ").trim()

            s
        } catch (_: Exception) {
            nome.trim()
        }
    }

    private fun extrairAno(nome: String): Int? {
        return try {
            // Returns the first standalone year from 1900 to 2099, or null: 'Show 1984 2020' gives
            // 1984.
            val match = Regex("\\b(19\\d{2}|20\\d{2})\\b").find(nome)
            match?.value?.toIntOrNull()
        } catch (_: Exception) {
            null
        }
    }

    private fun extrairAnoDeData(data: String): Int? {
        return try {
            // Strings shorter than four characters, or with non-digits there, give null.
            if (data.length >= 4) data.substring(0, 4).toIntOrNull() else null
        } catch (_: Exception) {
            null
        }
    }

    private fun normalizarTexto(texto: String): String {
        return try {
            var s = texto.lowercase(Locale.getDefault())
            s = Normalizer.normalize(s, Normalizer.Form.NFD)
            s = s.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
            // After lowercasing and stripping accents, anything but a-z, 0-9 and space becomes a
            // space, so 'Dr. House!' compares as 'dr house'.
            s = s.replace(Regex("[^a-z0-9 ]"), " ")
            s = s.replace(Regex("\\s+"), " ").trim()
            s
        } catch (_: Exception) {
            texto.lowercase(Locale.getDefault()).trim()
        }
    }
}
