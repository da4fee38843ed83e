/*
 * A row of platform tabs drives loadCatalog, which runs every load on one background thread and
 * applies only the newest result, judged by a token. Selecting a game fills the detail panel. play
 * fetches or copies the ROM on that thread, reports progress on the main thread, and then
 * launchCore starts the emulator core through an in-package intent. The companion holds the
 * network, cache, favourites and launch helpers, which take a Context rather than the activity.
 * Nothing is bound until RetroPanelAccessManager's callback sets allowed, so search input before
 * then loads nothing.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Jogos Retro: o catálogo por plataforma da API retrô (com busca), favoritos e ROMs locais; o
 * detalhe do jogo baixa a ROM para o RetroRomCache e a entrega ao núcleo emulador, abre as salas
 * online, o controle pelo celular e a central de controles. A tela só abre quando
 * RetroEndpointGuard confirma o endereço da API e o painel libera a área.
 */
class TFA17 : LocalizedActivity() {

    /**
     * A single daemon thread, so catalogue loads, ROM fetches and cache clears run one at a time,
     * in the order they were submitted; shutdownNow in onDestroy interrupts the running task and
     * drops the queued ones.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "tfa17-retro").apply { isDaemon = true } }
    private lateinit var platformBar: LinearLayout
    private lateinit var search: EditText
    private lateinit var list: RecyclerView
    private lateinit var gameTitle: TextView
    private lateinit var gameInfo: TextView
    private lateinit var gameDescription: TextView
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var btnPlay: Button
    private lateinit var btnFavorite: Button
    private lateinit var phoneUrl: TextView
    private lateinit var phoneQr: ImageView
    private lateinit var biosInfo: TextView

    private val adapter = GameAdapter { select(it) }
    /**
     * The selected tab: an API platform slug, FAVORITES or LOCAL.
     */
    private var platform = "snes"
    private var selected: RetroCatalogGameItem? = null
    /**
     * Blocks a second play until the first one's result reaches the main thread.
     */
    private var busy = false
    /**
     * Set only by the panel-access callback; until then, search edits start no load.
     */
    private var allowed = false
    /**
     * Increases with each load. If three letters are typed quickly, loads 3, 4 and 5 start; by the
     * time load 3's result reaches the main thread, loadToken is already 5, so only load 5's list
     * is shown.
     */
    private var loadToken = 0

