/*
 * Shows one series' details and episodes in two passes: onCreate paints what the intent extras,
 * the local repository and the episodes last saved to disk provide, then loadSeriesInfo fetches
 * the full series info on a background thread and posts the fresh details and episode list back to
 * the main thread. showEpisodes is the single entry point for a new episode list. It rebuilds the
 * season buttons, reselects a season through selectSeason and refreshes the resume button.
 * selectSeason rereads each episode's watch state from preferences every time, which is why
 * onResume calls it again. The fields serie, season and episodes are the shared state that every
 * step reads.
 */
package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * A series' details: poster, backdrop, plot and rating from the server's get_series_info, its
 * seasons (one button each) and the chosen season's episodes as cards (SeriesEpisodeCardAdapter)
 * and as a list with their watch state (EpisodeAdapter); an episode plays in PlayerActivity. The
 * episodes are kept where SerieEpisodesFastLoader reads them, so a second visit shows them at once;
 * TMDBEpisodes adds each episode's still and overview. "Continuar" resumes the last episode watched.
 * Extras: serie / title / name, poster / logo, category, series_id.
 */
class SeriesDetailsActivity : LocalizedActivity() {

    /**
     * episodeTmdb outlives each screen, so a season's TMDB data is fetched once per process;
     * loadEpisodeTmdb fills it and play reads it.
     */
    companion object {
        /** This screen for a catalogue series, with the extras every list puts. */
        fun intentFor(context: Context, series: SeriesItem): Intent = Intent(context, SeriesDetailsActivity::class.java)
            .putExtra("serie", series.nome)
            .putExtra("name", series.nome)
            .putExtra("title", series.nome)
            .putExtra("poster", series.logo)
            .putExtra("logo", series.logo)
            .putExtra("category", series.category)
            .putExtra("series_id", series.seriesId)

        /** TMDB's episode data read this process, by "serie|season|episode". */
        internal val episodeTmdb = ConcurrentHashMap<String, EpisodeTmdbInfo>()
    }

