/*
 * A full-screen live channel player that owns no player: playback runs through
 * SharedPlayerManager, which this activity registers with as UiCallback and attaches its
 * PlayerView to. onCreate builds the playlist from intent extras and then either reuses the shared
 * player or starts the chosen entry. onResume and onPause re-attach and detach it, and onDestroy
 * clears the callback and full-screen warm mode. The manager's callbacks drive the loading overlay
 * and showChannel, which updates labels, records the channel and fetches its EPG. Key presses
 * switch channels or open and close the channel list overlay.
 */
package com.pribenia.flix

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.ui.PlayerView

/**
 * Player ao vivo em tela cheia: toca pelo SharedPlayerManager o canal do intent (url, canal_nome,
 * canal_logo) com a lista play_list_* como playlist; cima/baixo trocam de canal, OK abre a lista
 * (Premium4LiveChannelAdapter), o botão de estrela favorita o canal e "Guia" abre o EpgGuideDialog.
 */
class PlayerActivityTv : LocalizedActivity(), SharedPlayerManager.UiCallback {

    private lateinit var playerView: PlayerView
    private lateinit var loading: View
    private lateinit var loadingText: TextView
    private lateinit var channelName: TextView
    private lateinit var channelLogo: ImageView
    private lateinit var epgNow: TextView
    private lateinit var favorite: TextView
    private lateinit var channelList: ListView
    private lateinit var listAdapter: Premium4LiveChannelAdapter
    /**
     * Set once in onCreate and never empty, because readPlaylist returns either one fallback entry
     * or one entry per URL.
     */
    private var playlist: List<SharedPlayerManager.ChannelEntry> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_tv)
        playerView = findViewById(R.id.playerView)
        loading = findViewById(R.id.playerLoading)
        loadingText = findViewById(R.id.txtPlayerLoading)
        channelName = findViewById(R.id.txtPlayerChannel)
        channelLogo = findViewById(R.id.imgPlayerLogo)
        epgNow = findViewById(R.id.txtPlayerEpg)
        favorite = findViewById(R.id.btnPlayerFavorite)
        channelList = findViewById(R.id.listPlayerChannels)

        playlist = readPlaylist()
        // The index is clamped into the playlist, so with 3 channels an index of 7 becomes 2 and
        // an index of -1 becomes 0.
        val index = intent.getIntExtra("play_list_index", 0).coerceIn(0, (playlist.size - 1).coerceAtLeast(0))
        // Picking a row hides the overlay and hands the position to the manager, which plays it
        // from the playlist set below.
        listAdapter = Premium4LiveChannelAdapter(this, playlist.map { it.toLiveItem() }) { _, position ->
            channelList.visibility = View.GONE
            SharedPlayerManager.playIndex(this, position)
        }
        channelList.adapter = listAdapter
        favorite.setOnClickListener { toggleFavorite() }
        findViewById<View>(R.id.btnPlayerGuide).setOnClickListener { openGuide() }

        // The callback and playlist are registered before any playback call in this method.
        SharedPlayerManager.setUiCallback(this)
        SharedPlayerManager.setFullScreenWarmEnabled(true)
        SharedPlayerManager.setPlaylist(playlist, index)
        val entry = playlist.getOrNull(index)
        if (entry != null) {
            // The running stream is reused only when the caller asks for it and the manager is
            // already on this entry's URL; otherwise the entry is started again.
            if (intent.getBooleanExtra("reuse_shared_player", false) && SharedPlayerManager.isCurrentUrl(entry.url)) {
                SharedPlayerManager.resumeAndAttach(this, playerView, true)
            } else {
                SharedPlayerManager.playEntry(this, entry, index)
            }
        }
        // The view is attached after either branch.
        SharedPlayerManager.attachToView(this, playerView, isFullScreen = true)
        showChannel()
    }

    override fun onResume() {
        super.onResume()
        SharedPlayerManager.setUiCallback(this)
        // onPause detached the player, so each resume registers the callback again and
        // re-attaches.
        SharedPlayerManager.resumeAndAttach(this, playerView, true)
    }

    override fun onPause() {
        SharedPlayerManager.pauseAndDetach()
        super.onPause()
    }

    override fun onDestroy() {
        SharedPlayerManager.clearUiCallback(this)
        // Turns off the warm mode enabled in onCreate.
        SharedPlayerManager.setFullScreenWarmEnabled(false)
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Channel keys act only while the list is hidden; while it is shown they go to the
        // ListView.
        if (event.action == KeyEvent.ACTION_DOWN && channelList.visibility != View.VISIBLE) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                    SharedPlayerManager.movePrevious(this)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    SharedPlayerManager.moveNext(this)
                    return true
                }
                // OK on the star or "Guia" presses it; elsewhere it opens the play list.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (playlist.size > 1 && !favorite.isFocused && !findViewById<View>(R.id.btnPlayerGuide).isFocused) {
                    // The list opens with the playing row marked and selected, using row 0 if the
                    // manager reports a negative index.
                    listAdapter.setCurrentPlayingUrl(SharedPlayerManager.currentUrl)
                    channelList.visibility = View.VISIBLE
                    channelList.setSelection(SharedPlayerManager.getCurrentIndex().coerceAtLeast(0))
                    channelList.requestFocus()
                    return true
                }
            }
        }
        // Back while the list is open only closes the list instead of leaving the player.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK && channelList.visibility == View.VISIBLE) {
            channelList.visibility = View.GONE
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onShowLoading(reason: String) {
        // Posted with runOnUiThread so that the view changes run on the main thread even when the
        // manager calls from another thread.
        runOnUiThread {
            // Reason "switch" shows the channel-change text; any other reason shows the generic
            // one.
            loadingText.text = if (reason == "switch") "Carregando canal..." else "Carregando..."
            loading.visibility = View.VISIBLE
        }
    }

    override fun onHideLoading() {
        runOnUiThread { loading.visibility = View.GONE }
    }

    override fun onChannelChanged() {
        showChannel()
    }

    /** Name, logo, now/next and the favourite mark of the playing channel; it is remembered as the last one. */
    private fun showChannel() {
        // Uses the manager's current entry, falls back to the playlist item at its index, and does
        // nothing if neither exists.
        val entry = SharedPlayerManager.getCurrentEntry() ?: playlist.getOrNull(SharedPlayerManager.getCurrentIndex()) ?: return
        channelName.text = entry.name
        ChannelLogoLoader.load(this, channelLogo, entry.logo, 128, 128)
        favorite.text = if (FavoritesManager.isFavorite(this, entry.name)) "★ Favorito" else "☆ Favoritar"
        listAdapter.setCurrentPlayingUrl(entry.url)
        val item = entry.toLiveItem()
        LiveActivity.rememberChannel(this, item)
        // Cleared first so the previous channel's programme is not shown while the fetch runs or
        // when it is skipped.
        epgNow.text = ""
        val creds = AuthSessionManager.getSavedCredentials(this)
        // Without complete saved credentials no EPG is requested and the line stays empty.
        if (!creds.isComplete()) return
        EpgManager.fetchEpgAsync(item, creds.dns, creds.username, creds.password) { result ->
            runOnUiThread {
                // A reply that arrives after the channel changed is dropped; the check compares
                // channel names.
                if (result == null || SharedPlayerManager.currentName != entry.name) return@runOnUiThread
                // Blank parts are left out, giving "Agora: A  •  A seguir: B", or just "Agora: A"
                // when nothing is listed next.
                epgNow.text = listOfNotNull(
                    result.currentProgram?.takeIf { it.isNotBlank() }?.let { "Agora: $it" },
                    result.nextProgram?.takeIf { it.isNotBlank() }?.let { "A seguir: $it" }
                ).joinToString("  •  ")
            }
        }
    }

    private fun toggleFavorite() {
        // With no channel name, pressing the star does nothing.
        val name = SharedPlayerManager.currentName.ifBlank { return }
        FavoritesManager.toggle(this, name)
        val now = FavoritesManager.isFavorite(this, name)
        favorite.text = if (now) "★ Favorito" else "☆ Favoritar"
        Toast.makeText(this, if (now) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
    }

    /** The whole guide of the playing channel; a chosen programme becomes a reminder (EPGScheduler). */
    private fun openGuide() {
        val entry = SharedPlayerManager.getCurrentEntry() ?: return
        val creds = AuthSessionManager.getSavedCredentials(this)
        // The listing's timestamps are in seconds and are multiplied by 1000, so 3600 becomes
        // 3600000 ms. The item is saved with id 0 and scheduled with the id the repo returns.
        EpgGuideDialog.show(this, entry.toLiveItem(), creds.dns, creds.username, creds.password) { listing ->
            val item = EPGAgendamento(
                0, entry.name, entry.logo, entry.url, EpgManager.decodeTitle(listing.title).orEmpty(),
                listing.startTimestamp * 1000L, listing.stopTimestamp * 1000L, "agendado"
            )
            val id = IPTVRepo(this).salvarAgendamentoEPG(item)
            EPGScheduler.schedule(this, item.copy(id = id))
        }
    }

    private fun readPlaylist(): List<SharedPlayerManager.ChannelEntry> {
        val urls = intent.getStringArrayListExtra("play_list_urls")
        // Falls back to a single channel from the plain extras when play_list_enabled is false or
        // the URL list is missing or empty; the flag defaults to whether URLs were sent.
        if (!intent.getBooleanExtra("play_list_enabled", !urls.isNullOrEmpty()) || urls.isNullOrEmpty()) {
            return listOf(
                SharedPlayerManager.ChannelEntry(
                    url = intent.getStringExtra("url").orEmpty(),
                    name = intent.getStringExtra("canal_nome").orEmpty(),
                    logo = intent.getStringExtra("canal_logo").orEmpty(),
                    category = intent.getStringExtra("play_list_category").orEmpty(),
                    epgAlias = intent.getStringExtra("canal_epg").orEmpty(),
                    streamId = intent.getIntExtra("canal_stream_id", 0),
                    epgChannelId = intent.getStringExtra("canal_epg_channel_id").orEmpty(),
                    categoryId = intent.getStringExtra("canal_category_id").orEmpty()
                )
            )
        }
        // The other lists run parallel to the URLs by index; a shorter list gives an empty string
        // or 0, and a missing category falls back to play_list_category.
        fun strings(key: String) = intent.getStringArrayListExtra(key).orEmpty()
        val names = strings("play_list_names")
        val logos = strings("play_list_logos")
        val categories = strings("play_list_categories")
        val aliases = strings("play_list_epg_aliases")
        val epgIds = strings("play_list_epg_channel_ids")
        val categoryIds = strings("play_list_category_ids")
        val streamIds = intent.getIntegerArrayListExtra("play_list_stream_ids").orEmpty()
        val category = intent.getStringExtra("play_list_category").orEmpty()
        return urls.mapIndexed { i, url ->
            SharedPlayerManager.ChannelEntry(
                url = url,
                name = names.getOrNull(i).orEmpty(),
                logo = logos.getOrNull(i).orEmpty(),
                category = categories.getOrNull(i) ?: category,
                epgAlias = aliases.getOrNull(i).orEmpty(),
                streamId = streamIds.getOrNull(i) ?: 0,
                epgChannelId = epgIds.getOrNull(i).orEmpty(),
                categoryId = categoryIds.getOrNull(i).orEmpty()
            )
        }
    }

    /**
     * One conversion feeds the list adapter, rememberChannel, the EPG fetch and the guide, so all
     * of them see the same fields.
     */
    private fun SharedPlayerManager.ChannelEntry.toLiveItem() =
        LiveItem(name, logo, url, epgAlias, category, streamId, epgChannelId, categoryId)
}