    private val webListener = object : RetroWebControllerServer.Listener {
        override fun onWebControllerButton(button: Int, pressed: Boolean) {
            // The core is blank with no game selected; an index beyond the profile's labels shows
            // as "Botão N".
            val core = selected?.let { RetroRomCache.resolveCore(it.platform, "", "", it.platformSlug, "") }.orEmpty()
            val label = RetroInputSettings.labelsForProfile(core).getOrNull(button) ?: "Botão $button"
            status.text = "Celular: $label ${if (pressed) "pressionado" else "solto"}"
        }

        override fun onWebControllerConnected(address: String) {
            status.text = "Celular conectado ($address)"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tfa17)
        // When the guard refuses, onCreate stops here and the lateinit views stay unset; onDestroy
        // touches none of them.
        if (!RetroEndpointGuard.enforce(this)) return
        platformBar = findViewById(R.id.tfaPlatformBar)
        search = findViewById(R.id.tfaSearch)
        list = findViewById(R.id.tfaGameList)
        gameTitle = findViewById(R.id.tfaGameTitle)
        gameInfo = findViewById(R.id.tfaGameInfo)
        gameDescription = findViewById(R.id.tfaGameDescription)
        progress = findViewById(R.id.tfaProgress)
        status = findViewById(R.id.tfaStatus)
        btnPlay = findViewById(R.id.tfaBtnPlay)
        btnFavorite = findViewById(R.id.tfaBtnFavorite)
        phoneUrl = findViewById(R.id.tfaPhoneUrl)
        phoneQr = findViewById(R.id.tfaPhoneQr)
        biosInfo = findViewById(R.id.tfaBiosInfo)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        // Defaults to "snes" when neither extra gives a known platform.
        platform = RetroApiSmartCache.normalizePlatformSlug(intent.getStringExtra("selected_game_platform").orEmpty(), intent.getStringExtra("platform").orEmpty())
            .ifBlank { "snes" }
        btnPlay.setOnClickListener { selected?.let(::play) }
        btnFavorite.setOnClickListener { toggleSelectedFavorite() }
        findViewById<Button>(R.id.tfaBtnOnline).setOnClickListener { openRooms() }
        findViewById<Button>(R.id.tfaBtnPhone).setOnClickListener { startPhoneController() }
        // With no game selected, the general controls dialog opens; otherwise the dialog for the
        // selected game's core opens.
        findViewById<Button>(R.id.tfaBtnControls).setOnClickListener {
            val game = selected
            if (game == null) RetroControlsConfigDialog.show(this)
            else RetroControlsConfigDialog.show(this, RetroRomCache.resolveCore(game.platform, "", "", game.platformSlug, ""))
        }
        findViewById<Button>(R.id.tfaBtnClear).setOnClickListener {
            // Queued behind any load or download already submitted, so it never deletes a ROM that
            // is still being written.
            io.execute {
                val removed = RetroRomCache.clear(this)
                runOnUiThread { status.text = if (removed > 0) "ROMs baixadas apagadas" else "Nenhuma ROM baixada" }
            }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Only API tabs search; the favourites and local lists ignore the text.
                if (allowed && platform != FAVORITES && platform != LOCAL) loadCatalog()
            }
        })

        // Tabs, assets and the first load wait for access; if it is never granted, the screen
        // stays empty.
        RetroPanelAccessManager.ensureAllowed(this) {
            allowed = true
            GameAssetPreloader.prepare(this)
            bindPlatforms()
            loadCatalog()
        }
    }

    override fun onDestroy() {
        RetroWebControllerSession.detach(webListener)
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * Rebuilt completely on every tab change, so the highlight always matches platform; the order
     * is the API platforms, then Favoritos, then ROMs locais.
     */
    private fun bindPlatforms() {
        platformBar.removeAllViews()
        val tabs = RetroApiSmartCache.API_PLATFORM_SLUGS.map { it to RetroApiSmartCache.platformDisplayName(it) } +
            listOf(FAVORITES to "Favoritos", LOCAL to "ROMs locais")
        tabs.forEach { (slug, label) ->
            platformBar.addView(Button(this).apply {
                text = label
                isSelected = slug == platform
                setTextColor(if (slug == platform) Color.rgb(255, 213, 79) else Color.WHITE)
                // The tab is switched first, so the rebuilt bar and the new load both see it.
                setOnClickListener {
                    platform = slug
                    bindPlatforms()
                    loadCatalog()
                }
            })
        }
    }

    private fun loadCatalog() {
        // The token, slug and query are captured on the main thread, so a later tab switch or
        // keystroke cannot change this load.
        val token = ++loadToken
        val slug = platform
        val query = search.text?.toString().orEmpty().trim()
        biosInfo.visibility = if (slug == "ps1") View.VISIBLE else View.GONE
        status.text = "Carregando jogos..."
        io.execute {
            // A failure is kept in the result and shown as a message with an empty list, instead
            // of ending the task.
            val result = runCatching {
                when (slug) {
                    FAVORITES -> favorites(this).map { RetroCatalogGameItem(it.platform, it.title, it.slug, "", it.cover, RetroApiSmartCache.platformDisplayName(it.platform)) }
                    LOCAL -> localRoms(this)
                    else -> fetchCatalog(this, RetroApiSmartCache.BASE_URL, slug, query, 1)
                }
            }
            // The PS1 firmware folder is resolved on the worker thread; any error leaves it blank
            // and the BIOS line keeps its text.
            val biosDir = if (slug == "ps1") runCatching { NativeSystemFiles.userFirmwareDropDir(this).absolutePath }.getOrDefault("") else ""
            runOnUiThread {
                // A stale or post-destroy result is dropped.
                if (isDestroyed || token != loadToken) return@runOnUiThread
                val items = result.getOrDefault(emptyList())
                adapter.submit(items)
                if (biosDir.isNotBlank()) biosInfo.text = "BIOS PS1 (opcional): $biosDir"
                status.text = result.exceptionOrNull()?.let { "Falha ao carregar jogos: ${it.message}" }
                    ?: if (items.isEmpty()) "Nenhum jogo carregado ainda" else "${items.size} jogos"
                // Runs after every load, but takes effect only once (see selectFromIntent).
                selectFromIntent(items)
            }
        }
    }

    private fun selectFromIntent(items: List<RetroCatalogGameItem>) {
        // The game requested by the launching intent is selected once: the extra is removed, so
        // later loads don't reselect it.
        val slug = intent.getStringExtra("selected_game_slug").orEmpty()
        if (slug.isBlank()) return
        intent.removeExtra("selected_game_slug")
        // A game not in the loaded list is still selected, as a bare item built from the intent's
        // extras.
        val game = items.firstOrNull { it.slug == slug } ?: RetroCatalogGameItem(
            platform, intent.getStringExtra("selected_game_title").orEmpty(), slug, "", "",
            intent.getStringExtra("selected_game_platform").orEmpty()
        )
        select(game)
        btnPlay.requestFocus()
    }

    private fun select(game: RetroCatalogGameItem) {
        selected = game
        gameTitle.text = game.title
        // Blank fields are skipped; a rating appears as "★ 4.5".
        gameInfo.text = listOf(game.platform, game.genre, game.year, game.size, game.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty())
            .filter { it.isNotBlank() }.joinToString("  •  ")
        gameDescription.text = game.description.ifBlank { "Clássicos retrô, ação, aventura e multiplayer local." }
        btnFavorite.text = if (isFavorite(this, game.slug)) "★  Favorito" else "☆  Favoritar"
    }

    private fun toggleSelectedFavorite() {
        val game = selected ?: return
        // Stored under the game's slug, which toggleFavorite uses to decide whether to add or
        // remove.
        val added = toggleFavorite(this, RetroFavoriteGameItem(game.title, game.cover, game.slug, game.platformSlug))
        btnFavorite.text = if (added) "★  Favorito" else "☆  Favoritar"
        // On the favourites tab the list reloads, so a removed game disappears at once.
        if (platform == FAVORITES) loadCatalog()
    }

    private fun play(game: RetroCatalogGameItem) {
        if (busy) return
        busy = true
        progress.progress = 0
        progress.visibility = View.VISIBLE
        status.text = "Preparando jogo"
        io.execute {
            val outcome = runCatching {
                // LOCAL items are bundled ROMs copied out of the assets; every other game is
                // downloaded, with each progress step posted to the main thread.
                val rom = if (game.platformSlug == LOCAL) copyLocalRom(this, game.slug)
                else downloadRom(this, RetroApiSmartCache.BASE_URL, game) { step ->
                    runOnUiThread {
                        progress.isIndeterminate = step.indeterminate
                        progress.progress = step.percent
                        status.text = "Baixando ROM... ${step.percent}%"
                    }
                }
                runOnUiThread { status.text = "Preparando emulador nativo..." }
                // Its return value is a firmware warning or null, and it ends up as outcome's
                // value.
                launchCore(this, game.title, game.platform, game.platformSlug, rom)
            }
            runOnUiThread {
                busy = false
                progress.visibility = View.GONE
                // Shows the warning when there is one, else "Jogo iniciado"; a failure shows its
                // message, or the exception's class name when there is none.
                status.text = outcome.fold({ it ?: "Jogo iniciado" }, { "Falha: ${it.message ?: it.javaClass.simpleName}" })
            }
        }
    }

    private fun openRooms() {
        val game = selected
        val intent = Intent(this, NetplayRoomsActivity::class.java)
        // Without a selected game, the rooms screen opens without game extras.
        if (game != null) {
            intent.putExtra("game_slug", game.slug)
                .putExtra("game_title", game.title)
                .putExtra("game_platform", game.platformSlug)
        }
        startActivity(intent)
    }

    private fun startPhoneController() {
        val game = selected
        // Defaults to the "snes" core when nothing is selected.
        val core = game?.let { RetroRomCache.resolveCore(it.platform, "", "", it.platformSlug, "") } ?: "snes"
        val server = RetroWebControllerSession.acquire(this, game?.title ?: "Jogos Retro", core, webListener)
        // acquire gives null when the server cannot start, and the QR code is then left as it was.
        if (server == null) {
            status.text = "Não foi possível abrir o controle pelo celular"
            return
        }
        val url = server.url()
        phoneUrl.text = "Abra no celular: $url"
        // The URL is encoded as a QR image 320 in size.
        phoneQr.setImageBitmap(QrCodeHelper.createBlackWhiteQr(url, 320))
        phoneQr.visibility = View.VISIBLE
    }

    private class GameAdapter(private val onPick: (RetroCatalogGameItem) -> Unit) : RecyclerView.Adapter<GameAdapter.Holder>() {
        private var items: List<RetroCatalogGameItem> = emptyList()

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val cover: ImageView = view.findViewById(R.id.itemRetroCover)
            val title: TextView = view.findViewById(R.id.itemRetroTitle)
            val info: TextView = view.findViewById(R.id.itemRetroInfo)
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        fun submit(list: List<RetroCatalogGameItem>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_retro_game, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val game = items[position]
            holder.title.text = game.title
            holder.info.text = listOf(game.platform, game.year, game.genre).filter { it.isNotBlank() }.joinToString("  •  ")
            if (game.cover.isNotBlank()) Glide.with(holder.cover).load(game.cover).into(holder.cover)
            else {
                // Clearing cancels any pending load on a recycled row, so an earlier cover cannot
                // replace the placeholder.
                Glide.with(holder.cover).clear(holder.cover)
                holder.cover.setImageResource(R.drawable.ic_channel_default)
            }
            holder.itemView.setOnClickListener { onPick(game) }
        }
    }

    companion object {
        /** The native emulator core declares this action; the intent carries core, ROM and system paths. */
        const val ACTION_RETRO_CORE = "com.pribenia.flix.action.RETRO_CORE"
        /**
         * Tab slugs of the two lists that are not API platforms.
         */
        private const val FAVORITES = "favoritos"
        private const val LOCAL = "local"
        /**
         * Games requested per API page.
         */
        private const val PAGE_SIZE = 60
        /**
         * Six hours (21,600,000 ms) for catalogue responses on disk.
         */
        private const val DISK_TTL_MS = 6L * 60L * 60L * 1000L
        /**
         * Ten minutes (600,000 ms) for first pages held in memory.
         */
        private const val MEMORY_TTL_MS = 10L * 60L * 1000L
        private const val PREFS = "retro_games"
        private const val KEY_FAVORITES = "favorites"

        /** One page of a platform's games from the retro API at [base], through both caches. */
        internal fun fetchCatalog(context: Context, base: String, platformSlug: String, query: String, page: Int): List<RetroCatalogGameItem> {
            // Only first pages use the memory store, and entries older than ten minutes are
            // ignored.
            if (page == 1) RetroRomMemoryStore.get(platformSlug, query)?.takeIf { it.ageMs() <= MEMORY_TTL_MS }?.let { return it.items }
            // The slug and query are URL-encoded, so the query "mario kart" becomes
            // "&search=mario+kart"; a blank query omits the search parameter.
            val url = "${base.trimEnd('/')}/api/games?page=$page&limit=$PAGE_SIZE&sort=download_count&order=desc&platform=" +
                URLEncoder.encode(platformSlug, "UTF-8") + if (query.isBlank()) "" else "&search=" + URLEncoder.encode(query, "UTF-8")
            // A disk copy younger than six hours is used as is; otherwise the network is asked,
            // and a reply outside 200–299 throws before anything is cached.
            val body = RetroApiSmartCache.read(context, url, DISK_TTL_MS)?.body ?: run {
                val response = RetroNetwork.get(url, mapOf("Accept" to "application/json"))
                if (response.code !in 200..299) throw IOException("HTTP ${response.code}")
                response.body.also { RetroApiSmartCache.write(context, url, it) }
            }
            val items = parseCatalog(body, platformSlug, page, query)
            if (page == 1) RetroRomMemoryStore.put(platformSlug, query, items)
            return items
        }

        private fun parseCatalog(body: String, platformSlug: String, page: Int, query: String): List<RetroCatalogGameItem> {
            val raw = body.trim()
            // Accepts a bare array, or an object holding "data" or else "items"; any other object
            // gives no games.
            val array = if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw).let { it.optJSONArray("data") ?: it.optJSONArray("items") ?: JSONArray() }
            return (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val title = item.optString("title").trim()
                val slug = item.optString("slug").trim()
                // An entry without a title or slug cannot be shown or fetched, so it is dropped.
                if (title.isBlank() || slug.isBlank()) return@mapNotNull null
                RetroCatalogGameItem(
                    platformSlug = platformSlug,
                    title = title,
                    slug = slug,
                    description = item.optString("description"),
                    cover = item.optString("cover_image", item.optString("cover")),
                    platform = item.optString("platform").ifBlank { RetroApiSmartCache.platformDisplayName(platformSlug) },
                    genre = item.optString("genre"),
                    year = item.optString("release_year", item.optString("year")),
                    size = item.optString("size"),
                    rating = item.optString("rating"),
                    downloads = item.optString("download_count", item.optString("downloads")),
                    developer = item.optString("developer"),
                    views = item.optString("views"),
                    version = item.optString("version"),
                    videoUrl = item.optString("video_url"),
                    createdAt = item.optString("created_at"),
                    page = page,
                    query = query
                )
            }
        }

        /** The game's ROM from the cache, else downloaded from the API at [base] into the cache. */
        internal fun downloadRom(context: Context, base: String, game: RetroCatalogGameItem, onProgress: (RetroDownloadEngine.Progress) -> Unit): File {
            // The key combines platformSlug and slug, so a cached ROM skips the network entirely.
            val key = RetroRomCache.romKey(game.platformSlug, game.slug)
            RetroRomCache.cachedRom(context, key)?.let { return it }
            val url = "${base.trimEnd('/')}/api/games/${URLEncoder.encode(game.slug, "UTF-8")}/download"
            val result = RetroDownloadEngine.download(context, url, key, game.platform, game.platformSlug, "", onProgress)
            // The downloaded file is registered, so the next cachedRom call finds it.
            RetroRomCache.remember(context, result.file)
            return result.file
        }

        /**
         * Prepares the core (system folder, firmware) and the ROM (a .zip is extracted) and starts
         * the emulator core. Returns a warning to show, or throws when no core can run the game.
         */
        internal fun launchCore(context: Context, title: String, platform: String, platformSlug: String, rom: File): String? {
            // The core is chosen from the platform, the ROM's file name and the slug; a blank
            // result throws before anything is prepared.
            val core = RetroRomCache.resolveCore(platform, "", rom.name, platformSlug, "")
            if (core.isBlank()) throw IOException("Plataforma sem núcleo: $platform")
            // playable may differ from rom, for example an extracted .zip.
            val playable = RetroRomCache.prepareForCore(context, rom, core)
            val systemDir = NativeSystemFiles.prepareForGame(context, core, playable)
            val warning = NativeSystemFiles.firmwareWarning(context, core, playable)
            // setPackage keeps the action inside this app.
            val intent = Intent(ACTION_RETRO_CORE).setPackage(context.packageName)
                .putExtra("core", core)
                .putExtra("rom_path", playable.absolutePath)
                .putExtra("system_dir", systemDir.absolutePath)
                .putExtra("state_path", NetplayRoomsActivity.saveStateFile(context, platformSlug, rom.nameWithoutExtension).absolutePath)
                .putExtra("title", title)
            // Checked before starting, so a missing core gives a clear message instead of an
            // ActivityNotFoundException.
            if (context.packageManager.resolveActivity(intent, 0) == null) throw IOException("Falha no emulador nativo: núcleo $core não instalado")
            // A non-Activity context needs a new task to start an activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return warning
        }

        internal fun favorites(context: Context): List<RetroFavoriteGameItem> {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FAVORITES, "[]").orEmpty()
            // Unreadable JSON gives an empty list, and entries that are not objects are skipped.
            val array = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
            return (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let {
                    RetroFavoriteGameItem(it.optString("title"), it.optString("cover"), it.optString("slug"), it.optString("platform"))
                }
            }
        }

        internal fun isFavorite(context: Context, slug: String) = favorites(context).any { it.slug == slug }

        /** Adds the game to the favourites (newest first) or removes it; true when it was added. */
        internal fun toggleFavorite(context: Context, item: RetroFavoriteGameItem): Boolean {
            val current = favorites(context)
            // Presence is decided by slug alone; e.g. toggling "contra" adds it to the front, and
            // toggling it again removes every entry with that slug.
            val added = current.none { it.slug == item.slug }
            val next = if (added) listOf(item) + current else current.filterNot { it.slug == item.slug }
            val array = JSONArray()
            next.forEach { array.put(JSONObject().put("title", it.title).put("cover", it.cover).put("slug", it.slug).put("platform", it.platform)) }
            // apply writes in the background; the next favorites() call in this process already
            // sees the change.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_FAVORITES, array.toString()).apply()
            return added
        }

        private fun localRoms(context: Context): List<RetroCatalogGameItem> {
            val names = JSONArray(GameAssetPreloader.getRomsJson(context))
            return (0 until names.length()).map { index ->
                val name = names.optString(index)
                // The title is the file name without its extension, e.g. "contra.nes" gives
                // "contra"; the LOCAL platformSlug is what play checks to copy instead of
                // download.
                RetroCatalogGameItem(LOCAL, name.substringBeforeLast('.'), name, "ROM local", "", "NES")
            }
        }

        /** A bundled NES ROM (assets/rom) copied beside the downloads, after its header check. */
        private fun copyLocalRom(context: Context, fileName: String): File {
            if (!GameAssetPreloader.isValidNesRom(context, fileName)) throw IOException("ROM local inválida")
            val target = File(RetroDownloadEngine.storageDir(context), "${LOCAL}_$fileName")
            // An existing copy is reused.
            if (!target.isFile) {
                // Copying into ".part" and renaming means a partial copy never appears under the
                // target name.
                val part = File(target.path + ".part")
                context.assets.open("rom/$fileName").use { input -> part.outputStream().use { input.copyTo(it) } }
                if (!part.renameTo(target)) throw IOException("Falha ao copiar ROM local")
            }
            return target
        }
    }
}