    private lateinit var repo: IPTVRepo
    private lateinit var cardAdapter: SeriesEpisodeCardAdapter
    private lateinit var listAdapter: EpisodeAdapter
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The display name, and also the key for favourites, for the episode cache (through cacheKey)
     * and for episodeTmdb entries; empty until onCreate reads the extras.
     */
    private var serie = ""
    private var poster = ""
    private var category = ""
    /**
     * Can stay blank when neither the extras nor the repository give one; loadSeriesInfo still
     * requests with it.
     */
    private var seriesId = ""
    /**
     * Every season's episodes together; selectSeason filters it by season and showResume searches
     * it by URL.
     */
    private var episodes: List<EpisodeItem> = emptyList()
    /**
     * The selected season; 0 both before any selection and for episodes whose season could not be
     * read.
     */
    private var season = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_details)
        AppAccentManager.applyToActivity(this)
        repo = IPTVRepo(this)

        val extras = intent.extras
        // Returns the first of keys whose extra, as a string, is neither blank nor "0", else "".
        // For example, with title="0" and name="Série A", text("serie", "title", "name") gives
        // "Série A"; a zero series_id counts as missing.
        fun text(vararg keys: String) = keys.firstNotNullOfOrNull { k -> extras?.get(k)?.toString()?.takeIf { it.isNotBlank() && it != "0" } }.orEmpty()
        serie = text("serie", "title", "name")
        poster = text("poster", "logo")
        category = text("category")
        seriesId = text("series_id")
        // Only the gaps left by the extras are filled from the stored series matched by name; a
        // value from the extras always wins.
        repo.getSeriesByNameLike(serie)?.let { stored ->
            if (seriesId.isBlank()) seriesId = stored.seriesId
            if (poster.isBlank()) poster = SeriesLogoSelector(stored)
            if (category.isBlank()) category = stored.category
        }

        findViewById<TextView>(R.id.txtDetailsTitle).text = serie
        findViewById<TextView>(R.id.txtDetailsOverview).text = text("overview")
        // The year comes only from an extra here; loadSeriesInfo later rewrites this line with the
        // server's release year.
        findViewById<TextView>(R.id.txtDetailsMeta).text = listOf(text("year"), category).filter { it.isNotBlank() }.joinToString(" • ")
        // Starts from a rating of 0 until loadSeriesInfo posts the server's rating.
        findViewById<TextView>(R.id.txtDetailsRating).text = "⭐ " + MovieDetailsActivity.ratingText(0f, serie)
        loadImage(R.id.imgDetailsPoster, poster)
        // Without a backdrop extra, the poster also fills the backdrop.
        loadImage(R.id.imgDetailsBackdrop, text("backdrop").ifBlank { poster })
        // The layout is shared with the VOD details; series offer no download here, so the button
        // is hidden.
        findViewById<View>(R.id.btnDetailsDownload).visibility = View.GONE
        findViewById<Button>(R.id.btnDetailsFavorite).apply {
            showFavorite(this)
            // The label is recomputed after the toggle, so it always shows the stored state.
            setOnClickListener { FavoritesManager.toggle(this@SeriesDetailsActivity, serie); showFavorite(this) }
        }

        cardAdapter = SeriesEpisodeCardAdapter { _, episode -> play(episode) }
        findViewById<RecyclerView>(R.id.rvEpisodes).apply {
            layoutManager = LinearLayoutManager(this@SeriesDetailsActivity, RecyclerView.HORIZONTAL, false)
            adapter = cardAdapter
            visibility = View.VISIBLE
        }
        // Starts empty; selectSeason fills both this adapter and the cards.
        listAdapter = EpisodeAdapter(this, ArrayList())
        findViewById<ListView>(R.id.listEpisodes).apply {
            adapter = listAdapter
            visibility = View.VISIBLE
            setOnItemClickListener { _, _, position, _ -> play(listAdapter.getItem(position)) }
        }

        // The saved episodes are shown first, so the screen has content before the network
        // replies; with no cache, showEpisodes hides the season row. The adapters must exist
        // before loadSeriesInfo, because its posted block calls showEpisodes.
        showEpisodes(SerieEpisodesFastLoader.getEpisodes(this, cacheKey()))
        loadSeriesInfo()
    }

    override fun onResume() {
        super.onResume()
        // The watch state changes while the player is in front.
        if (episodes.isNotEmpty()) selectSeason(season)
        // The last episode watched may also have changed, so the play button is recomputed.
        showResume()
    }

    /**
     * Normalised name, used as the fast loader's key and, hashed, as the file name in
     * saveEpisodes; two names that normalise alike share one cache.
     */
    private fun cacheKey(): String = CategoryOrderManager.normalizeName(serie)

    private fun showFavorite(button: Button) {
        button.text = if (FavoritesManager.isFavorite(this, serie)) "★ Favorito" else "☆ Favoritar"
    }

    /**
     * A blank path leaves the view unchanged, and Glide errors are swallowed.
     */
    private fun loadImage(id: Int, image: String) {
        if (image.isBlank()) return
        runCatching { Glide.with(this).load(image).into(findViewById<ImageView>(id)) }
    }

    /** The play button: the last episode watched (continue watching), else the first episode. */
    private fun showResume() {
        // An entry matches on an equal series id when this screen has one, or on an equal name; an
        // entry without a URL to resume never matches.
        val last = repo.listContinueWatchingSeries().firstOrNull {
            (seriesId.isNotBlank() && it.seriesId == seriesId || it.nome == serie) && it.continueUrl.isNotBlank()
        }
        // The URL is looked up among the known episodes to get its season and episode. When it is
        // not among them, for example before any list has loaded, a placeholder with season 0
        // still resumes that URL.
        val resume = last?.let { cw -> episodes.firstOrNull { it.url == cw.continueUrl } ?: EpisodeItem(0, 0, cw.continueUrl, cw.logo) }
        findViewById<Button>(R.id.btnDetailsPlay).apply {
            text = when {
                resume == null -> "▶ Assistir"
                // For example, season 2 episode 5 gives "▶ Continuar T02E05".
                resume.season > 0 -> "▶ Continuar T${resume.season.toString().padStart(2, '0')}E${resume.episode.toString().padStart(2, '0')}"
                else -> "▶ Continuar"
            }
            // Hidden only when there is neither a resume point nor any episode.
            visibility = if (resume == null && episodes.isEmpty()) View.GONE else View.VISIBLE
            // Without a resume point it falls back to the first episode, which after sorting is
            // the lowest season and episode.
            setOnClickListener { (resume ?: episodes.firstOrNull())?.let(::play) }
        }
    }

    /**
     * Any failure in the request or the Gson parse ends the thread quietly, leaving the cached
     * episodes and the extras on screen.
     */
    private fun loadSeriesInfo() {
        thread(name = "series-details") {
            val response = runCatching {
                Gson().fromJson(MovieDetailsActivity.xtreamDetail(this, "series", seriesId), SeriesInfoResponse::class.java)
            }.getOrNull() ?: return@thread
            // The saved login is used to build each episode's stream URL.
            val creds = AuthSessionManager.getSavedCredentials(this)
            // The server groups episodes under season keys. An episode without an id is dropped,
            // and its season comes from the episode itself, else from the key when numeric, else
            // 0; for example, key "2" with no episode season gives season 2.
            val items = response.episodes.orEmpty().flatMap { (seasonKey, list) ->
                list.mapNotNull { ep ->
                    val id = ep.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    EpisodeItem(
                        season = ep.season ?: seasonKey.toIntOrNull() ?: 0,
                        episode = ep.episodeNum ?: 0,
                        url = XtreamUrlBuilder.stream(creds.dns, creds.username, creds.password, "series", id, ep.containerExtension),
                        logo = ep.info?.movieImage.orEmpty(),
                        title = ep.title.orEmpty()
                    )
                }
            }.sortedWith(compareBy<EpisodeItem> { it.season }.thenBy { it.episode })
            // Saved on this thread, already sorted by season then episode, so the cache and the
            // screen share one order.
            saveEpisodes(items)
            val info = response.info
            // Server values, with this screen's values as fallback. The backdrop prefers a TMDB
            // backdrop from the repository (by id, then by name) over the server's first non-blank
            // backdrop path.
            val full = SeriesInfoFull(
                nome = info?.name.orEmpty().ifBlank { serie },
                poster = info?.cover.orEmpty(),
                categoria = info?.genre.orEmpty().ifBlank { category },
                plot = info?.plot.orEmpty(),
                rating = info?.rating?.toFloatOrNull() ?: 0f,
                backdrop = (repo.getSeriesBackdropTmdb(seriesId) ?: repo.getSeriesBackdropTmdb(serie))
                    ?: info?.backdropPath?.firstOrNull { it.isNotBlank() }.orEmpty()
            )
            // The first four characters of the release date, e.g. "2019-05-01" gives "2019"; ""
            // when absent.
            val year = info?.releaseDate.orEmpty().take(4)
            ui.post {
                // The activity may have closed while the request ran; its views are then left
                // alone.
                if (isFinishing || isDestroyed) return@post
                if (full.plot.isNotBlank()) findViewById<TextView>(R.id.txtDetailsOverview).text = full.plot
                findViewById<TextView>(R.id.txtDetailsMeta).text = listOf(year, full.categoria).filter { it.isNotBlank() }.joinToString(" • ")
                findViewById<TextView>(R.id.txtDetailsRating).text = "⭐ " + MovieDetailsActivity.ratingText(full.rating, serie)
                // The server poster is used only when none was known; the field is set as well, so
                // play passes it on.
                if (poster.isBlank()) poster = full.poster.also { loadImage(R.id.imgDetailsPoster, it) }
                loadImage(R.id.imgDetailsBackdrop, full.backdrop)
                // An empty server list keeps whatever the cache showed.
                if (items.isNotEmpty()) showEpisodes(items)
            }
        }
    }

    /** Where SerieEpisodesFastLoader reads them: files/iptv_cache/series_eps/<hash of the name>.json. */
    private fun saveEpisodes(items: List<EpisodeItem>) {
        // An empty list is never written, so an empty reply cannot wipe an earlier cache.
        if (items.isEmpty()) return
        runCatching {
            val dir = File(filesDir, "iptv_cache/series_eps").apply { mkdirs() }
            val arr = JSONArray()
            items.forEach {
                // Titles are not stored, so cached episodes have no title until the server list
                // replaces them.
                arr.put(JSONObject().put("season", it.season).put("episode", it.episode).put("url", it.url).put("logo", it.logo))
            }
            // Write errors are ignored. The name is cacheKey().hashCode(), which may be negative,
            // e.g. "-12345.json".
            File(dir, "${cacheKey().hashCode()}.json").writeText(arr.toString())
        }
    }

    /**
     * Replaces the whole episode state; the season buttons follow first-appearance order, which is
     * ascending for sorted lists.
     */
    private fun showEpisodes(items: List<EpisodeItem>) {
        episodes = items
        val seasons = items.map { it.season }.distinct()
        val row = findViewById<LinearLayout>(R.id.layoutSeasons)
        row.removeAllViews()
        seasons.forEach { number ->
            row.addView(Button(this).apply {
                text = "Temporada $number"
                isAllCaps = false
                setOnClickListener { selectSeason(number) }
            })
        }
        row.visibility = if (seasons.isEmpty()) View.GONE else View.VISIBLE
        // Keeps the current season when the new list still has it (e.g. when the server list
        // replaces the cached one), else takes the first season, else 0 for an empty list.
        selectSeason(if (season in seasons) season else seasons.firstOrNull() ?: 0)
        // Run after the list is set, so the resume point can be matched to an episode and get its
        // season and episode.
        showResume()
    }

    private fun selectSeason(number: Int) {
        season = number
        val inSeason = episodes.filter { it.season == number }
        // Watch state is read from the series_cache preferences, keyed by episode URL.
        val prefs = getSharedPreferences("series_cache", Context.MODE_PRIVATE)
        cardAdapter.submitList(inSeason.map { ep ->
            val pos = prefs.getLong("series_pos_${ep.url}", 0L)
            // Position and duration give the percent, e.g. 1,200,000 of 2,400,000 gives 50.
            // Without both values it is 0. The multiplication happens in Long before the division.
            val dur = prefs.getLong("series_dur_${ep.url}", 0L)
            SeriesEpisodeCardModel(
                item = ep,
                watched = prefs.getBoolean("series_done_${ep.url}", false),
                progressPercent = if (pos > 0L && dur > 0L) (pos * 100L / dur).toInt() else 0,
                continueWatching = pos > 0L
            )
        })
        // The list adapter takes plain episodes, while the cards take models carrying their watch
        // state.
        listAdapter.setItems(inSeason)
        // An empty season needs no TMDB lookup.
        if (inSeason.isNotEmpty()) loadEpisodeTmdb(number)
    }

    /** TMDB's stills and overviews of a season, once per process. */
    private fun loadEpisodeTmdb(number: Int) {
        // Any key with this series and season skips the fetch. The trailing "|" keeps season 1
        // ("A|1|") from matching season 10 ("A|10|"). A season where nothing was found stores no
        // key, so it is fetched again on its next selection.
        if (episodeTmdb.keys.any { it.startsWith("$serie|$number|") }) return
        TMDBEpisodes.fetchEpisodes(serie, number) { found ->
            found.forEach { (code, ep) ->
                val episode = code.removePrefix("E").toIntOrNull() ?: return@forEach
                episodeTmdb["$serie|$number|$episode"] = EpisodeTmdbInfo(
                    cacheKey(), number, episode, ep.image.orEmpty(), "", ep.overview.orEmpty(), 0f, "", System.currentTimeMillis()
                )
            }
        }
    }

    private fun play(episode: EpisodeItem) {
        // A blank URL cannot play, so the tap is ignored.
        if (episode.url.isBlank()) return
        val tmdb = episodeTmdb["$serie|${episode.season}|${episode.episode}"]
        // For example, season 1 episode 3 gives "T01E03".
        val code = "T${episode.season.toString().padStart(2, '0')}E${episode.episode.toString().padStart(2, '0')}"
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", episode.url)
                .putExtra("title", if (episode.season > 0) "$serie - $code" else serie)
                .putExtra("logo", poster)
                .putExtra("cover", tmdb?.stillPath?.takeIf { it.isNotBlank() } ?: episode.logo.ifBlank { poster })
                .putExtra("serie", serie)
                .putExtra("series_id", seriesId)
                .putExtra("category", category)
                .putExtra("season", episode.season)
                .putExtra("episode", episode.episode)
        )
    }
}
