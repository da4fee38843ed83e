/*
 * Shows live TV: categories on the left, the chosen category's channels in LiveChannelAdapter, and
 * a preview from SharedPlayerManager. Repository reads run on one background thread and their
 * results are applied on the main thread. loadCategories removes locked adult categories and picks
 * a starting category from a requested channel, the remembered last channel or the current
 * selection. It then calls showCategory, which loads the channels and opens the requested one in
 * fullscreen. The last chosen channel is saved in shared preferences by rememberChannel and read
 * back by lastChannel. onResume and onPause attach and detach the shared player from the preview.
 */
package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Canais ao vivo: categorias do catálogo (IPTVRepo) à esquerda, os canais da categoria
 * (LiveChannelAdapter, com o agora/próximo do EpgManager) e a prévia do SharedPlayerManager.
 * Um clique toca o canal na prévia, dois cliques (ou o clique longo) abrem o PlayerActivityTv.
 */
class LiveActivity : LocalizedActivity() {

    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the category and channel loads in the order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val repo by lazy { IPTVRepo(this) }

    private lateinit var listCategories: ListView
    private lateinit var listChannels: ListView
    private lateinit var preview: PlayerView
    private lateinit var previewName: TextView
    private lateinit var empty: TextView
    private lateinit var adapter: LiveChannelAdapter

    private var categories: List<String> = emptyList()
    /**
     * Kept in step with the adapter's rows, so a list position indexes straight into it.
     */
    private var channels: List<LiveItem> = emptyList()
    /**
     * Holds the latest requested category; a channel load that finishes for any other category is
     * dropped.
     */
    private var selectedCategory = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        HeaderNav.setup(this, HeaderNav.CANAIS)
        listCategories = findViewById(R.id.listLiveCategories)
        listChannels = findViewById(R.id.listLiveChannels)
        preview = findViewById(R.id.livePreview)
        previewName = findViewById(R.id.txtLivePreviewName)
        empty = findViewById(R.id.txtLiveEmpty)

