/*
 * Binds a mixed list of MovieItem, SeriesItem and ContinueWatchingItem entries into
 * continue-watching cards. Other types are hidden, and so is anything AdultContentManager flags.
 * Each card gets a title, a category subtitle for series, a device badge and a progress bar, then
 * a poster. The poster is the item's own logo when it looks like an http URL, otherwise a URL
 * cached in SharedPreferences, otherwise the result of a TMDB search run on a shared two-thread
 * pool and posted back to the main thread. Clicks and DPAD center or enter route by type to a
 * player, to series details or to the live player.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

import java.util.Locale

/**
 * onBindViewHolder hides and collapses every row for which this returns true.
 */
fun isAdultContent(nome: String?, categoria: String?): Boolean {
    // Saved history: the category with the broad list, the name with the explicit terms only.
    return AdultContentManager.isAdultHistoryContent(nome, categoria)
}

/**
 * items is only read here, by getItemCount and onBindViewHolder, so the caller must notify the
 * adapter when it changes the list.
 */
class ContinueWatchingAdapter(
    private val act: Activity,
    private val items: List<Any> // MovieItem | SeriesItem | ContinueWatchingItem
) : RecyclerView.Adapter<ContinueWatchingAdapter.VH>() {

    private val inflater = LayoutInflater.from(act)
    /**
     * TMDB results come back on pool threads, and they are posted here because views and Glide
     * must be touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ✅ timeouts curtos (falha rápida)
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // ✅ sem thread spam
    companion object {
        // Lives in the companion, so all adapter instances share it: at most two TMDB searches run
        // at once and the rest wait in the queue.
        private val io: ExecutorService = Executors.newFixedThreadPool(2)
    }

    /**
     * The image is cropped and then given 22px rounded corners; DiskCacheStrategy.ALL keeps both
     * the source and the transformed image on disk.
     */
    private val imgOpts = RequestOptions()
        .transform(CenterCrop(), RoundedCorners(22))
        .diskCacheStrategy(DiskCacheStrategy.ALL)

    // ✅ Para pôsteres:
    private val TMDB_KEY get() = AppGeneralConfig.tmdbApiKey()

    // ✅ cache persistente TMDB (SharedPreferences)
    private val prefs = act.getSharedPreferences("tmdb_poster_cache", Context.MODE_PRIVATE)

    // ============================================================
    // ✅ Base dinâmica por usuário (URL onde estão TODOS os APIs)
    // ============================================================
    private fun getNodeVxEndpointRuntimeFromPrefs(): String {
        // Reads api_base_url from the "iptv" prefs, trims whitespace and strips every trailing
        // slash, so a saved value ending in "//" loses both. A blank value or an exception falls
        // back to the fixed default base.
        return try {
            val sp = act.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            val saved = sp.getString("api_base_url", "")?.trim()?.trimEnd('/')
            if (saved.isNullOrBlank()) "https://backend.example" else saved
        } catch (_: Exception) {
            "https://backend.example"
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val root: LinearLayout = v.findViewById(R.id.rootContinue)
        val poster: ImageView = v.findViewById(R.id.imgPosterContinue)
        val title: TextView = v.findViewById(R.id.txtTitleContinue)
        val progress: ProgressBar = v.findViewById(R.id.progressContinue)
        val progressPercent: TextView = v.findViewById(R.id.progressPercent)
        /**
         * Nullable because findViewById returns null when the layout has no view with this id;
         * binding reaches it only through safe calls.
         */
        val subtitle: TextView? = v.findViewById(R.id.txtSubtitleContinue) // ✅ categoria
        val deviceBadge: TextView? = v.findViewById(R.id.txtDeviceBadge) // 🆕 Badge TV/Mobile
        /**
         * Captured as inflate set them, before any bind; onBindViewHolder restores them after an
         * adult-filtered bind has shrunk the row to 0x0.
         */
        val originalParams: ViewGroup.LayoutParams? = v.layoutParams
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false because RecyclerView adds the view itself.
        val v = inflater.inflate(R.layout.item_continue_watching, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    // ============================================================
    // Helpers
    // ============================================================
    private fun isLogoValida(logo: String?): Boolean {
        // Rejects blank values, the literal "null", anything shorter than 6 characters and
        // anything not starting with "http"; "https" passes by prefix.
        if (logo.isNullOrBlank()) return false
        val v = logo.trim().lowercase(Locale.getDefault())
        if (v == "null") return false
        if (v.length < 6) return false
        return v.startsWith("http")
    }

    private fun cacheKey(type: String, nome: String): String {
        // Keys are lowercased, trimmed and whitespace-collapsed, so ("Series", " Dark  Show ")
        // becomes "series|dark show".
        val t = type.trim().lowercase(Locale.getDefault())
        val n = nome.trim().lowercase(Locale.getDefault())
        return "$t|$n".replace(Regex("\\s+"), " ")
    }

    private fun getCachedPoster(type: String, nome: String): String? {
        return try {
            val k = cacheKey(type, nome)
            // A stored blank string counts as a miss.
            prefs.getString(k, null)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    private fun saveCachedPoster(type: String, nome: String, posterUrl: String) {
        try {
            val k = cacheKey(type, nome)
            // apply() writes in the background; any failure only means the poster is searched
            // again later.
            prefs.edit().putString(k, posterUrl).apply()
        } catch (_: Exception) {}
    }

    private fun extractYearFromTitle(title: String): Int? {
        // The pattern has no word boundaries, so it returns the first 1900–2099 run even when that
        // run sits inside a longer number.
        val m = Regex("(19\\d{2}|20\\d{2})").find(title)
        return try { m?.value?.toInt() } catch (_: Exception) { null }
    }

    /**
     * Removes bracketed and parenthesized text, quality and codec tags, audio and dubbing tags and
     * episode markers, then collapses spaces; for example "Filme X (2010) [HD] Dublado" becomes
     * "Filme X".
     */
    private fun normalizeTitle(raw: String): String {
        var t = raw.trim()
        t = t.replace(Regex("\\[[^\\]]*\\]"), " ")
        t = t.replace(Regex("\\([^\\)]*\\)"), " ")
        t = t.replace(Regex("(?i)\\b(4k|uhd|fhd|hd|sd|hdr|h265|x265|x264|aac|ac3|dts|bluray|bdrip|web-dl|webrip|hdtv|dvdrip|cam|ts)\\b"), " ")
        t = t.replace(Regex("(?i)\\b(dublado|dub|dual|legendado|leg|audio|\u00e1udio|pt-br|ptbr|portugu[e\u00ea]s)\\b"), " ")
        t = t.replace(Regex("(?i)\\b(ep\\.?\\s?\\d+|epis[o\u00f3]dio\\s?\\d+)\\b"), " ")
        t = t.replace(Regex("\\s+"), " ").trim()
        return t
    }

    private fun buildSearchCandidates(nome: String): List<String> {
        val base = normalizeTitle(nome)
        // The year is read from the raw name because normalizeTitle may already have dropped a
        // parenthesized year from base.
        val year = extractYearFromTitle(nome)

        // Candidates are added in order: base, base plus year, text before ":", text before "-",
        // base without years. Duplicates are removed and at most 6 are kept. A blank base gives an
        // empty list, and then no request is made.
        val list = mutableListOf<String>()
        if (base.isNotBlank()) list.add(base)

        if (year != null && base.isNotBlank()) list.add("$base $year")

        if (base.contains(":")) list.add(base.substringBefore(":").trim())
        if (base.contains("-")) list.add(base.substringBefore("-").trim())

        val semAno = base.replace(Regex("(19\\d{2}|20\\d{2})"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        if (semAno.isNotBlank() && semAno != base) list.add(semAno)

        return list.distinct().take(6)
    }

    /**
     * ✅ Busca pôster direto no TMDB (search/movie ou search/tv)
     */
    private fun buscarPosterTMDB(type: String, nome: String, callback: (String?) -> Unit) {
        // On a cache hit the callback runs at once on the caller's thread; otherwise it runs later
        // through mainHandler.
        val cached = getCachedPoster(type, nome)
        if (!cached.isNullOrBlank()) {
            callback(cached)
            return
        }

        val candidates = buildSearchCandidates(nome)
        io.execute {
            try {
                val isSeries = type.lowercase(Locale.getDefault()) == "series"
                val year = extractYearFromTitle(nome)

                val searchUrlBase = if (isSeries) {
                    "https://api.themoviedb.org/3/search/tv"
                } else {
                    "https://api.themoviedb.org/3/search/movie"
                }

                var achou: String? = null

                // Without a match, movie searches are repeated once more without the year filter.
                val tentativas = candidates.map { it to true } +
                    (if (!isSeries && year != null) candidates.map { it to false } else emptyList<Pair<String, Boolean>>())

                // The first candidate whose results include any poster wins and stops the loop;
                // each attempt catches its own exceptions, so a failed request moves on to the
                // next one.
                for ((cand, comAno) in tentativas) {
                    try {
                        if (cand.isBlank()) continue

                        val q = URLEncoder.encode(cand.trim(), "UTF-8")

                        // Only movie searches on the first pass send year; series searches never
                        // do.
                        val url = if (!isSeries && year != null && comAno) {
                            "$searchUrlBase?api_key=$TMDB_KEY&language=${AppLanguageManager.tmdbLanguage()}&query=$q&year=$year"
                        } else {
                            "$searchUrlBase?api_key=$TMDB_KEY&language=${AppLanguageManager.tmdbLanguage()}&query=$q"
                        }

                        val req = Request.Builder().url(url).build()
                        // The call runs synchronously on the pool thread; a blank body skips to
                        // the next candidate.
                        val resp = http.newCall(req).execute().body?.string().orEmpty()
                        if (resp.isBlank()) continue

                        val root = JSONObject(resp)
                        val results = root.optJSONArray("results") ?: continue
                        if (results.length() == 0) continue

                        var bestPoster: String? = null
                        // The starting score is far below any real score, so the first result with
                        // a poster always becomes the best.
                        var bestScore = -999999.0

                        for (i in 0 until results.length()) {
                            val it = results.optJSONObject(i) ?: continue
                            val poster = it.optString("poster_path", "")
                            if (poster.isNullOrBlank()) continue

                            val pop = it.optDouble("popularity", 0.0)
                            val vote = it.optDouble("vote_average", 0.0)

                            val titleTmdb = if (isSeries) it.optString("name", "") else it.optString("title", "")
                            val t1 = normalizeTitle(titleTmdb).lowercase(Locale.getDefault())
                            val t2 = normalizeTitle(cand).lowercase(Locale.getDefault())

                            // título idêntico soma os dois bônus
                            var matchBonus = 0.0
                            if (t1 == t2) matchBonus += 5000.0
                            // Containment is checked in both directions, so a candidate that is a
                            // prefix of the TMDB title still earns the 2000 bonus.
                            if (t1.contains(t2) || t2.contains(t1)) matchBonus += 2000.0

                            // For example, popularity 30, vote 7.5 and a containment-only match
                            // give 30 + 15 + 2000 = 2045. That beats an unrelated title with
                            // popularity 900 and vote 8, which scores 916.
                            val score = (pop) + (vote * 2.0) + matchBonus

                            if (score > bestScore) {
                                bestScore = score
                                // poster_path is appended to the w500 image base.
                                bestPoster = "https://image.tmdb.org/t/p/w500$poster"
                            }
                        }

                        if (!bestPoster.isNullOrBlank()) {
                            achou = bestPoster
                            break
                        }
                    } catch (_: Exception) {
                    }
                }

                // Only hits are cached, so titles with no match are searched again on every bind.
                if (!achou.isNullOrBlank()) saveCachedPoster(type, nome, achou!!)

                // The callback always runs on the main thread, with null when nothing was found.
                mainHandler.post { callback(achou) }
            } catch (_: Exception) {
                mainHandler.post { callback(null) }
            }
        }
    }

    /**
     * ✅ abrir filme buscando a URL no repositório
     * - repo.getMovieByNameLike(nome) -> pega url
     */
    private fun openMovieFromNode(nome: String, logoUrl: String?) {
        thread {
            try {
                // The lookup runs off the main thread; if no URL comes back, the click does
                // nothing and shows nothing.
                val repo = IPTVRepo(act)
                val movie = repo.getMovieByNameLike(nome)
                val playUrl = (movie?.url ?: "").trim()

                if (playUrl.isBlank()) return@thread

                mainHandler.post {
                    try {
                        val i = Intent(act, PlayerActivity::class.java)
                        i.putExtra("url", playUrl)
                        i.putExtra("title", nome)
                        i.putExtra("logo", logoUrl ?: "")
                        // The same logo URL is sent as both the logo and the cover extra.
                        i.putExtra("cover", logoUrl ?: "")
                        act.startActivity(i)
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * ✅ Use on click se quiser garantir URL do servidor
     */
    private fun fetchMovieUrlFromServer(
        ctx: Context,
        title: String,
        onDone: (String) -> Unit
    ) {
        thread {
            val repo = IPTVRepo(ctx)
            val movie = repo.getMovieByNameLike(title)
            val url = movie?.url ?: ""
            onDone(url)
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        holder.itemView.visibility = View.VISIBLE
        // A recycled holder may have been hidden or collapsed by an earlier bind, so visibility
        // and size are restored first; the identity check skips the reassignment when nothing
        // changed.
        holder.originalParams?.let { if (holder.itemView.layoutParams !== it) holder.itemView.layoutParams = it }

        var nome = ""
        var logo: String? = null
        var percent = 0
        var type = ""
        var url = ""
        var canalNome = ""
        var canalLogo = ""
        var category = ""
        var showProgress = false

        // Only ContinueWatchingItem supplies percent, url and channel fields, so movie and series
        // cards never show progress.
        when (item) {

            is MovieItem -> {
                type = "movie"
                nome = item.nome
                logo = item.logo
                url = item.url
                showProgress = false
            }

            is SeriesItem -> {
                type = "series"
                nome = item.nome
                logo = item.logo
                category = item.category
                showProgress = false
            }

            is ContinueWatchingItem -> {
                type = item.type
                nome = item.title
                logo = item.poster
                percent = item.progressPercent
                url = item.url ?: ""
                category = item.category ?: ""
                canalNome = item.channelName ?: ""
                canalLogo = item.channelLogo ?: ""
                showProgress = true
            }

            else -> {
                // Items of an unknown type are hidden but keep their layout params.
                holder.itemView.visibility = View.GONE
                return
            }
        }

        // The placeholder name is also used for the adult check, the poster cache key and the
        // click extras.
        if (nome.isBlank()) nome = "Conte\u00fado"

        // ✅ Filtro de conteúdo adulto
        if (isAdultContent(nome, category)) {
            holder.itemView.visibility = View.GONE
            // A 0x0 size is set as well as GONE so that the filtered row takes no space.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
            return
        }

        // The value is clamped, so 130 shows as 100 and -5 as 0.
        if (percent < 0) percent = 0
        if (percent > 100) percent = 100

        // ✅ TÍTULO
        try { holder.title.text = nome } catch (_: Exception) {}

        // ✅ SUBTÍTULO
        try {
            // Only type "series" after lowercasing shows the category; every other type hides the
            // subtitle.
            val s = type.lowercase(Locale.getDefault())
            val sub = if (s == "series") category else ""
            if (!sub.isNullOrBlank()) {
                holder.subtitle?.text = sub
                holder.subtitle?.visibility = View.VISIBLE
            } else {
                holder.subtitle?.visibility = View.GONE
            }
        } catch (_: Exception) {}
        
        // 🆕 BADGE DE DISPOSITIVO
        try {
            if (item is ContinueWatchingItem && !item.deviceType.isNullOrBlank()) {
                // Any deviceType other than "mobile", ignoring case, shows the TV badge.
                val badge = if (item.deviceType.equals("mobile", ignoreCase = true)) {
                    "\ud83d\udcf1 Mobile"
                } else {
                    "\ud83d\udcfa TV"
                }
                holder.deviceBadge?.text = badge
                holder.deviceBadge?.visibility = View.VISIBLE
            } else {
                holder.deviceBadge?.visibility = View.GONE
            }
        } catch (_: Exception) {}

        // ✅ PROGRESSO
        try {
            // A percent of 0 hides the bar even on continue-watching items.
            if (showProgress && percent > 0) {
                holder.progress.progress = percent
                holder.progress.visibility = View.VISIBLE
                holder.progressPercent.text = "$percent%"
                holder.progressPercent.visibility = View.VISIBLE
            } else {
                holder.progress.visibility = View.GONE
                holder.progressPercent.visibility = View.GONE
            }
        } catch (_: Exception) {}

        // ============================================================
        // ✅ PÔSTER:
        // - usa a logo se for válida
        // - se NÃO for válida: usa TMDB
        // ============================================================
        val posBind = holder.bindingAdapterPosition

        // Normaliza: series/serie/série -> series; qualquer outra coisa -> movie
        val tipoBusca = when (type.lowercase(Locale.getDefault())) {
            "series", "serie", "s\u00e9rie" -> "series"
            else -> "movie"
        }

        // posBind is taken before any async work, so aplicarPoster can drop a result that arrives
        // after the holder was rebound.
        if (isLogoValida(logo)) {
            aplicarPoster(posBind, holder, logo)
        } else {
            // placeholder SEM delay: primeiro tenta cache
            val cached = getCachedPoster(tipoBusca, nome)
            // On a miss the row first shows the error drawable, and then the TMDB search starts.
            if (!cached.isNullOrBlank()) {
                aplicarPoster(posBind, holder, cached)
            } else {
                // deixa em placeholder até vir o TMDB
                aplicarPoster(posBind, holder, null)

                // getCachedPoster runs again inside buscarPosterTMDB; a miss sends the search to
                // the shared pool.
                buscarPosterTMDB(tipoBusca, nome) { tmdbPoster ->
                    if (!tmdbPoster.isNullOrBlank()) {
                        aplicarPoster(posBind, holder, tmdbPoster)
                    } else {
                        // fallback pro logo existente
                        aplicarPoster(posBind, holder, logo)
                    }
                }
            }
        }

        // ============================================================
        // ✅ click -> filme / série / canal
        // ============================================================
        holder.root.setOnClickListener {
            try {
                // "movie", "filme" and any unknown type open through the repository lookup; live
                // types need a non-blank url, otherwise the click does nothing.
                when (type.lowercase(Locale.getDefault())) {

                    "movie", "filme" -> {
                        openMovieFromNode(nome, logo)
                    }

                    "series", "serie", "s\u00e9rie" -> {
                        openSerie(nome, logo, category)
                    }

                    "tv", "live", "canal" -> {
                        if (url.isNotBlank()) {
                            // The channel name and logo fall back to the item title and poster
                            // when blank.
                            openLive(url, nomeLive = canalNome.ifBlank { nome }, logoLive = canalLogo.ifBlank { logo ?: "" })
                        }
                    }

                    else -> {
                        openMovieFromNode(nome, logo)
                    }
                }
            } catch (_: Exception) {}
        }

        // ✅ TV/DPAD click
        holder.root.setOnKeyListener { _, keyCode, event ->
            try {
                // Only ACTION_DOWN is consumed, and performClick runs the same listener as a
                // touch; the UP event returns false.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        holder.root.performClick()
                        return@setOnKeyListener true
                    }
                }
            } catch (_: Exception) {}
            false
        }

        // ✅ Foco/hover visual
        holder.root.setOnFocusChangeListener { v, hasFocus ->
            val sc = if (hasFocus) 1.06f else 1.0f
            try {
                // A focused card grows to 1.06 and rises 20 in Z; losing focus restores the scale
                // and dims the card to 0.94 alpha.
                v.scaleX = sc
                v.scaleY = sc
                v.alpha = if (hasFocus) 1.0f else 0.94f
                v.translationZ = if (hasFocus) 20f else 0f
            } catch (_: Exception) {}
        }
    }

    private fun aplicarPoster(posBind: Int, holder: VH, finalLogo: String?) {
        // The load is skipped when the holder had no position at bind time or now shows a
        // different position. For example, a row bound at 3 and rebound at 10 before TMDB answers
        // drops the result.
        if (posBind == RecyclerView.NO_POSITION) return
        if (holder.bindingAdapterPosition != posBind) return

        try {
            // The request follows the activity lifecycle, and a new into() on the same ImageView
            // cancels the previous request; a failed load shows R.drawable.logo.
            Glide.with(act)
                .load(finalLogo)
                .apply(imgOpts)
                .error(R.drawable.logo)
                .into(holder.poster)
        } catch (_: Exception) {}
    }

    private fun openSerie(name: String, posterUrl: String?, cat: String?) {
        try {
            if (name.isNullOrBlank()) return
            val i = Intent(act, SeriesDetailsActivity::class.java)
            i.putExtra("serie", name)
            i.putExtra("poster", posterUrl ?: "")
            i.putExtra("category", cat)
            // The base URL is read from prefs on each click, so a changed api_base_url applies at
            // once.
            i.putExtra("api_base_url", getNodeVxEndpointRuntimeFromPrefs())
            act.startActivity(i)
        } catch (_: Exception) {}
    }

    private fun openLive(urlLive: String, nomeLive: String, logoLive: String) {
        try {
            // Live items open PlayerActivityTv with their own extra names, canal_nome and
            // canal_logo.
            val i = Intent(act, PlayerActivityTv::class.java)
            i.putExtra("url", urlLive)
            i.putExtra("canal_nome", nomeLive)
            i.putExtra("canal_logo", logoLive)
            i.putExtra("api_base_url", getNodeVxEndpointRuntimeFromPrefs())
            act.startActivity(i)
        } catch (_: Exception) {}
    }
}
