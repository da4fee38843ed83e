/*
 * Shows a movie's details from the intent extras straight away and fills any gaps from the local
 * catalogue. It then refines the text and images with the server's vod info, fetched on a
 * background thread. A process-wide map keyed by movie id, or by title, holds the parsed details,
 * so reopening a movie skips the fetch; XtreamDetailCache keeps the raw JSON. Play, favourite and
 * download all use the url, title and poster resolved in onCreate, and the play label is refreshed
 * on each resume.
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
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Request

/**
 * A movie's details: poster, backdrop, overview, year, category and rating from the Xtream server's
 * get_vod_info (kept in XtreamDetailCache, and in memory as a TmdbDetailsCache), play
 * (PlayerActivity), favourite (FavoritesManager) and download (ContentDownloadHelper).
 * Extras: title / titulo / name, logo / poster / poster_url, url, category, movie_id / stream_id,
 * and from the launcher overview, backdrop, year.
 */
class MovieDetailsActivity : LocalizedActivity() {

    companion object {
        /** This screen for a catalogue movie, with the extras every list puts. */
        fun intentFor(context: Context, movie: MovieItem): Intent = Intent(context, MovieDetailsActivity::class.java)
            .putExtra("title", movie.nome)
            .putExtra("titulo", movie.nome)
            .putExtra("name", movie.nome)
            .putExtra("logo", movie.logo)
            .putExtra("poster", movie.logo)
            .putExtra("poster_url", movie.logo)
            .putExtra("url", movie.url)
            .putExtra("category", movie.category)
            .putExtra("movie_id", movie.movieId)

        /** Details already read this process, by movie id (else title). */
        internal val detailsMemory = ConcurrentHashMap<String, TmdbDetailsCache>()

        /** The server's detail JSON (get_vod_info / get_series_info) of one title, cached for a day. */
        internal fun xtreamDetail(context: Context, kind: String, itemId: String): String? {
            // A blank id returns null before the cache or the network is touched.
            if (itemId.isBlank()) return null
            XtreamDetailCache.get(context, kind, itemId)?.let { return it }
            val creds = AuthSessionManager.getSavedCredentials(context)
            // Only the saved session's account is used for this request.
            if (!creds.isComplete()) return null
            val action = if (kind == "movie") "get_vod_info" else "get_series_info"
            val param = if (kind == "movie") "vod_id" else "series_id"
            // Kind "movie" requests get_vod_info with vod_id; any other kind requests
            // get_series_info with series_id.
            val url = XtreamUrlBuilder.playerApi(creds.dns, creds.username, creds.password, action, mapOf(param to itemId))
            return runCatching {
                // callTimeout caps the whole call at 15 seconds, and any exception becomes null
                // through runCatching. A non-2xx reply returns null from xtreamDetail directly and
                // is not cached.
                AppHttpClientFactory.newXtreamBuilder(context).callTimeout(15, TimeUnit.SECONDS).build()
                    .newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                        if (!response.isSuccessful) return null
                        response.body?.string()?.also { XtreamDetailCache.put(context, kind, itemId, it) }
                    }
            }.getOrNull()
        }

