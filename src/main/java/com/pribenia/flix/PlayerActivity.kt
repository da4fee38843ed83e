/*
 * Plays one movie or episode URL in an ExoPlayer it builds itself, starting at the position kept
 * in the continue-watching list and writing the position back on every pause. onCreate resolves
 * the URL, wires the favourite button, builds the player and attaches it to the view before the
 * blank-URL check, so onPause and onDestroy always find an initialised player. saveProgress writes
 * to IPTVRepo and then pushes the same values to ContinueWatchingSyncManager. Whether the item
 * counts as an episode depends only on a non-blank "serie" extra.
 */
package com.pribenia.flix

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

/**
 * Player de filme ou episódio (extras url, title, logo, cover; um episódio traz também serie,
 * category e series_id). Retoma do ponto salvo em "Continuar assistindo" e grava a posição ao sair
 * (IPTVRepo + ContinueWatchingSyncManager).
 */
class PlayerActivity : LocalizedActivity() {

    private lateinit var player: ExoPlayer
    private lateinit var loading: View
    private lateinit var error: TextView
    private lateinit var favorite: TextView
    private val repo by lazy { IPTVRepo(this) }
    private var url = ""
    private var title = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // The resolved URL, not the raw extra, is the key that savedPosition and saveProgress
        // compare against stored entries.
        url = XtreamPlaybackUrlResolver.resolve(this, intent.getStringExtra("url"))
        title = intent.getStringExtra("title").orEmpty()
        loading = findViewById(R.id.playerLoading)
        error = findViewById(R.id.txtPlayerError)
        favorite = findViewById(R.id.btnPlayerFavorite)
        findViewById<TextView>(R.id.txtPlayerTitle).text = title
        // Episodes are favourited under the series name and everything else under its title, so
        // toggling from any episode of series "X" marks "X".
        val favoriteName = intent.getStringExtra("serie")?.takeIf { it.isNotBlank() } ?: title
        favorite.text = if (FavoritesManager.isFavorite(this, favoriteName)) "★ Favorito" else "☆ Favoritar"
        favorite.setOnClickListener {
            FavoritesManager.toggle(this, favoriteName)
            favorite.text = if (FavoritesManager.isFavorite(this, favoriteName)) "★ Favorito" else "☆ Favoritar"
        }

        // Connect and read timeouts are 15 s and 20 s.
        player = ExoPlayer.Builder(this)
            .setLoadControl(TvPlaybackTuner.buildLoadControl(this, forLive = false, forWarm = false))
            .setMediaSourceFactory(DefaultMediaSourceFactory(PlaybackDataSourceFactory.create(this, 15_000, 20_000)))
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                loading.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            }

            override fun onPlayerError(e: PlaybackException) {
                loading.visibility = View.GONE
                error.text = "Não foi possível reproduzir este conteúdo"
                error.visibility = View.VISIBLE
                Toast.makeText(this@PlayerActivity, "Falha ao reproduzir: ${e.errorCodeName}", Toast.LENGTH_SHORT).show()
            }
        })
        findViewById<PlayerView>(R.id.playerView).player = player
        // With no URL the player stays attached but is never prepared, and saveProgress returns
        // early for the same blank check.
        if (url.isBlank()) {
            error.text = "Conteúdo sem endereço de reprodução"
            error.visibility = View.VISIBLE
            return
        }
        loading.visibility = View.VISIBLE
        // Starts at savedPosition, which is 0 when no entry matches or the lookup throws.
        player.setMediaItem(MediaItem.fromUri(url), savedPosition())
        player.playWhenReady = true
        player.prepare()
    }

    override fun onPause() {
        // Progress is saved before the player pauses, so it is kept whenever the screen leaves the
        // foreground, not only when it closes.
        saveProgress()
        player.pause()
        super.onPause()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    private fun isEpisode() = !intent.getStringExtra("serie").isNullOrBlank()

    /** Where "Continuar assistindo" left this title (0 when it is not there). */
    private fun savedPosition(): Long = runCatching {
        if (isEpisode()) {
            // Episodes are matched by their continueUrl and movies by url, both against the
            // resolved URL.
            repo.listContinueWatchingSeries().firstOrNull { it.continueUrl == url }?.continuePosition
        } else {
            repo.listContinueWatchingMovies().firstOrNull { it.url == url }?.continuePosition
        }
    }.getOrNull() ?: 0L

    private fun saveProgress() {
        if (url.isBlank()) return
        val position = player.currentPosition
        // ExoPlayer reports a negative duration while it is unknown, so it is stored as 0.
        val duration = player.duration.coerceAtLeast(0L)
        // A position of 0 means nothing was watched, so no entry is created or overwritten.
        if (position <= 0L) return
        // The cover is preferred over the logo, and the logo is used only when the cover is
        // missing or blank.
        val logo = intent.getStringExtra("cover")?.takeIf { it.isNotBlank() } ?: intent.getStringExtra("logo").orEmpty()
        if (isEpisode()) {
            val serie = intent.getStringExtra("serie").orEmpty()
            val category = intent.getStringExtra("category").orEmpty()
            repo.saveContinueWatchingSeries(
                SeriesItem(serie, logo, category, intent.getStringExtra("series_id").orEmpty(), null, url, position, duration)
            )
            ContinueWatchingSyncManager.push(this, "series", serie, logo, url, category, position, duration, episodeTitle = title)
        } else {
            // A name match counts only if its URL equals the playing one, so a different film with
            // a similar name cannot lend its category or id; a lookup failure counts as no match.
            val movie = runCatching { repo.getMovieByNameLike(title) }.getOrNull()?.takeIf { it.url == url }
            val category = movie?.category ?: intent.getStringExtra("category").orEmpty()
            repo.saveContinueWatchingMovie(
                MovieItem(title, logo, url, category, movie?.movieId.orEmpty(), continuePosition = position, continueDuration = duration)
            )
            ContinueWatchingSyncManager.push(this, "movie", title, logo, url, category, position, duration)
        }
    }
}