        adapter = LiveChannelAdapter(
            this,
            emptyList(),
            onChannelClick = { item, position -> onChannelClick(item, position) },
            onChannelOpenFullscreen = { item, position -> openFullscreen(item, position) }
        )
        listChannels.adapter = adapter
        // The rows never take focus (the remote's OK reaches the list): OK and a long OK do what a row's click and long click do.
        listChannels.setOnItemClickListener { _, _, position, _ -> channels.getOrNull(position)?.let { onChannelClick(it, position) } }
        // Returns true, meaning the long press is consumed, only when a channel exists at that
        // position.
        listChannels.setOnItemLongClickListener { _, _, position, _ -> channels.getOrNull(position)?.let { openFullscreen(it, position) } != null }
        listCategories.setOnItemClickListener { _, _, position, _ ->
            categories.getOrNull(position)?.let { showCategory(it, position) }
        }
        // A missing play_channel becomes "", which means there is no channel to open.
        loadCategories(intent.getStringExtra("play_channel").orEmpty())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes later getIntent calls see the new extras.
        setIntent(intent)
        // A new intent reloads only when it names a channel; otherwise the current lists stay as
        // they are.
        intent.getStringExtra("play_channel")?.takeIf { it.isNotBlank() }?.let { loadCategories(it) }
    }

    override fun onResume() {
        super.onResume()
        // A prévia volta ao canal que o player tocava (o último canal escolhido).
        if (SharedPlayerManager.currentUrl.isNotBlank()) {
            SharedPlayerManager.resumeAndAttach(this, preview, isFullScreen = false)
            adapter.setCurrentPlayingUrl(SharedPlayerManager.currentUrl)
            previewName.text = SharedPlayerManager.currentName
        }
    }

    override fun onPause() {
        // Detaches the shared player so it stays bound to no view of this paused screen.
        SharedPlayerManager.detachFromView(preview)
        super.onPause()
    }

    override fun onDestroy() {
        io.shutdownNow()
        super.onDestroy()
    }

    /** Categories without the locked adult ones; the one of [playChannel] (a favourite) or of the last channel first. */
    private fun loadCategories(playChannel: String) {
        io.execute {
            // The unlock state is read again on each load, so unlocking shows the adult categories
            // the next time the list loads.
            val unlocked = AdultContentManager.isUnlocked(this)
            val list = runCatching { repo.listLiveCategoriesFast() }.getOrDefault(emptyList())
                .filter { unlocked || !AdultContentManager.isAdultCategory(it) }
            // The lookup runs only for a non-blank name, and a failure gives null.
            val wanted = runCatching {
                if (playChannel.isNotBlank()) repo.getLiveChannelByName(playChannel) else null
            }.getOrNull()
            val last = lastChannel(this)
            ui.post {
                if (isFinishing || isDestroyed) return@post
                categories = list
                listCategories.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, list)
                // Priority runs requested channel, then remembered channel, then current
                // selection. For example, with no request and a last channel in "Esportes", that
                // category is chosen; a name not in the list falls back to position 0.
                val category = wanted?.categoria ?: last?.categoria ?: selectedCategory
                val position = list.indexOf(category).takeIf { it >= 0 } ?: 0
                // An empty list shows nothing, because getOrNull(0) is null.
                list.getOrNull(position)?.let { showCategory(it, position, wanted) }
            }
        }
    }

    private fun showCategory(category: String, position: Int, play: LiveItem? = null) {
        selectedCategory = category
        listCategories.setItemChecked(position, true)
        io.execute {
            // Requests the first 500 channels of the category (offset 0, limit 500); a failure
            // gives an empty list.
            val items = runCatching { repo.listLiveFastPaged(category, 0, 500) }.getOrDefault(emptyList())
            ui.post {
                // Drops the result if the activity has closed or the user has chosen another
                // category since.
                if (isFinishing || isDestroyed || category != selectedCategory) return@post
                channels = items
                adapter.setItems(items)
                empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                // The highlighted row is the player's current URL, or the remembered channel's URL
                // when the player has none.
                val playing = SharedPlayerManager.currentUrl.ifBlank { lastChannel(this)?.url.orEmpty() }
                adapter.setCurrentPlayingUrl(playing)
                // The requested channel is matched by URL; when found, the list scrolls to it and
                // it opens in fullscreen.
                val index = if (play != null) items.indexOfFirst { it.url == play.url } else -1
                if (index >= 0) {
                    listChannels.setSelection(index)
                    openFullscreen(items[index], index)
                }
            }
        }
    }

    private fun onChannelClick(item: LiveItem, position: Int) {
        adapter.setSelectedPosition(position)
        SharedPlayerManager.attachToView(this, preview, isFullScreen = false)
        // Passes UI copies of the whole list with the category's index and the position. Any
        // intent the opener starts gets play_list_enabled added.
        FullscreenChannelOpener.onCanalClick(
            this, item.toUi(), channels.map { it.toUi() }, categories.indexOf(selectedCategory), position
        ) { intent -> startActivity(intent.putExtra("play_list_enabled", true)) }
        adapter.setCurrentPlayingUrl(item.url)
        previewName.text = item.nome
        rememberChannel(this, item)
    }

    private fun openFullscreen(item: LiveItem, position: Int) {
        rememberChannel(this, item)
        startActivity(playerIntent(this, channels, position, selectedCategory))
    }

    /**
     * originalIndex is this channel's position in channels found by indexOf, or -1 if it is not
     * there.
     */
    private fun LiveItem.toUi() = ChannelUiItem(nome, url, logo, categoria, originalIndex = channels.indexOf(this))

    companion object {
        private const val PREFS = "live_last_channel"

        /** The player screen for [channels] as its play list, starting at [index]. */
        fun playerIntent(context: Context, channels: List<LiveItem>, index: Int, category: String): Intent {
            // index must be a valid position in channels, or this throws.
            val channel = channels[index]
            // The play_list_* lists are built from channels in the same order, so element i of
            // each list describes channel i, and play_list_index marks where playback starts.
            return Intent(context, PlayerActivityTv::class.java)
                .putExtra("url", channel.url)
                .putExtra("canal_nome", channel.nome)
                .putExtra("canal_logo", channel.logo)
                .putExtra("canal_epg", channel.epg)
                .putExtra("canal_stream_id", channel.resolvedStreamId())
                .putExtra("canal_epg_channel_id", channel.epgChannelId)
                .putExtra("canal_category_id", channel.categoryId)
                .putExtra("play_list_enabled", true)
                .putExtra("play_list_category", category)
                .putStringArrayListExtra("play_list_names", ArrayList(channels.map { it.nome }))
                .putStringArrayListExtra("play_list_urls", ArrayList(channels.map { it.url }))
                .putStringArrayListExtra("play_list_logos", ArrayList(channels.map { it.logo }))
                .putStringArrayListExtra("play_list_categories", ArrayList(channels.map { it.categoria }))
                .putStringArrayListExtra("play_list_epg_aliases", ArrayList(channels.map { it.epg }))
                .putIntegerArrayListExtra("play_list_stream_ids", ArrayList(channels.map { it.resolvedStreamId() }))
                .putStringArrayListExtra("play_list_epg_channel_ids", ArrayList(channels.map { it.epgChannelId }))
                .putStringArrayListExtra("play_list_category_ids", ArrayList(channels.map { it.categoryId }))
                .putExtra("play_list_index", index)
        }

        fun rememberChannel(context: Context, item: LiveItem) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("nome", item.nome).putString("url", item.url)
                .putString("logo", item.logo).putString("categoria", item.categoria)
                .apply()
        }

        fun lastChannel(context: Context): LiveItem? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing or blank URL makes the function return null at once.
            val url = prefs.getString("url", "").orEmpty().ifBlank { return null }
            // Only the four saved fields are restored; the remaining argument is an empty string.
            return LiveItem(
                prefs.getString("nome", "").orEmpty(), prefs.getString("logo", "").orEmpty(), url, "",
                prefs.getString("categoria", "").orEmpty()
            )
        }
    }
}