        /** "7.1" from a rating of 0–10; none (or 0) gives TmdbRatingFallback's number for the title. */
        internal fun ratingText(rating: Float, title: String): String =
            if (rating > 0f) String.format(Locale.US, "%.1f", rating.coerceAtMost(10f)) else TmdbRatingFallback.number(title)
    }

    private lateinit var repo: IPTVRepo
    private val ui = Handler(Looper.getMainLooper())
    private var title = ""
    private var poster = ""
    private var url = ""
    private var category = ""
    private var movieId = ""
    private var backdrop = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_details)
        AppAccentManager.applyToActivity(this)
        repo = IPTVRepo(this)

        val extras = intent.extras
        // Takes the first of keys whose string form is neither blank nor "0". Because any extra
        // type is read through toString, a numeric id of 0 counts as missing.
        fun text(vararg keys: String) = keys.firstNotNullOfOrNull { k -> extras?.get(k)?.toString()?.takeIf { it.isNotBlank() && it != "0" } }.orEmpty()
        title = text("title", "titulo", "name")
        poster = text("poster", "poster_url", "logo")
        url = text("url")
        category = text("category")
        movieId = text("movie_id", "stream_id")
        backdrop = text("backdrop")
        // The catalogue completes what the caller did not send (the launcher sends no url).
        val stored = repo.getMovieById(movieId) ?: if (url.isBlank() || movieId.isBlank()) repo.getMovieByNameLike(title) else null
        if (stored != null) {
            if (title.isBlank()) title = stored.nome
            if (poster.isBlank()) poster = MovieLogoSelector(stored)
            if (url.isBlank()) url = stored.url
            if (category.isBlank()) category = stored.category
            if (movieId.isBlank()) movieId = stored.movieId
        }

        findViewById<TextView>(R.id.txtDetailsTitle).text = title
        findViewById<TextView>(R.id.txtDetailsOverview).text = text("overview")
        // A rating of 0 shows the fallback number until the server's details arrive.
        showMeta(text("year"), category, 0f)
        loadImage(R.id.imgDetailsPoster, poster)
        loadImage(R.id.imgDetailsBackdrop, backdrop.ifBlank { poster })

        findViewById<Button>(R.id.btnDetailsPlay).apply {
            setOnClickListener { play() }
            requestFocus()
        }
        findViewById<Button>(R.id.btnDetailsFavorite).apply {
            showFavorite(this)
            // Favourites are keyed by title, so the toggle uses the title resolved above.
            setOnClickListener { FavoritesManager.toggle(this@MovieDetailsActivity, title); showFavorite(this) }
        }
        findViewById<Button>(R.id.btnDetailsDownload).apply {
            visibility = if (url.isBlank()) View.GONE else View.VISIBLE
            setOnClickListener {
                ContentDownloadHelper.startVideoDownload(this@MovieDetailsActivity, url, title, type = "movie", cover = poster, backdrop = backdrop)
            }
        }
        loadDetails()
    }

    override fun onResume() {
        super.onResume()
        // Back from the player, the position it stored makes it "Continuar".
        val resume = repo.listContinueWatchingMovies().any { it.url == url && it.continuePosition > 0L }
        findViewById<Button>(R.id.btnDetailsPlay).text = if (resume) "▶ Continuar" else "▶ Assistir"
    }

    private fun showFavorite(button: Button) {
        button.text = if (FavoritesManager.isFavorite(this, title)) "★ Favorito" else "☆ Favoritar"
    }

    private fun showMeta(year: String, genre: String, rating: Float) {
        // Blank parts are dropped: year 2019 with genre Drama gives "2019 • Drama", and a blank
        // year gives just "Drama".
        findViewById<TextView>(R.id.txtDetailsMeta).text = listOf(year, genre).filter { it.isNotBlank() }.joinToString(" • ")
        findViewById<TextView>(R.id.txtDetailsRating).text = "⭐ " + ratingText(rating, title)
    }

    private fun loadImage(id: Int, image: String) {
        if (image.isBlank()) return
        // Any failure while loading the image is ignored.
        runCatching { Glide.with(this).load(image).into(findViewById<ImageView>(id)) }
    }

    /** The server's vod info, read once per process; what it lacks keeps the extras' values. */
    private fun loadDetails() {
        val key = movieId.ifBlank { title }
        // A cached entry is applied on the main thread immediately, with no fetch.
        detailsMemory[key]?.let { apply(it); return }
        thread(name = "movie-details") {
            val info = runCatching {
                // When xtreamDetail returns null, Gson returns null too and the thread ends,
                // leaving the values from the extras.
                Gson().fromJson(xtreamDetail(this, "movie", movieId), VodInfoResponse::class.java)?.info
            }.getOrNull() ?: return@thread
            val details = TmdbDetailsCache(
                overview = info.plot.orEmpty(),
                releaseDate = info.releaseDate.orEmpty(),
                rating = info.rating?.toFloatOrNull() ?: 0f,
                tmdbId = 0,
                logoUrl = info.movieImage.orEmpty(),
                // TMDB's backdrop, when the home's warm-up stored one for this title, comes first.
                backdropUrl = (repo.getMovieBackdropTmdb(movieId) ?: repo.getMovieBackdropTmdb(title))
                    ?: info.backdropPath?.firstOrNull { it.isNotBlank() }.orEmpty(),
                updatedAt = System.currentTimeMillis()
            )
            detailsMemory[key] = details
            // Posted to the main thread and skipped if the screen is closing. The memory entry is
            // kept either way, for the next opening.
            ui.post { if (!isFinishing && !isDestroyed) apply(details) }
        }
    }

    private fun apply(details: TmdbDetailsCache) {
        if (details.overview.isNotBlank()) findViewById<TextView>(R.id.txtDetailsOverview).text = details.overview
        // The year becomes the first four characters of releaseDate, so 2019-05-01 gives 2019.
        showMeta(details.releaseDate.take(4), category, details.rating)
        // The server's image is used only when no poster was found earlier.
        if (poster.isBlank() && details.logoUrl.isNotBlank()) {
            poster = details.logoUrl
            loadImage(R.id.imgDetailsPoster, poster)
        }
        // A backdrop from the details replaces the current one whenever it is present.
        if (details.backdropUrl.isNotBlank()) {
            backdrop = details.backdropUrl
            loadImage(R.id.imgDetailsBackdrop, backdrop)
        }
    }

    private fun play() {
        if (url.isBlank()) return
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", url)
                .putExtra("title", title)
                .putExtra("logo", poster)
                .putExtra("cover", poster)
        )
    }
}
