/*
 * Runs live-TV playback for the whole process. It owns one active ExoPlayer and, when allowed, a
 * second paused "warm" player that pre-buffers a neighbouring channel, along with the current
 * channel's fields. playEntry and playIndex resolve the URL and start a new playGeneration. They
 * then reuse the loaded media, swap in the warm player, or load fresh media, optionally routed
 * through a P2P engine by resolveP2PPlaybackUrl. attachToView binds the active player to a
 * PlayerView. Delayed main-thread checks capture the generation when they are scheduled and return
 * early once a newer play has started; these are the nudge, the surface guard and the loading
 * failsafe. A 10-second heartbeat reports playback status, and EPG lookups publish currentEpgNow
 * guarded by epgGeneration.
 */
package com.pribenia.flix

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object SharedPlayerManager {

    /**
     * One channel of the playlist. Only url is required; every other field defaults to empty or 0.
     * Entries are run through XtreamPlaybackUrlResolver before use, and setPlaylist drops any
     * whose resolved URL is blank.
     */
    data class ChannelEntry(
        val url: String,
        val name: String = "",
        val logo: String = "",
        val category: String = "",
        val epgAlias: String = "",
        val streamId: Int = 0,
        val epgChannelId: String = "",
        val categoryId: String = ""
    )

    /**
     * Hooks into the screen showing the player. Loading reason "buffering" is debounced, while
     * other reasons such as "switch" are shown at once. onChannelChanged is posted to the main
     * looper after the current* fields have been updated.
     */
    interface UiCallback {
        fun onShowLoading(reason: String = "buffering")
        fun onHideLoading()
        fun onChannelChanged() {}
    }

    /**
     * One programme parsed by fetchEpgFromApi; startTime and endTime are epoch milliseconds with
     * endTime greater than startTime.
     */
    data class EPGItem(
        val title: String?,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * Snapshot published through currentEpgNow. Times are epoch milliseconds, and fetchedAt is the
     * wall-clock time it was built. The default instance means nothing is known for the channel.
     */
    data class EpgNowState(
        val channelName: String = "",
        val title: String = "",
        val timeText: String = "",
        val startTime: Long = 0L,
        val endTime: Long = 0L,
        val fetchedAt: Long = 0L
    )

    /**
     * Result of P2P resolution. url is what the player actually loads, usesP2P says a P2P engine
     * serves it, and forceHls forces the HLS MIME type. nodeFallbackUrl is the manifest that
     * onPlayerError retries directly if P2P playback fails.
     */
    private data class PlaybackResolution(
        val url: String,
        val usesP2P: Boolean,
        val forceHls: Boolean = false,
        val nodeFallbackUrl: String = ""
    )

    /**
     * The spinner appears only if STATE_BUFFERING still holds 900 ms after it began, so short
     * rebuffers do not flash it.
     */
    private const val BUFFERING_DEBOUNCE_MS = 900L
    /**
     * Period between heartbeat posts while the heartbeat loop runs.
     */
    private const val HEARTBEAT_INTERVAL_MS = 10_000L

    /**
     * Held while creating the active player and while exchanging activePlayer and warmPlayer; all
     * other fields are read and written without it.
     */
    private val stateLock = Any()
    private val warmExecutor = Executors.newSingleThreadExecutor()
    /**
     * A single thread, so heartbeat HTTP calls run one after another off the main thread.
     */
    private val heartbeatExecutor = Executors.newSingleThreadExecutor()
    /**
     * Used by the executor-based EPG lookup below; the Xtream path relies on EpgManager's own
     * async fetch instead.
     */
    private val epgExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Separate from mainHandler so stopHeartbeatLoop can clear every heartbeat post without
     * touching playback callbacks.
     */
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * Bumped by playEntry, playPreparedEntry and release. Delayed callbacks compare the value they
     * captured with the current one and do nothing on mismatch, so work for the previous channel
     * cannot act on the new one.
     */
    private val playGeneration = AtomicInteger(0)
    /**
     * Bumped for each EPG request; a result is published only if no newer request started since.
     */
    private val epgGeneration = AtomicInteger(0)

    private var appContext: Context? = null
    private var activePlayer: ExoPlayer? = null
    /**
     * Second player kept prepared with playWhenReady false. On a zap it becomes activePlayer, and
     * the old active player takes its place as the next warm player.
     */
    private var warmPlayer: ExoPlayer? = null

    private var attachedView: PlayerView? = null
    /**
     * Incremented to void deferred attachToView posts; attach, detach, pause and release all bump
     * it.
     */
    private var attachToken = 0

    private var playlist: List<ChannelEntry> = emptyList()
    /**
     * Concatenation of every entry field, built by buildPlaylistSignature. It is compared together
     * with the size to tell whether setPlaylist received the same list again.
     */
    private var playlistSignature = ""
    /**
     * Index of the playing entry in playlist, or -1 when the playing channel did not come from the
     * playlist; for example, playPreparedEntry passes -1.
     */
    private var currentIndex = -1
    /**
     * Playlist index loaded in warmPlayer. -1 means none. -2 marks an entry preloaded by
     * prepareWarmEntry; it never equals the non-negative index playEntry checks, so only
     * playPreparedEntry, which matches by URL, can use it.
     */
    private var warmedIndex = -1
    private var warmedEntryOverride: ChannelEntry? = null
    /**
     * Each warm request takes the next number, and the posted task runs only if it is still the
     * latest. During rapid zapping only the final neighbour gets loaded.
     */
    private var pendingWarmGeneration = 0
    /**
     * A second playEntry for the same URL within 250 ms of this time only re-attaches. Callers
     * that must reload reset it to 0.
     */
    private var lastSwitchAtMs = 0L
    /**
     * Restarts of P2P playback are spaced at least 1500 ms apart.
     */
    private var lastP2pRestartAtMs = 0L
    /**
     * Error toasts are spaced at least 1600 ms apart.
     */
    private var lastPlaybackErrorAt = 0L
    /**
     * URL the player was actually given. It can differ from currentUrl when a P2P engine or a
     * fallback manifest is in use.
     */
    private var activePlaybackUrl = ""
    private var activePlaybackUsesP2P = false
    /**
     * Direct manifest to retry when P2P fails; empty when there is nothing to fall back to.
     */
    private var activeP2PNodeFallbackUrl = ""
    /**
     * Generation in which the P2P fallback has already been tried, so it runs at most once per
     * playback.
     */
    private var p2pFallbackGeneration = -1
    private var lastMoveDirection      = 1   // 1 = próximo, -1 = anterior
    /**
     * Counted by the loading failsafe: attempt 1 resumes the player, attempt 2 may switch to
     * another quality, and after that the counters reset.
     */
    private var internalFreezeAttempts = 0
    private var internalQualityAtFreeze = ""          // qualidade SPM do canal que travou
    private var internalQualityCycles  = 0            // contador de ciclos de qualidade
    private val MAX_INTERNAL_QUALITY_CYCLES = 1       // tenta 1 qualidade diferente antes de desistir
    /**
     * Time of the last failsafe recovery; recoveries are kept at least 9 s apart and playEntry
     * resets this to 0.
     */
    private var lastInternalRecoveryAt = 0L

    /**
     * Public read-only description of the playing channel. playEntry and swapWarmToActive set all
     * of these together, and release clears them.
     */
    var currentUrl: String = ""
        private set
    var currentName: String = ""
        private set
    var currentLogo: String = ""
        private set
    var currentCategory: String = ""
        private set
    var currentEpgAlias: String = ""
        private set
    var currentStreamId: Int = 0
        private set
    var currentEpgChannelId: String = ""
        private set
    var currentCategoryId: String = ""
        private set

    /**
     * Volatile because the executor path writes it from a background thread while the UI reads it.
     */
    @Volatile
    var currentEpgNow: EpgNowState = EpgNowState()

    private var uiCallback: UiCallback? = null

    /**
     * Master switch for the warm player; shouldUseWarmPlayer returns false while it is off.
     */
    @Volatile
    private var fullScreenWarmEnabled: Boolean = false

    @Volatile
    private var currentAttachedFullScreen: Boolean = false

    /**
     * Non-zero while another component has claimed quality fallback; the loading failsafe then
     * skips its own quality switch.
     */
    @Volatile
    private var externalQualityFallbackOwnerId: Int = 0

    // Flag separada para detectar onRenderedFirstFrame sem usar STATE_READY
    @Volatile private var renderedFirstFrameGeneration = -1
    /**
     * Generation in which the surface guard already rebound the view, limiting it to one rebind
     * per playback unless forceRebind clears it.
     */
    @Volatile private var surfaceGuardAttemptGeneration = -1

    // OkHttpClient singletons privados com timeouts curtos
    @Volatile private var heartbeatHttpClient: OkHttpClient? = null
    /**
     * Built lazily by getEpgHttpClient and reused afterwards.
     */
    @Volatile private var epgHttpClient: OkHttpClient? = null

    /**
     * Runs BUFFERING_DEBOUNCE_MS after a buffering signal. It shows the spinner only if the active
     * player is still buffering then, and also arms the 6-second loading failsafe for the current
     * generation.
     */
    private val bufferingDebounceRunnable = Runnable {
        val player = activePlayer ?: return@Runnable
        if (player.playbackState == Player.STATE_BUFFERING) {
            uiCallback?.onShowLoading("buffering")
            scheduleLoadingFailsafe(playGeneration.get())
        }
    }

    /**
     * A null context or a failing system-service lookup counts as low RAM. Otherwise the system
     * flag decides, or a memory class of 192 or less.
     */
    private fun isLowRamDevice(context: Context?): Boolean {
        if (context == null) return true
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.isLowRamDevice || am.memoryClass <= 192
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Memory class from ActivityManager, or 128 when there is no context or the lookup throws.
     */
    private fun deviceMemoryClass(context: Context?): Int {
        if (context == null) return 128
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.memoryClass
        } catch (_: Exception) {
            128
        }
    }

    /**
     * Gate for the warm player. It requires fullScreenWarmEnabled, at least two playlist entries,
     * and no P2P mode with a configured node gateway. It also rejects low-RAM devices and needs a
     * memory class of at least 384. Example: a memory class of 256 passes the low-RAM check (above
     * 192) but fails the 384 test, so the result is false.
     */
    private fun shouldUseWarmPlayer(context: Context?): Boolean {
        if (context == null) return false
        if (!fullScreenWarmEnabled) return false
        if (playlist.size <= 1) return false

        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        // P2P mode is on when p2p_enabled is true or playback_mode is "p2p". The p2p_enabled
        // default copies the playback_mode test, so a missing flag follows the mode.
        val isVxMode = prefs.getBoolean("p2p_enabled", prefs.getString("playback_mode", "iptv") == "p2p")
            || prefs.getString("playback_mode", "iptv") == "p2p"
        if (isVxMode && P2PNodeGateway.isConfigured(context)) return false

        if (isLowRamDevice(context)) return false

        val memoryClass = deviceMemoryClass(context)
        return memoryClass >= 384
    }

    /**
     * Created once and then returned from the field. It uses 6-second timeouts and no retry, so a
     * hung heartbeat gives up quickly instead of holding the single heartbeat thread.
     */
    private fun getHeartbeatHttpClient(): OkHttpClient {
        heartbeatHttpClient?.let { return it }

        val ctx = appContext?.applicationContext

        // With a known application context the app's shared builder is used; otherwise a plain
        // OkHttp builder gets the same limits.
        val client = if (ctx != null) {
            AppHttpClientFactory.newBuilder(ctx)
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(6, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        } else {
            OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(6, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        }

        heartbeatHttpClient = client
        return client
    }

    /**
     * Same lazy pattern as the heartbeat client, but based on the Xtream builder with 5-second
     * connect and read timeouts.
     */
    private fun getEpgHttpClient(): OkHttpClient {
        epgHttpClient?.let { return it }

        val ctx = appContext?.applicationContext

        val client = if (ctx != null) {
            AppHttpClientFactory.newXtreamBuilder(ctx)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        } else {
            OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        }

        epgHttpClient = client
        return client
    }

    /**
     * Only positive ids are accepted, and the latest claim replaces any earlier owner.
     */
    fun claimExternalQualityFallbackOwner(ownerId: Int) {
        if (ownerId > 0) externalQualityFallbackOwnerId = ownerId
    }

    /**
     * Clears the claim only when the caller is the current owner, so a stale owner cannot drop a
     * newer owner's claim.
     */
    fun releaseExternalQualityFallbackOwner(ownerId: Int) {
        if (ownerId > 0 && externalQualityFallbackOwnerId == ownerId) {
            externalQualityFallbackOwnerId = 0
        }
    }

    fun setUiCallback(callback: UiCallback?) {
        uiCallback = callback
    }

    /**
     * Identity comparison, so a screen going away cannot remove a callback that a newer screen
     * already installed.
     */
    fun clearUiCallback(callback: UiCallback?) {
        if (uiCallback === callback) {
            uiCallback = null
        }
    }

    /**
     * Turning the switch on preloads a neighbour if shouldUseWarmPlayer allows it; turning it off
     * frees the warm player.
     */
    fun setFullScreenWarmEnabled(enabled: Boolean) {
        fullScreenWarmEnabled = enabled

        val ctx = getAppContextSafe()
        if (enabled) {
            if (shouldUseWarmPlayer(ctx)) prepareWarmForNeighbors(ctx)
        } else {
            releaseWarmPlayer()
        }
    }

    /**
     * Replaces the playlist with URL-normalised entries, dropping those that resolve to blank, and
     * clamps the index to the range -1 to last. Example: index 10 with 3 entries becomes 2; any
     * index with an empty list becomes -1.
     */
    fun setPlaylist(list: List<ChannelEntry>, index: Int) {
        val ctx = getAppContextSafe()
        val normalizedList = list.mapNotNull { entry ->
            val resolvedUrl = ctx?.let { XtreamPlaybackUrlResolver.resolve(it, entry.url) }
                ?: entry.url.trim()
            when {
                resolvedUrl.isBlank() -> null
                resolvedUrl != entry.url.trim() -> entry.copy(url = resolvedUrl)
                else -> entry
            }
        }

        val candidateIndex = index.coerceIn(
            -1,
            if (normalizedList.isEmpty()) -1 else (normalizedList.size - 1)
        )
        val nextSignature = buildPlaylistSignature(normalizedList)
        // Same content and size means the warm player can keep what it has buffered.
        val samePlaylist = playlistSignature == nextSignature && playlist.size == normalizedList.size

        playlist = normalizedList
        playlistSignature = nextSignature
        currentIndex = candidateIndex

        // A changed list invalidates the warm buffer, so it is released and rebuilt. For the same
        // list the buffer is kept, and prepareWarmForIndex skips the reload when the chosen
        // neighbour is already warmed.
        if (shouldUseWarmPlayer(ctx)) {
            if (!samePlaylist) {
                releaseWarmPlayer()
                prepareWarmForNeighbors(ctx)
            } else {
                // If the warmed index is now the playing one it is forgotten, so a neighbour gets
                // loaded instead.
                if (warmedIndex == currentIndex) warmedIndex = -1
                prepareWarmForNeighbors(ctx)
            }
        } else {
            releaseWarmPlayer()
        }
    }

    /**
     * Preloads an arbitrary playlist index into the warm player. Indices that are out of range or
     * currently playing are ignored, as are calls while warming is not allowed.
     */
    fun warmSelectedIndex(context: Context, index: Int) {
        appContext = context.applicationContext
        if (!shouldUseWarmPlayer(context) || index !in playlist.indices || index == currentIndex) return
        prepareWarmForIndex(context.applicationContext, index)
    }

    /**
     * Preloads an entry that need not be in the playlist. Blank URLs, the URL already playing, and
     * calls while warming is not allowed are ignored. The posted task runs only if no newer warm
     * request was made in between.
     */
    fun prepareWarmEntry(context: Context, entry: ChannelEntry) {
        appContext = context.applicationContext
        val resolvedUrl = XtreamPlaybackUrlResolver.resolve(context, entry.url)
        val normalizedEntry = if (resolvedUrl == entry.url.trim()) entry else entry.copy(url = resolvedUrl)
        if (resolvedUrl.isBlank() || resolvedUrl == currentUrl.trim()) return
        if (!shouldUseWarmPlayer(context)) return

        val generation = ++pendingWarmGeneration
        mainHandler.post {
            if (generation != pendingWarmGeneration) return@post
            try {
                if (warmPlayer == null) warmPlayer = buildPlayer(context.applicationContext, isWarm = true)
                val player = warmPlayer ?: return@post
                // If the warm player already holds this URL its buffer is kept and it is only kept
                // paused.
                val existingUrl = runCatching { player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty() }.getOrDefault("")
                if (existingUrl != resolvedUrl) {
                    runCatching { player.playWhenReady = false }
                    runCatching { player.pause() }
                    runCatching { player.stop() }
                    runCatching { player.clearMediaItems() }
                    player.setMediaItem(buildMediaItem(resolvedUrl), true)
                    player.prepare()
                }
                player.playWhenReady = false
                warmedEntryOverride = normalizedEntry
                warmedIndex = -2
            } catch (_: Exception) {
                warmedEntryOverride = null
                warmedIndex = -1
            }
        }
    }

    /**
     * Starts playback from the warm player only if it holds exactly the resolved URL and is
     * STATE_READY. Otherwise it returns false having left playback untouched. On success
     * currentIndex becomes -1, because the entry is not tied to a playlist position.
     */
    fun playPreparedEntry(context: Context, entry: ChannelEntry): Boolean {
        appContext = context.applicationContext
        val resolvedUrl = XtreamPlaybackUrlResolver.resolve(context, entry.url)
        val normalizedEntry = if (resolvedUrl == entry.url.trim()) entry else entry.copy(url = resolvedUrl)
        if (resolvedUrl.isBlank()) return false

        val warm = warmPlayer ?: return false
        val warmUrl = runCatching {
            warm.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        }.getOrDefault("")
        if (warmUrl != resolvedUrl) return false

        val isReady = runCatching { warm.playbackState == Player.STATE_READY && warm.currentMediaItem != null }
            .getOrDefault(false)
        if (!isReady) return false

        // A new generation voids pending callbacks of the previous channel, and the
        // freeze-recovery counters start over for this channel.
        val generation = playGeneration.incrementAndGet()
        renderedFirstFrameGeneration = -1
        surfaceGuardAttemptGeneration = -1
        internalFreezeAttempts = 0
        internalQualityAtFreeze = ""
        internalQualityCycles = 0
        lastInternalRecoveryAt = 0L

        swapWarmToActive(context, normalizedEntry, indexHint = -1)
        refreshEpgNowAsync(normalizedEntry.name)
        schedulePlaybackNudge(generation)
        scheduleLoadingFailsafe(generation)
        startHeartbeatLoop()
        sendHeartbeat()
        return true
    }

    /**
     * Returns a copy, so callers keep their snapshot even after setPlaylist replaces the list.
     */
    fun getPlaylistSnapshot(): List<ChannelEntry> = playlist.toList()

    /**
     * Compares resolved URLs on both sides, resolving every entry on each call. Returns -1 for a
     * blank target or when nothing matches.
     */
    fun findIndexByUrl(url: String?): Int {
        val target = url?.trim().orEmpty()
        if (target.isBlank()) return -1
        val ctx = getAppContextSafe()
        val resolvedTarget = ctx?.let { XtreamPlaybackUrlResolver.resolve(it, target) } ?: target
        return playlist.indexOfFirst { entry ->
            val resolvedEntry = ctx?.let { XtreamPlaybackUrlResolver.resolve(it, entry.url) } ?: entry.url.trim()
            resolvedEntry == resolvedTarget
        }
    }

    /**
     * Moves currentIndex only when the URL is found; otherwise the old index is returned
     * unchanged.
     */
    fun syncCurrentIndexWithUrl(url: String?): Int {
        val foundIndex = findIndexByUrl(url)
        if (foundIndex >= 0) currentIndex = foundIndex
        return currentIndex
    }

    fun getCurrentIndex(): Int = currentIndex

    /**
     * Prefers the playlist entry with the same trimmed URL and otherwise rebuilds one from the
     * current* fields. Returns null only when nothing is playing.
     */
    fun getCurrentEntry(): ChannelEntry? {
        val targetUrl = currentUrl.trim()
        if (targetUrl.isBlank()) return null

        return playlist.firstOrNull { it.url.trim() == targetUrl }
            ?: ChannelEntry(
                url = currentUrl,
                name = currentName,
                logo = currentLogo,
                category = currentCategory,
                epgAlias = currentEpgAlias,
                streamId = currentStreamId,
                epgChannelId = currentEpgChannelId,
                categoryId = currentCategoryId
            )
    }

    /**
     * False on the last entry and whenever currentIndex is -1.
     */
    fun hasNext(): Boolean = playlist.isNotEmpty() && currentIndex in 0 until playlist.lastIndex

    fun hasPrevious(): Boolean = playlist.isNotEmpty() && currentIndex > 0

    /**
     * Records the direction so prepareWarmForNeighbors preloads the channel after the one moved
     * to.
     */
    fun moveNext(context: Context): Boolean {
        if (!hasNext()) return false
        lastMoveDirection = 1
        playIndex(context, currentIndex + 1)
        return true
    }

    fun movePrevious(context: Context): Boolean {
        if (!hasPrevious()) return false
        lastMoveDirection = -1
        playIndex(context, currentIndex - 1)
        return true
    }

    /**
     * Compares trimmed strings as given, without running either through the URL resolver.
     */
    fun isCurrentUrl(url: String?): Boolean {
        return !url.isNullOrBlank() && currentUrl.trim() == url.trim()
    }

    /**
     * Creates the active player on first use, under stateLock, with activeListener installed, and
     * returns the existing one afterwards.
     */
    fun getActivePlayer(context: Context): ExoPlayer {
        appContext = context.applicationContext

        synchronized(stateLock) {
            val current = activePlayer ?: buildPlayer(context.applicationContext, isWarm = false).also { fullPlayer ->
                installActiveListener(fullPlayer)
                activePlayer = fullPlayer
            }
            return current
        }
    }

    /**
     * Binds the active player to a view, remembering the full-screen flag even when view is null.
     * A view that is not attached or has no size is retried through view.post, and each retry
     * takes a new token. Example: a 0-width view posts again and again until layout gives it a
     * size, unless another attach or a detach bumps attachToken first.
     */
    fun attachToView(
        context: Context,
        view: PlayerView?,
        isFullScreen: Boolean = currentAttachedFullScreen
    ) {
        appContext = context.applicationContext
        currentAttachedFullScreen = isFullScreen
        if (view == null) return

        // Keeps the last frame on screen while the player resets; lockPlayerViewUi later turns
        // this off on low-RAM devices.
        try { view.setKeepContentOnPlayerReset(true) } catch (_: Exception) {}

        if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0) {
            val token = ++attachToken
            view.post {
                if (token != attachToken) return@post
                attachToView(context.applicationContext, view, isFullScreen)
            }
            return
        }

        val player = getActivePlayer(context)
        // Voids deferred attaches still queued for this or any other view.
        attachToken++

        if (attachedView === view && view.player === player) {
            lockPlayerViewUi(view)
            ensurePlayback(player)
            ensureVideoSurface(context, view, forceRebind = false)
            startHeartbeatLoop()
            return
        }

        // The previous view is unbound before the new one takes the player.
        try { attachedView?.setPlayer(null) } catch (_: Exception) {}
        attachedView = view
        lockPlayerViewUi(view)

        try {
            // Clearing and then setting makes the view bind its surface to this player anew.
            if (view.player !== player) {
                view.setPlayer(null)
                view.setPlayer(player)
            }
        } catch (_: Exception) {}

        ensurePlayback(player)
        ensureVideoSurface(context, view, forceRebind = false)
        startHeartbeatLoop()
    }

    /**
     * About 850 ms later it rebinds the view once per generation, if the player plays but no first
     * frame was seen. It requires the same generation, the same attached view with a size, media
     * loaded and playWhenReady set. The player must be READY, or BUFFERING when forced.
     * forceRebind also bypasses the first-frame check and clears the once-per-generation mark.
     */
    fun ensureVideoSurface(
        context: Context,
        view: PlayerView?,
        forceRebind: Boolean
    ) {
        appContext = context.applicationContext
        if (view == null) return

        val generation = playGeneration.get()

        if (forceRebind) {
            surfaceGuardAttemptGeneration = -1
        }

        mainHandler.postDelayed({
            if (generation != playGeneration.get()) return@postDelayed
            // A first frame already rendered in this generation means the surface works and no
            // rebind is needed.
            if (!forceRebind && renderedFirstFrameGeneration == generation) return@postDelayed

            val player = activePlayer ?: return@postDelayed
            if (attachedView !== view) return@postDelayed
            if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0) return@postDelayed

            val playerReady = try {
                val state = player.playbackState
                if (forceRebind) {
                    state == Player.STATE_READY || state == Player.STATE_BUFFERING
                } else {
                    state == Player.STATE_READY
                }
            } catch (_: Exception) {
                false
            } ?: false

            val hasMedia = try {
                player.currentMediaItem != null
            } catch (_: Exception) {
                false
            }

            val playWhenReady = try {
                player.playWhenReady
            } catch (_: Exception) {
                false
            }

            val shouldGuard = hasMedia && playWhenReady && playerReady

            if (!shouldGuard) return@postDelayed

            // The generation is marked before rebinding, so further READY or first-frame events
            // cannot repeat the rebind.
            if (surfaceGuardAttemptGeneration == generation) return@postDelayed
            surfaceGuardAttemptGeneration = generation

            try {
                view.setPlayer(null)
                view.setPlayer(player)
                lockPlayerViewUi(view)
                player.playWhenReady = true
                player.play()
            } catch (_: Exception) {
            }

        }, 850L)
    }

    /**
     * Attaches the view and then makes sure something plays. A player with no media but a known
     * current channel is reloaded through playEntry and attached again; otherwise an idle player
     * with an item is prepared and started.
     */
    fun resumeAndAttach(context: Context, view: PlayerView?, isFullScreen: Boolean = true) {
        appContext = context.applicationContext
        attachToView(context, view, isFullScreen)
        val player = getActivePlayer(context)

        val hasMedia = try { player.currentMediaItem != null } catch (_: Exception) { false }
        if (!hasMedia && currentUrl.isNotBlank()) {
            val fallbackEntry = getCurrentEntry()
            if (fallbackEntry != null) {
                // Clearing the switch time keeps playEntry's 250 ms duplicate check from turning
                // the reload into a plain re-attach.
                lastSwitchAtMs = 0L
                playEntry(context, fallbackEntry, currentIndex)
                attachToView(context, view, isFullScreen)
                return
            }
        }

        try {
            if (player.playbackState == Player.STATE_IDLE && player.currentMediaItem != null) {
                player.prepare()
            }
            player.playWhenReady = true
            player.play()
        } catch (_: Exception) {}
    }

    /**
     * Any view is unbound from the player, but the manager's attachment state changes only when it
     * is the attached view.
     */
    fun detachFromView(view: PlayerView?) {
        if (view == null) return
        try {
            if (attachedView === view) {
                attachToken++
                view.setPlayer(null)
                attachedView = null
                currentAttachedFullScreen = false
            } else {
                view.setPlayer(null)
            }
        } catch (_: Exception) {}
    }

    /**
     * Needs a context and a locally enabled P2P panel, and runs at most once every 1.5 s. Both P2P
     * engines are shut down, then the current entry is replayed so P2P resolution runs again.
     */
    fun restartP2PPlayback() {
        val ctx = getAppContextSafe() ?: return
        if (!P2PPanelConfigManager.isLocallyEnabled(ctx)) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastP2pRestartAtMs < 1500L) return
        lastP2pRestartAtMs = now

        runCatching {
            NodeP2PEngine.stop()
            CdnbyeP2PHelper.release()
            reapplyCurrentPlayback(ctx)
        }
    }

    fun pauseP2PPlayback() {
        runCatching { NodeP2PEngine.pause() }
        runCatching { CdnbyeP2PHelper.pause() }
    }

    /**
     * Pauses the player and unbinds the view but keeps the media item and the heartbeat loop.
     * Bumping attachToken and removing the debounce stop deferred attaches and the spinner.
     */
    fun pauseAndDetach() {
        attachToken++
        mainHandler.removeCallbacks(bufferingDebounceRunnable)
        runCatching { NodeP2PEngine.pause() }
        runCatching { CdnbyeP2PHelper.pause() }

        runCatching {
            activePlayer?.playWhenReady = false
            activePlayer?.pause()
        }

        runCatching { attachedView?.setPlayer(null) }
        attachedView = null
        currentAttachedFullScreen = false
    }

    /**
     * Stops the heartbeat, reports a stopped state, and stops the player. stop leaves it IDLE with
     * its item still set, which resumeAndAttach re-prepares.
     */
    fun stopAndDetach() {
        stopHeartbeatLoop()
        sendHeartbeatStopped()

        runCatching {
            activePlayer?.playWhenReady = false
            activePlayer?.pause()
            activePlayer?.stop()
        }

        detachFromView(attachedView)
    }

    /**
     * Buffering is debounced by BUFFERING_DEBOUNCE_MS. Any other reason cancels that debounce,
     * shows at once and arms the 6-second failsafe.
     */
    fun showLoading(reason: String = "buffering") {
        if (reason == "buffering") {
            mainHandler.removeCallbacks(bufferingDebounceRunnable)
            mainHandler.postDelayed(bufferingDebounceRunnable, BUFFERING_DEBOUNCE_MS)
        } else {
            mainHandler.removeCallbacks(bufferingDebounceRunnable)
            uiCallback?.onShowLoading(reason)
            scheduleLoadingFailsafe(playGeneration.get())
        }
    }

    fun hideLoading() {
        mainHandler.removeCallbacks(bufferingDebounceRunnable)
        uiCallback?.onHideLoading()
    }

    /**
     * Posted so the callback runs on the main looper after the current* fields have all been set.
     */
    private fun notifyChannelChanged() {
        mainHandler.post {
            uiCallback?.onChannelChanged()
        }
    }

    /**
     * A URL without a scheme, or one that fails to parse, counts as playable. Otherwise only the
     * listed schemes pass; for example "ftp" returns true.
     */
    private fun hasUnsupportedPlaybackScheme(url: String): Boolean {
        val scheme = runCatching {
            Uri.parse(url).scheme.orEmpty().trim().lowercase(Locale.ROOT)
        }.getOrDefault("")
        if (scheme.isBlank()) return false
        return scheme !in setOf("http", "https", "rtsp", "rtmp", "udp", "file", "content")
    }

    // Converte URLs TS/Xtream em manifesto HLS quando o modo P2P está ativo
    private fun preferP2PManifestUrl(context: Context, originalUrl: String): String {
        return try {
            val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
            val isVxMode = prefs.getBoolean("p2p_enabled", prefs.getString("playback_mode", "iptv") == "p2p")
                || prefs.getString("playback_mode", "iptv") == "p2p"
            if (!isVxMode) return originalUrl

            val trimmed = originalUrl.trim()
            val lower = trimmed.lowercase(Locale.ROOT)
            if (trimmed.isBlank() ||
                lower.contains(".m3u8") ||
                lower.contains("output=m3u8") ||
                lower.contains("type=m3u8") ||
                lower.contains("format=m3u8") ||
                lower.contains("extension=m3u8")
            ) {
                return trimmed
            }

            val query = trimmed.substringAfter("?", "")
            val basePath = trimmed.substringBefore("?")
            val lastSegmentHasExtension = basePath.substringAfterLast('/').contains(".")
            val path = when {
                basePath.endsWith(".ts", ignoreCase = true) -> basePath.dropLast(3) + ".m3u8"
                basePath.endsWith(".mpegts", ignoreCase = true) -> basePath.dropLast(7) + ".m3u8"
                basePath.contains("/live/", ignoreCase = true) && !lastSegmentHasExtension -> "$basePath.m3u8"
                else -> basePath
            }

            (if (query.isNotBlank()) "$path?$query" else path)
                .replace("output=ts", "output=m3u8", ignoreCase = true)
                .replace("type=ts", "type=m3u8", ignoreCase = true)
                .replace("format=ts", "format=m3u8", ignoreCase = true)
                .replace("extension=ts", "extension=m3u8", ignoreCase = true)
        } catch (_: Throwable) {
            originalUrl
        }
    }

    /**
     * Picks the URL to play. Outside P2P mode the original is used. Otherwise the CDN helper gets
     * the HLS manifest first, then the node gateway if it is configured. If the node engine yields
     * nothing, the node manifest is played directly as HLS without P2P. Each success keeps a
     * direct manifest for onPlayerError's fallback.
     */
    private fun resolveP2PPlaybackUrl(
        context: Context,
        player: ExoPlayer,
        originalUrl: String,
        entry: ChannelEntry,
        generation: Int
    ): PlaybackResolution {
        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        val isVxMode = prefs.getBoolean("p2p_enabled", prefs.getString("playback_mode", "iptv") == "p2p")
            || prefs.getString("playback_mode", "iptv") == "p2p"
        if (!isVxMode || !P2PPanelConfigManager.isLocallyEnabled(context)) {
            return PlaybackResolution(originalUrl, false, false)
        }

        val hostKey = runCatching {
            val uri = Uri.parse(originalUrl)
            val host = uri.host.orEmpty()
            if (uri.port > 0) "$host:${uri.port}" else host
        }.getOrDefault("")

        // Stable identity for the stream, in priority order: entry streamId, an id parsed from the
        // URL, the EPG channel id, the name, and last the URL hash.
        val streamKey = when {
            entry.streamId > 0 -> entry.streamId.toString()
            extractStreamIdFromUrl(originalUrl) > 0 -> extractStreamIdFromUrl(originalUrl).toString()
            entry.epgChannelId.isNotBlank() -> entry.epgChannelId
            entry.name.isNotBlank() -> entry.name
            else -> originalUrl.hashCode().toString()
        }

        // Example: host key "h.x:8080" and stream 123 give "live_h.x:8080_123". This is lowercased
        // with every run outside a-z, 0-9, "_" and "-" turned into "_", giving
        // "live_h_x_8080_123". The result is capped at 96 characters.
        val channelKey = ("live_" + listOf(hostKey, streamKey).filter { it.isNotBlank() }.joinToString("_"))
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_-]+"), "_")
            .trim('_')
            .take(96)
        if (channelKey.isBlank()) return PlaybackResolution(originalUrl, false, false)

        val manifestUrl = preferP2PManifestUrl(context, originalUrl)
        val cdnbyeUrl = runCatching {
            CdnbyeP2PHelper.resolve(context.applicationContext, player, manifestUrl, channelKey)
        }.getOrDefault("")
        // A result that arrives after a newer play began is ignored.
        if (generation == playGeneration.get() && cdnbyeUrl.isNotBlank()) {
            return PlaybackResolution(cdnbyeUrl, true, true, manifestUrl)
        }

        if (!P2PNodeGateway.isConfigured(context)) return PlaybackResolution(originalUrl, false, false)

        val nodeManifestUrl = P2PNodeGateway.buildManifestUrl(context, originalUrl, channelKey)
        if (nodeManifestUrl.isBlank()) return PlaybackResolution(originalUrl, false, false)

        val nodeUrl = runCatching {
            NodeP2PEngine.start(context.applicationContext, nodeManifestUrl, channelKey)
        }.getOrDefault("")
        if (generation == playGeneration.get() && nodeUrl.isNotBlank()) {
            return PlaybackResolution(nodeUrl, true, true, nodeManifestUrl)
        }

        // The node engine is shut down before falling back to its manifest without P2P.
        NodeP2PEngine.stop()
        return PlaybackResolution(nodeManifestUrl, false, true)
    }

    /**
     * Starts a channel. The URL is resolved and unsupported schemes get a toast. Then a new
     * generation begins and the current* fields and an empty EPG state are set. After that one of
     * three paths runs: media already loaded, a warm-player swap, or a fresh load through P2P
     * resolution. Each path ends by scheduling the nudge and failsafe and sending a heartbeat.
     */
    fun playEntry(context: Context, entry: ChannelEntry, index: Int = -1) {
        appContext = context.applicationContext
        val resolvedUrl = XtreamPlaybackUrlResolver.resolve(context, entry.url)
        val normalizedEntry = if (resolvedUrl == entry.url.trim()) entry else entry.copy(url = resolvedUrl)
        if (resolvedUrl.isBlank()) return

        if (hasUnsupportedPlaybackScheme(resolvedUrl)) {
            hideLoading()
            runCatching {
                Toast.makeText(
                    context.applicationContext,
                    "Formato P2P não suportado nesta versão",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        val now = SystemClock.elapsedRealtime()
        // The same URL requested again within 250 ms only re-attaches and resumes instead of
        // reloading.
        if (resolvedUrl == currentUrl && now - lastSwitchAtMs < 250L) {
            attachToView(context, attachedView)
            ensurePlayback(activePlayer)
            return
        }
        lastSwitchAtMs = now

        val generation = playGeneration.incrementAndGet()
        renderedFirstFrameGeneration = -1
        surfaceGuardAttemptGeneration = -1
        internalFreezeAttempts = 0
        internalQualityAtFreeze = ""
        internalQualityCycles = 0
        lastInternalRecoveryAt = 0L

        currentIndex = index
        currentUrl = resolvedUrl
        currentName = normalizedEntry.name
        currentLogo = normalizedEntry.logo
        currentCategory = normalizedEntry.category
        currentEpgAlias = normalizedEntry.epgAlias
        currentStreamId = normalizedEntry.streamId
        currentEpgChannelId = normalizedEntry.epgChannelId
        currentCategoryId = normalizedEntry.categoryId
        // The EPG name has any trailing quality tag removed, for example "Canal HD" becomes
        // "Canal", and the title is empty until refreshEpgNowAsync publishes.
        currentEpgNow = EpgNowState(channelName = resolveEpgChannelName(normalizedEntry.epgAlias.ifBlank { normalizedEntry.name }))

        showLoading("switch")
        notifyChannelChanged()

        val player = getActivePlayer(context)
        val existingUrl = try {
            player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        } catch (_: Exception) {
            ""
        }

        // The player already holds this URL, so it only resumes. P2P state is reset because the
        // URL counts as played directly.
        if (existingUrl == resolvedUrl) {
            activePlaybackUrl = resolvedUrl
            activePlaybackUsesP2P = false
            activeP2PNodeFallbackUrl = ""
            p2pFallbackGeneration = -1
            attachToView(context, attachedView)
            ensurePlayback(player)
            refreshEpgNowAsync(normalizedEntry.name)
            schedulePlaybackNudge(generation)
            scheduleLoadingFailsafe(generation)
            prepareWarmForNeighbors(context.applicationContext)
            startHeartbeatLoop()
            sendHeartbeat()
            return
        }

        // The warm player is used only when its preloaded playlist index is the one requested; -2
        // preloads never match here.
        if (shouldUseWarmPlayer(context) && warmPlayer != null && index >= 0 && index == warmedIndex) {
            swapWarmToActive(context, normalizedEntry, index)
            refreshEpgNowAsync(normalizedEntry.name)
            schedulePlaybackNudge(generation)
            scheduleLoadingFailsafe(generation)
            startHeartbeatLoop()
            sendHeartbeat()
            return
        }

        val hadMedia = try {
            val hasMedia = player.currentMediaItem != null
            try { player.pause() } catch (_: Exception) {}
            // playWhenReady is set before stop, so the item prepared below starts on its own once
            // ready.
            player.playWhenReady = true
            player.stop()
            player.clearMediaItems()

            val resolution = resolveP2PPlaybackUrl(context, player, resolvedUrl, normalizedEntry, generation)
            activePlaybackUrl = resolution.url
            activePlaybackUsesP2P = resolution.usesP2P
            activeP2PNodeFallbackUrl = resolution.nodeFallbackUrl
            p2pFallbackGeneration = -1

            player.setMediaItem(buildMediaItem(resolution.url, forceHls = resolution.forceHls), true)
            player.prepare()
            hasMedia
        } catch (e: Exception) {
            hideLoading()
            throw e
        }

        // play is called only when the player started empty; a reloaded player already starts
        // through the playWhenReady set above.
        if (!hadMedia) {
            try { player.play() } catch (_: Exception) {}
        }

        attachToView(context, attachedView, currentAttachedFullScreen)
        prepareWarmForNeighbors(context.applicationContext)
        refreshEpgNowAsync(normalizedEntry.name)
        schedulePlaybackNudge(generation)
        scheduleLoadingFailsafe(generation)
        startHeartbeatLoop()
        sendHeartbeat()
    }

    /**
     * Out-of-range indices are ignored. The move direction is recorded relative to the old index,
     * so the next warm preload follows it.
     */
    fun playIndex(context: Context, index: Int) {
        if (index !in playlist.indices) return
        if (currentIndex >= 0 && index != currentIndex) {
            lastMoveDirection = if (index > currentIndex) 1 else -1
        }
        playEntry(context, playlist[index], index)
    }

    /**
     * Clears the player and the switch time so playEntry takes the fresh-load path, which runs P2P
     * resolution again. Returns false when nothing is current or any step throws.
     */
    fun reapplyCurrentPlayback(context: Context): Boolean {
        val entry = getCurrentEntry() ?: return false
        return runCatching {
            lastSwitchAtMs = 0L
            activePlayer?.pause()
            activePlayer?.stop()
            activePlayer?.clearMediaItems()
            playEntry(context, entry, currentIndex)
            true
        }.getOrDefault(false)
    }


    /**
     * Pauses the node engine and the player and sends a stopped heartbeat. Media stays loaded and
     * the view stays bound.
     */
    fun pause() {
        runCatching { NodeP2PEngine.pause() }
        stopHeartbeatLoop()
        sendHeartbeatStopped()
        try {
            activePlayer?.playWhenReady = false
            activePlayer?.pause()
        } catch (_: Exception) {
        }
    }

    /**
     * Tears everything down. It stops P2P and heartbeats, bumps both generations and the attach
     * token so queued work is void, and clears every main-handler post. Then it releases both
     * players and resets all state. A later getActivePlayer builds a fresh player.
     */
    fun release() {
        runCatching { NodeP2PEngine.release() }
        runCatching { CdnbyeP2PHelper.release() }
        stopHeartbeatLoop()
        sendHeartbeatStopped()

        playGeneration.incrementAndGet()
        epgGeneration.incrementAndGet()
        attachToken++

        mainHandler.removeCallbacksAndMessages(null)

        try { attachedView?.setPlayer(null) } catch (_: Exception) {}
        attachedView = null

        try {
            activePlayer?.removeListener(activeListener)
            activePlayer?.clearMediaItems()
            activePlayer?.release()
        } catch (_: Exception) {}
        activePlayer = null

        releaseWarmPlayer()
        warmedIndex = -1
        warmedEntryOverride = null
        currentIndex = -1

        playlistSignature = ""
        currentUrl = ""
        activePlaybackUrl = ""
        activePlaybackUsesP2P = false
        activeP2PNodeFallbackUrl = ""
        p2pFallbackGeneration = -1
        currentName = ""
        currentLogo = ""
        currentCategory = ""
        currentEpgAlias = ""
        currentStreamId = 0
        internalFreezeAttempts = 0
        internalQualityAtFreeze = ""
        internalQualityCycles = 0
        lastInternalRecoveryAt = 0L
        currentEpgChannelId = ""
        currentCategoryId = ""
        currentEpgNow = EpgNowState()

        renderedFirstFrameGeneration = -1
        surfaceGuardAttemptGeneration = -1

        playlist = emptyList()
        uiCallback = null
        appContext = null
        fullScreenWarmEnabled = false
        currentAttachedFullScreen = false
        lastP2pRestartAtMs = 0L
    }

    /**
     * Makes the warm player active under stateLock, moving activeListener to it. It copies the
     * entry into the current* fields, attaches the view and starts playback. The old active player
     * becomes the warm player and is paused 180 ms later instead of at once.
     * prepareWarmForNeighbors then reloads it with the next neighbour.
     */
    private fun swapWarmToActive(context: Context, entry: ChannelEntry, indexHint: Int) {
        val warm = warmPlayer ?: return
        val entryWithResolvedUrl = XtreamPlaybackUrlResolver.resolve(context, entry.url).let { resolvedUrl ->
            if (resolvedUrl == entry.url.trim()) entry else entry.copy(url = resolvedUrl)
        }
        val active = getActivePlayer(context)

        synchronized(stateLock) {
            activePlayer = warm
            warmPlayer = active
            warmedIndex = -1
            warmedEntryOverride = null
            installActiveListener(warm)
            runCatching { warmPlayer?.removeListener(activeListener) }
        }

        // indexHint -1 leaves the channel unbound from the playlist, as playPreparedEntry needs.
        currentIndex = indexHint
        activePlaybackUrl = entryWithResolvedUrl.url.trim()
        currentUrl = activePlaybackUrl
        activePlaybackUsesP2P = false
        activeP2PNodeFallbackUrl = ""
        p2pFallbackGeneration = -1
        currentName = entryWithResolvedUrl.name
        currentLogo = entryWithResolvedUrl.logo
        currentCategory = entryWithResolvedUrl.category
        currentEpgAlias = entryWithResolvedUrl.epgAlias
        currentStreamId = entryWithResolvedUrl.streamId
        currentEpgChannelId = entryWithResolvedUrl.epgChannelId
        currentCategoryId = entryWithResolvedUrl.categoryId
        currentEpgNow = EpgNowState(channelName = resolveEpgChannelName(entryWithResolvedUrl.epgAlias.ifBlank { entryWithResolvedUrl.name }))
        notifyChannelChanged()

        attachToView(context, attachedView, isFullScreen = currentAttachedFullScreen)
        try {
            warm.playWhenReady = true
            warm.play()
        } catch (_: Exception) {}

        mainHandler.postDelayed({
            runCatching { active.pause() }
            runCatching { active.playWhenReady = false }
        }, 180L)

        prepareWarmForNeighbors(context.applicationContext)
    }

    /**
     * Loads one neighbour of the current channel into the warm player, preferring the last move
     * direction. Example: at index 0 after moving backwards there is no previous entry, so index 1
     * is warmed. Without permission or a valid current index the warm player is released.
     */
    private fun prepareWarmForNeighbors(context: Context?) {
        if (context == null) return
        if (!shouldUseWarmPlayer(context)) {
            releaseWarmPlayer()
            return
        }

        if (currentIndex !in playlist.indices) {
            releaseWarmPlayer()
            return
        }

        val next = if (currentIndex < playlist.size - 1) currentIndex + 1 else -1
        val previous = if (currentIndex > 0) currentIndex - 1 else -1

        // Pre-buffer na direção do último canal acessado:
        //   direção 1 (avançou) → pre-buffere o PRÓXIMO vizinho
        //   direção -1 (voltou) → pre-buffere o vizinho ANTERIOR
        // Fallback: se a direção sugerida não tem vizinho válido, usa a outra.
        val warmToPrepare = when {
            lastMoveDirection >= 0 && next >= 0     -> next
            lastMoveDirection < 0  && previous >= 0 -> previous
            next >= 0                               -> next      // fallback padrão
            previous >= 0                           -> previous  // fallback para anterior
            else                                    -> -1
        }

        if (warmToPrepare >= 0 && warmToPrepare in playlist.indices) {
            prepareWarmForIndex(context, warmToPrepare)
        }
    }

    // ── Libera apenas o warmPlayer ───────────────────────────────────────────────
    // Mantém o activePlayer e attachedView vivos.
    fun releaseWarmOnly() {
        releaseWarmPlayer()
    }

    /**
     * Loads one playlist entry into the warm player unless warming is not allowed, the index is
     * current, or it is already warmed. warmedIndex is set only inside the posted task, so
     * playEntry cannot use the entry before it has been loaded.
     */
    private fun prepareWarmForIndex(context: Context, index: Int) {
        if (!shouldUseWarmPlayer(context) || index !in playlist.indices || index == currentIndex) {
            return
        }
        if (index == warmedIndex && warmPlayer != null) return

        val entry = playlist[index]
        warmedEntryOverride = null
        val resolvedUrl = XtreamPlaybackUrlResolver.resolve(context, entry.url)
        if (resolvedUrl.isBlank()) return
        // A URL the player cannot handle frees the warm player instead of loading it.
        if (hasUnsupportedPlaybackScheme(resolvedUrl)) {
            releaseWarmPlayer()
            warmedIndex = -1
            return
        }

        val generation = ++pendingWarmGeneration
        mainHandler.post {
            if (generation != pendingWarmGeneration) return@post
            try {
                if (warmPlayer == null) {
                    warmPlayer = buildPlayer(context.applicationContext, isWarm = true)
                }

                val player = warmPlayer ?: return@post
                val existingUrl = runCatching { player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty() }.getOrDefault("")
                if (existingUrl != resolvedUrl) {
                    runCatching { player.playWhenReady = false }
                    runCatching { player.pause() }
                    runCatching { player.stop() }
                    runCatching { player.clearMediaItems() }
                    player.setMediaItem(buildMediaItem(resolvedUrl), true)
                    player.prepare()
                }

                player.playWhenReady = false
                runCatching { player.pause() }
                warmedIndex = index
            } catch (_: Exception) {
                warmedIndex = -1
            }
        }
    }

    /**
     * Releases the warm player's resources and clears the warmed index; the next warm request
     * builds a new player.
     */
    private fun releaseWarmPlayer() {
        runCatching { warmPlayer?.stop() }
        runCatching { warmPlayer?.clearMediaItems() }
        runCatching { warmPlayer?.release() }
        warmPlayer = null
        warmedIndex = -1
    }

    // Capacidade inicial evita realocações internas do StringBuilder
    private fun buildPlaylistSignature(list: List<ChannelEntry>): String {
        if (list.isEmpty()) return ""
        return buildString(capacity = list.size * 32) {
            list.forEach { entry ->
                append(entry.url.trim()).append('|')
                append(entry.name.trim()).append('|')
                append(entry.logo.trim()).append('|')
                append(entry.category.trim()).append('|')
                append(entry.epgAlias.trim()).append('|')
                append(entry.streamId).append('|')
                append(entry.epgChannelId.trim()).append('|')
                append(entry.categoryId.trim()).append(';')
            }
        }
    }

    /**
     * A smallest width under 700 dp counts as a phone. A null context falls back to 720, which
     * counts as not a phone, as does an exception.
     */
    private fun isPhoneLike(context: Context?): Boolean {
        return try {
            val smallestWidth = context?.resources?.configuration?.smallestScreenWidthDp ?: 720
            smallestWidth < 700
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The warm player gets shorter timeouts than the active one: 3 s connect and 4.5 s read
     * instead of 15 s and 20 s. It also gets a warm LoadControl and no foreground mode. Phones fit
     * the video inside the view, while wider screens scale it with cropping.
     */
    private fun buildPlayer(context: Context, isWarm: Boolean): ExoPlayer {
        val loadControl    = TvPlaybackTuner.buildLoadControl(context, forLive = true, forWarm = isWarm)
        val renderersFactory = TvPlaybackTuner.buildRenderersFactory(context)
        val trackSelector  = TvPlaybackTuner.buildTrackSelector(context)
        val mediaSourceFactory = DefaultMediaSourceFactory(
            PlaybackDataSourceFactory.create(
                context          = context,
                connectTimeoutMs = if (isWarm) 3_000 else 15_000,
                readTimeoutMs    = if (isWarm) 4_500 else 20_000
            )
        )

        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                playWhenReady = true
                videoScalingMode = if (isPhoneLike(context)) {
                    C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                } else {
                    C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                }
                // Network wake mode keeps the device awake with network access during playback.
                setWakeMode(C.WAKE_MODE_NETWORK)
                // Playback continues when the audio output switches, for example when headphones
                // are unplugged.
                setHandleAudioBecomingNoisy(false)
                setPauseAtEndOfMediaItems(false)
                setForegroundMode(!isWarm)
            }
    }

    /**
     * Listener kept only on the active player; installActiveListener adds it and swapWarmToActive
     * removes it from the outgoing player.
     */
    private val activeListener = object : Player.Listener {

        // ── onRenderedFirstFrame ───────────────────────────────────────────────────────────────
        // Callback do Media3 quando a superfície recebeu o primeiro frame real.
        override fun onRenderedFirstFrame() {
            appContext = getAppContextSafe() ?: appContext
            val generation = playGeneration.get()
            // Marks the generation so ensureVideoSurface skips its rebind for this playback.
            renderedFirstFrameGeneration = generation
            ensureVideoSurface(appContext ?: return, attachedView, forceRebind = false)
        }

        // ── onPlaybackStateChanged ────────────────────────────────────────────────────────────
        // STATE_READY não esconde o loading; apenas ativa o surface guard.
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    mainHandler.removeCallbacks(bufferingDebounceRunnable)
                    mainHandler.postDelayed(bufferingDebounceRunnable, BUFFERING_DEBOUNCE_MS)
                }
                // READY cancels a pending spinner. The failsafe scheduled for the switch hides the
                // loading if the player is past buffering by then.
                Player.STATE_READY -> {
                    mainHandler.removeCallbacks(bufferingDebounceRunnable)
                    appContext = getAppContextSafe() ?: appContext
                    ensureVideoSurface(appContext ?: return, attachedView, forceRebind = false)
                }
            }
        }

        // Chooses a toast message by source kind. For internal P2P it first tries one switch to
        // the direct manifest; if that works no toast is shown. Otherwise the P2P engines are
        // stopped. Toasts are limited to one per 1.6 s.
        override fun onPlayerError(error: PlaybackException) {
            // A "/p2p/" path counts as internal P2P even when the flag is off.
            val isInternalP2P = activePlaybackUsesP2P || activePlaybackUrl.contains("/p2p/", true)
            val e = when {
                isInternalP2P -> "Falha rápida do P2P interno"
                activePlaybackUrl.contains(".m3u8", ignoreCase = true) ||
                activePlaybackUrl.contains(".ts", ignoreCase = true) ||
                error.localizedMessage?.contains("source", ignoreCase = true) == true ->
                    "Falha rápida da fonte direta"
                else -> "Falha rápida do player"
            }

            // Se o P2P falhar, tenta voltar para a fonte direta antes de avisar.
            if (isInternalP2P) {
                val player = activePlayer
                if (player != null && fallbackFromP2PToDirect(player, playGeneration.get())) return
                runCatching { NodeP2PEngine.stop() }
                runCatching { CdnbyeP2PHelper.release() }
            }

            val now = SystemClock.elapsedRealtime()
            if (now - lastPlaybackErrorAt >= 1600L) {
                lastPlaybackErrorAt = now
                val toastContext = getAppContextSafe() ?: appContext
                if (toastContext != null) {
                    Toast.makeText(toastContext, e, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Removing first keeps the listener from being registered twice on the same player.
     */
    private fun installActiveListener(player: ExoPlayer) {
        player.removeListener(activeListener)
        player.addListener(activeListener)
    }

    /**
     * An ended player is sought back to 0 and an idle one with an item is prepared; after that
     * playWhenReady and play are asserted.
     */
    private fun ensurePlayback(player: ExoPlayer?) {
        if (player == null) return
        try {
            when (player.playbackState) {
                Player.STATE_ENDED -> player.seekTo(0L)
                Player.STATE_IDLE  -> if (player.currentMediaItem != null) player.prepare()
            }
        } catch (_: Exception) {}
        try {
            if (!player.playWhenReady) player.playWhenReady = true
            if (!player.isPlaying) player.play()
        } catch (_: Exception) {}
    }

    /**
     * 700 ms after a start it re-asserts playWhenReady when buffering, and calls play when READY
     * but not playing; a newer generation cancels it.
     */
    private fun schedulePlaybackNudge(generation: Int) {
        mainHandler.postDelayed({
            if (generation != playGeneration.get()) return@postDelayed
            val player = activePlayer ?: return@postDelayed
            try {
                when (player.playbackState) {
                    Player.STATE_BUFFERING -> { player.playWhenReady = true }
                    Player.STATE_READY     -> if (!player.isPlaying) { player.playWhenReady = true; player.play() }
                }
            } catch (_: Exception) {}
        }, 700L)
    }

    /**
     * Hides the built-in controller and buffering indicator; loading is shown through UiCallback
     * instead. Phones fit the video, wider screens zoom it. The screen is kept on and the view
     * ignores clicks.
     */
    private fun lockPlayerViewUi(view: PlayerView) {
        try { view.useController = false } catch (_: Exception) {}
        try { view.controllerAutoShow = false } catch (_: Exception) {}
        try { view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER) } catch (_: Exception) {}
        try {
            view.resizeMode = if (isPhoneLike(view.context)) {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        } catch (_: Exception) {}
        try { view.hideController() } catch (_: Exception) {}
        view.keepScreenOn = true
        // Em aparelhos fracos não mantém o último frame ao resetar o player
        view.setKeepContentOnPlayerReset(!isLowRamDevice(view.context))
        view.isClickable = false
        view.isLongClickable = false
    }

    /**
     * Six seconds after it is armed, a stuck player goes through a recovery ladder: resume, then
     * another quality of the channel, then a counter reset with a resume. Recoveries run at least
     * 9 s apart. Any state other than BUFFERING or IDLE hides the loading. Each call is one-shot;
     * the next failsafe comes only from another debounce or showLoading.
     */
    private fun scheduleLoadingFailsafe(generation: Int) {
        mainHandler.postDelayed({
            if (generation != playGeneration.get()) return@postDelayed

            val player = activePlayer
            if (player == null) {
                hideLoading()
                return@postDelayed
            }

            when (player.playbackState) {
                Player.STATE_BUFFERING, Player.STATE_IDLE -> {
                    // A player that was paused or stopped is left as it is.
                    if (!player.playWhenReady) return@postDelayed
                    val now = SystemClock.elapsedRealtime()
                    // playEntry resets this time to 0, so the first failsafe of a channel always
                    // passes.
                    if (now - lastInternalRecoveryAt < 9_000L) return@postDelayed
                    lastInternalRecoveryAt = now
                    internalFreezeAttempts += 1

                    // ── Primeiro passo: tenta retomar o player atual sem trocar conteúdo ────
                    if (internalFreezeAttempts == 1) {
                        runCatching {
                            if (!player.playWhenReady) player.playWhenReady = true
                            if (player.playbackState == Player.STATE_IDLE && currentUrl.isNotBlank()) {
                                player.prepare()
                            }
                            player.play()
                        }
                        return@postDelayed
                    }

                    // ── Segundo passo: trocar de qualidade do mesmo canal ──
                    // Ex: Band HD travou → tenta Band SD.
                    if (externalQualityFallbackOwnerId == 0 &&
                        internalFreezeAttempts == 2 &&
                        internalQualityCycles < MAX_INTERNAL_QUALITY_CYCLES) {
                        // Reached on the second attempt, when no external owner claimed quality
                        // fallback and no cycle has been used yet. Example: a frozen "Band HD"
                        // with "Band SD" in the playlist plays the SD entry.
                        val currentAppContext = getAppContextSafe()
                        if (currentAppContext != null && currentIndex in playlist.indices) {
                            val currentQuality = extractQualitySpm(playlist[currentIndex].name)
                            if (internalQualityAtFreeze.isBlank()) {
                                internalQualityAtFreeze = currentQuality
                            }
                            val nextQualIdx = findNextQualityIndexSpm(playlist, currentIndex, currentQuality)
                            if (nextQualIdx >= 0 && nextQualIdx != currentIndex) {
                                internalQualityCycles += 1
                                // playIndex starts a new generation, so this callback and every
                                // pending one for the old channel become no-ops. playEntry also
                                // zeroes the freeze counter; the frozen quality and cycle count
                                // are carried over to the new variant.
                                val frozenQuality = internalQualityAtFreeze
                                val qualityCycles = internalQualityCycles
                                playIndex(currentAppContext, nextQualIdx)
                                // Restored after playIndex because playEntry resets them, and
                                // MAX_INTERNAL_QUALITY_CYCLES must still count on the new variant.
                                internalQualityAtFreeze = frozenQuality
                                internalQualityCycles = qualityCycles
                                return@postDelayed
                            }
                        }
                    }

                    // ── Passo final: zera os contadores e tenta retomar o player atual ──────
                    internalQualityAtFreeze = ""
                    internalQualityCycles = 0
                    internalFreezeAttempts = 0

                    runCatching {
                        if (!player.playWhenReady) player.playWhenReady = true
                        if (player.playbackState == Player.STATE_IDLE && currentUrl.isNotBlank()) {
                            player.prepare()
                        }
                        player.play()
                    }
                }
                else -> hideLoading()
            }
        }, 6_000L)
    }

    /** Extrai a tag de qualidade pura do nome SPM-style: "FHD" | "HD" | "SD" | "" */
    private fun extractQualitySpm(name: String): String {
        val up = name.uppercase()
        return when {
            up.contains("FHD") || up.contains("1080") -> "FHD"
            Regex("(\\s|\\[)HD(\\s|\\]|$)").containsMatchIn(up) -> "HD"
            Regex("(\\s|\\[)SD(\\s|\\]|$)").containsMatchIn(up) -> "SD"
            else -> ""
        }
    }

    /**
     * Encontra o próximo canal na playlist que tenha o MESMO nome-base normalizado do canal
     * atual, mas que NÃO seja a variante com a mesma qualidade.
     * Ordem: as qualidades depois da atual em (FHD, HD, SD, ""), depois as anteriores em ordem inversa.
     */
    private fun findNextQualityIndexSpm(snap: List<ChannelEntry>, currentIdx: Int, currentQuality: String): Int {
        val baseName = snap.getOrNull(currentIdx)?.name?.let { raw ->
            raw.replace(Regex("\\b(FHD|HD|SD|AUTO|1080P?|720P?|480P?)\\b", RegexOption.IGNORE_CASE), "")
               .replace(Regex("\\[.*?]"), "")
               .trim()
        } ?: return -1

        val qualityOrder = listOf("FHD", "HD", "SD", "")
        val currentPriority = qualityOrder.indexOf(currentQuality)

        // Tentamos cada qualidade "acima" da atual primeiro, depois "abaixo"
        val candidateOrders = (currentPriority + 1 until qualityOrder.size).map { qualityOrder[it] } +
                              (0 until currentPriority).reversed().map { qualityOrder[it] }

        for (targetQuality in candidateOrders) {
            if (targetQuality == internalQualityAtFreeze) continue // já tentou esse, iria cycling
            val foundIdx = snap.indexOfFirst { entry ->
                val entryBase = entry.name.replace(
                    Regex("\\b(FHD|HD|SD|AUTO|1080P?|720P?|480P?)\\b", RegexOption.IGNORE_CASE), ""
                )
                .replace(Regex("\\[.*?]"), "")
                .trim()
                val entryQuality = extractQualitySpm(entry.name)
                entryBase.equals(baseName, ignoreCase = true) && entryQuality == targetQuality
            }
            if (foundIdx >= 0 && foundIdx != currentIdx) return foundIdx
        }
        return -1
    }

    /**
     * Tries a stream, stream_id or id query parameter, then the id segment of /live, /movie or
     * /series paths, then any trailing number. Example: ".../live/u/p/456.m3u8" gives 456. Values
     * that are not positive or do not fit an Int give 0.
     */
    private fun extractStreamIdFromUrl(rawUrl: String?): Int {
        val url = rawUrl?.trim().orEmpty()
        if (url.isBlank()) return 0

        val patterns = listOf(
            Regex("""[?&](?:stream|stream_id|id)=([0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""/(?:live|movie|series)/[^/]+/[^/]+/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""", RegexOption.IGNORE_CASE),
            Regex("""/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""")
        )

        for (pattern in patterns) {
            val value = pattern.find(url)?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (value != null && value > 0) return value
        }
        return 0
    }

    /**
     * Maps the entry onto a LiveItem and lets EpgManager work out the stream id; a null entry
     * gives 0.
     */
    private fun resolveXtreamStreamId(entry: ChannelEntry?): Int {
        if (entry == null) return 0
        return EpgManager.resolveStreamId(
            LiveItem(
                nome = entry.name,
                logo = entry.logo,
                url = entry.url,
                epg = entry.epgAlias,
                categoria = entry.category,
                streamId = entry.streamId,
                epgChannelId = entry.epgChannelId,
                categoryId = entry.categoryId
            )
        )
    }

    /**
     * Always goes through the Xtream EPG path.
     */
    private fun refreshEpgNowAsync(channelName: String) {
        refreshEpgNowFromXtream(channelName)
    }

    /**
     * Looks up the current programme through LiveEpgManager on epgExecutor, publishing "Sem EPG"
     * or "Sem programação" when nothing is found. The result is discarded if a newer EPG request
     * started meanwhile.
     */
    @Suppress("unused")
    private fun refreshEpgNowAsyncLegacyUnused(channelName: String, aliases: List<String>, generation: Int) {
        epgExecutor.execute {
            val now = System.currentTimeMillis()
            val result = try {
                val ctx = appContext
                if (ctx == null) {
                    EpgNowState(
                        channelName = channelName,
                        title = "Sem EPG",
                        fetchedAt = now
                    )
                } else {
                    val repo = IPTVRepo(ctx)
                    val lookupName = channelName.ifBlank { aliases.firstOrNull().orEmpty() }
                    val current = LiveEpgManager.resolveDisplayState(
                        ctx,
                        repo,
                        getEpgHttpClient(),
                        lookupName,
                        aliases
                    ).now

                    if (current == null) {
                        EpgNowState(
                            channelName = lookupName,
                            title = "Sem programação",
                            fetchedAt = now
                        )
                    } else {
                        EpgNowState(
                            channelName = lookupName,
                            title = current.title.trim().ifBlank { "Sem programação" },
                            timeText = "${LiveEpgManager.formatHour(current.startTime)} - ${LiveEpgManager.formatHour(current.endTime)}",
                            startTime = current.startTime,
                            endTime = current.endTime,
                            fetchedAt = now
                        )
                    }
                }
            } catch (_: Exception) {
                EpgNowState(
                    channelName = channelName.ifBlank { aliases.firstOrNull().orEmpty() },
                    title = "Sem EPG",
                    fetchedAt = now
                )
            }

            if (generation == epgGeneration.get()) {
                currentEpgNow = result
            }
        }
    }

    /**
     * Without a context the EPG state becomes empty. Without a positive stream id or complete
     * saved credentials it shows "Sem EPG" and bumps the generation so older fetches are
     * discarded. Otherwise any cached entry is shown at once and replaced when the async fetch
     * returns, both guarded by the same generation.
     */
    private fun refreshEpgNowFromXtream(channelName: String) {
        val ctx = appContext ?: run {
            currentEpgNow = EpgNowState()
            return
        }

        val entry = getCurrentEntry()
        val item = LiveItem(
            nome = entry?.name?.trim().orEmpty().ifBlank { channelName.trim() },
            logo = entry?.logo?.trim().orEmpty(),
            url = entry?.url?.trim().orEmpty(),
            epg = entry?.epgAlias?.trim().orEmpty(),
            categoria = entry?.category?.trim().orEmpty(),
            streamId = entry?.streamId ?: 0,
            epgChannelId = entry?.epgChannelId?.trim().orEmpty(),
            categoryId = entry?.categoryId?.trim().orEmpty()
        )

        val resolvedItem = item.copy(streamId = resolveXtreamStreamId(entry))
        val displayName = item.nome.ifBlank { currentName.trim().ifBlank { channelName.trim() } }
        val streamId = resolvedItem.streamId

        if (streamId <= 0) {
            epgGeneration.incrementAndGet()
            currentEpgNow = EpgNowState(channelName = displayName, title = "Sem EPG", fetchedAt = System.currentTimeMillis())
            return
        }

        val creds = AuthSessionManager.getSavedCredentials(ctx)
        val base = creds.dns
        val user = creds.username
        val pass = creds.password

        if (!creds.isComplete()) {
            epgGeneration.incrementAndGet()
            currentEpgNow = EpgNowState(channelName = displayName, title = "Sem EPG", fetchedAt = System.currentTimeMillis())
            return
        }

        val generation = epgGeneration.incrementAndGet()
        EpgManager.getCachedEpg(streamId)?.let { cached ->
            refreshEpgNowFromXtreamPublish(generation, displayName, cached)
        }
        EpgManager.fetchEpgAsync(resolvedItem, base, user, pass) { _ ->
            refreshEpgNowFromXtreamPublish(generation, displayName, EpgManager.getCachedEpg(streamId))
        }
    }

    /**
     * Publishes only for the latest EPG request. Timestamps are multiplied by 1000 to get
     * milliseconds. Example: start "20:00" and end "21:00" give "20:00 - 21:00", and if one side
     * is blank only the other is shown.
     */
    private fun refreshEpgNowFromXtreamPublish(
        generation: Int,
        displayName: String,
        epg: EpgManager.EpgEntry?
    ) {
        if (generation != epgGeneration.get()) return

        currentEpgNow = if (epg != null) {
            EpgNowState(
                channelName = displayName,
                title = epg.currentProgram?.trim().orEmpty().ifBlank { "Sem programação" },
                timeText = buildString {
                    append(epg.currentStart)
                    if (epg.currentStart.isNotBlank() && epg.currentEnd.isNotBlank()) append(" - ")
                    append(epg.currentEnd)
                }.trim(),
                startTime = epg.startTimestamp * 1000L,
                endTime = epg.stopTimestamp * 1000L,
                fetchedAt = System.currentTimeMillis()
            )
        } else {
            EpgNowState(
                channelName = displayName,
                title = "Sem EPG",
                fetchedAt = System.currentTimeMillis()
            )
        }
    }

    /**
     * Blocking GET, since OkHttp execute is synchronous. The body can be a top-level array or an
     * object holding a data, epg, results or items array. A failed response, a blank body or bad
     * JSON gives an empty list. Items need start > 0 and stop > start, and the result is sorted by
     * start.
     */
    @Throws(IOException::class)
    private fun fetchEpgFromApi(channelName: String): List<EPGItem> {
        val resolvedChannelName = resolveEpgChannelName(channelName)
        val url = EpgUrlResolver.buildChannelUrl(resolvedChannelName)
        val request = Request.Builder().url(url).get().build()

        return getEpgHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()

            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return emptyList()

            val array = try {
                when {
                    body.trim().startsWith("[") -> JSONArray(body)
                    else -> {
                        val root = JSONObject(body)
                        when {
                            root.has("data")    && root.opt("data")    is JSONArray -> root.optJSONArray("data")
                            root.has("epg")     && root.opt("epg")     is JSONArray -> root.optJSONArray("epg")
                            root.has("results") && root.opt("results") is JSONArray -> root.optJSONArray("results")
                            root.has("items")   && root.opt("items")   is JSONArray -> root.optJSONArray("items")
                            else -> JSONArray()
                        }
                    }
                }
            } catch (_: Exception) {
                JSONArray()
            }

            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue

                    val title = obj.optString("title")
                        .ifBlank { obj.optString("program") }
                        .ifBlank { obj.optString("name") }

                    val start = extractTime(obj,
                        "startTime", "start", "start_time", "inicio"
                    )

                    val stop = extractTime(obj,
                        "endTime", "end", "end_time", "fim"
                    )

                    if (start > 0L && stop > start) {
                        add(
                            EPGItem(
                                title = title,
                                startTime = start,
                                endTime = stop
                            )
                        )
                    }
                }
            }.sortedBy { it.startTime }
        }
    }

    /**
     * The first key holding a positive number or a parseable date wins. Numbers up to
     * 9_999_999_999 are read as seconds; for example 1700000000 becomes 1700000000000 ms. Larger
     * numbers are taken as milliseconds already.
     */
    private fun extractTime(obj: JSONObject, vararg keys: String): Long {
        for (key in keys) {
            val value = obj.opt(key)

            when (value) {
                is Number -> {
                    val n = value.toLong()
                    if (n > 0L) {
                        // aceita timestamp em segundos ou ms
                        return if (n <= 9_999_999_999L) n * 1000L else n
                    }
                }

                is String -> {
                    val parsed = parseAnyDate(value)
                    if (parsed > 0L) return parsed
                }
            }
        }

        return 0L
    }

    /**
     * Numeric strings follow the same seconds-or-milliseconds rule. Other strings are tried
     * against each pattern in the device's default zone and locale, and the first successful parse
     * wins. Nothing parseable gives 0.
     */
    private fun parseAnyDate(vararg values: String?): Long {
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm"
        )

        for (raw in values.mapNotNull { it?.trim() }.filter { it.isNotBlank() }) {

            // timestamp numérico
            raw.toLongOrNull()?.let { n ->
                return if (n <= 9_999_999_999L) n * 1000L else n
            }

            for (pattern in formats) {
                try {
                    val sdf = SimpleDateFormat(
                        pattern,
                        Locale.getDefault()
                    )

                    sdf.timeZone =
                        TimeZone.getDefault()

                    return sdf.parse(raw)?.time ?: continue
                } catch (_: Exception) {
                }
            }
        }

        return 0L
    }

    /**
     * Removes only a trailing quality tag. Examples: "Canal (FHD)", "Canal [SD]", "Canal - HD" and
     * "Canal HD" all become "Canal". A tag in the middle of the name is kept.
     */
    private fun resolveEpgChannelName(channelName: String?): String {
        val original = channelName?.trim().orEmpty()
        if (original.isBlank()) return ""

        return original
            .replace(Regex("""\s+\((FHD|HD|SD|AUTO)\)$""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\s+\[(FHD|HD|SD|AUTO)\]$""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\s+[-|/]?\s*(FHD|HD|SD|AUTO)$""", RegexOption.IGNORE_CASE), "")
            .trim()
    }

    /**
     * Local time as hours and minutes, or an empty string on failure.
     */
    private fun formatHour(timeMs: Long): String {
        return try {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeMs))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Sends a heartbeat and then re-posts itself every HEARTBEAT_INTERVAL_MS until
     * stopHeartbeatLoop clears the handler.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            sendHeartbeat()
            heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    private fun startHeartbeatLoop() {
        // Removing first keeps repeated starts from running parallel loops.
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        heartbeatHandler.post(heartbeatRunnable)
    }

    private fun stopHeartbeatLoop() {
        // heartbeatHandler carries nothing but heartbeatRunnable, so clearing it ends the loop.
        heartbeatHandler.removeCallbacksAndMessages(null)
    }

    private fun sendHeartbeat() {
        sendHeartbeatInternal(forceStopped = false)
    }

    private fun sendHeartbeatStopped() {
        sendHeartbeatInternal(forceStopped = true)
    }

    /**
     * Nothing is sent without a context or a non-blank "mac" from UserDB. Player values are read
     * on the calling thread, and only the POST runs on the heartbeat executor, with failures
     * ignored. The stopped variant reports position and duration 0 and is_playing "0". An unset or
     * negative duration is reported as 0.
     */
    private fun sendHeartbeatInternal(forceStopped: Boolean) {
        val ctx = appContext ?: getAppContextSafe() ?: return
        val mac = try {
            UserDB.getInstance(ctx).get()?.get("mac")?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }

        if (mac.isBlank()) return

        val player = activePlayer
        val position = if (!forceStopped && player != null) {
            try { player.currentPosition } catch (_: Exception) { 0L }
        } else {
            0L
        }

        val duration = if (!forceStopped && player != null) {
            try {
                val raw = player.duration
                if (raw == C.TIME_UNSET || raw < 0L) 0L else raw
            } catch (_: Exception) {
                0L
            }
        } else {
            0L
        }

        val isPlaying = if (!forceStopped && player != null) {
            try { player.isPlaying } catch (_: Exception) { false }
        } else {
            false
        }

        val body = FormBody.Builder()
            .add("mac", mac)
            .add(
                "revendedor_id",
                ctx.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                    .getInt("revendedor_id", 0)
                    .coerceAtLeast(0)
                    .toString()
            )
            .add("device_type", "tv")
            .add("content_type", "live")
            .add("content_title", currentName)
            .add("content_logo", currentLogo)
            .add("content_url", currentUrl)
            .add("position_ms", position.toString())
            .add("duration_ms", duration.toString())
            .add("is_playing", if (isPlaying) "1" else "0")
            .add("app_screen", "SharedPlayerManager")
            .add("app_version", getAppVersionSafe(ctx))
            .build()

        heartbeatExecutor.execute {
            runCatching {
                val request = Request.Builder()
                    .url(VxEndpointRuntime.Api.HEARTBEAT)
                    .post(body)
                    .build()

                getHeartbeatHttpClient().newCall(request).execute().use { }
            }
        }
    }

    /**
     * Falls back to "1.0" when the version name is missing or the lookup throws.
     */
    private fun getAppVersionSafe(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
    } catch (_: Exception) {
        "1.0"
    }

    /**
     * Runs only for P2P playback in the current generation, with a non-blank direct URL, and once
     * per generation. The generation is marked before the reload so repeated errors cannot loop.
     * The direct manifest is loaded as HLS. Returns false if any player call throws, though the
     * state has already been switched.
     */
    private fun fallbackFromP2PToDirect(player: ExoPlayer, generation: Int): Boolean {
        if (!activePlaybackUsesP2P || generation != playGeneration.get()) return false
        if (p2pFallbackGeneration == generation) return false
        val directUrl = activeP2PNodeFallbackUrl.trim()
        if (directUrl.isBlank()) return false

        p2pFallbackGeneration = generation
        activePlaybackUsesP2P = false
        activePlaybackUrl = directUrl
        return runCatching {
            player.pause()
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(buildMediaItem(directUrl, forceHls = true), true)
            player.prepare()
            player.playWhenReady = true
            player.play()
            true
        }.getOrDefault(false)
    }

    /**
     * Prefers the attached view's application context and falls back to the stored one.
     */
    private fun getAppContextSafe(): Context? {
        return try {
            attachedView?.context?.applicationContext ?: appContext
        } catch (_: Exception) {
            appContext
        }
    }

    /**
     * The URL is resolved again when a context is known. forceTs and forceHls choose the MIME type
     * first. Next comes the "player_stream_type" preference, so "m3u8" forces HLS even for a .ts
     * URL. With "auto" the path extension decides, ignoring the query; for example
     * "x.m3u8?token=1" becomes HLS. With no match the item has no MIME type and ExoPlayer infers
     * it.
     */
    fun buildMediaItem(url: String, forceHls: Boolean = false, forceTs: Boolean = false): MediaItem {
        val normalizedUrl = (appContext?.let { XtreamPlaybackUrlResolver.resolve(it, url) } ?: url.trim())
        val streamType = when {
            forceTs -> "ts"
            forceHls -> "m3u8"
            else -> appContext?.getSharedPreferences("player", Context.MODE_PRIVATE)
                ?.getString("player_stream_type", "auto") ?: "auto"
        }

        val mimeType = when {
            streamType == "m3u8" -> MimeTypes.APPLICATION_M3U8
            streamType == "ts" -> MimeTypes.VIDEO_MP2T
            normalizedUrl.lowercase(Locale.ROOT).substringBefore("?").endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            normalizedUrl.lowercase(Locale.ROOT).substringBefore("?").endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            else -> null
        }

        return if (mimeType == null) {
            MediaItem.fromUri(Uri.parse(normalizedUrl))
        } else {
            MediaItem.Builder()
                .setUri(Uri.parse(normalizedUrl))
                .setMimeType(mimeType)
                .build()
        }
    }
}
