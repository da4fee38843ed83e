/*
 * Runs catalogue syncs on a background thread, one job at a time, and keeps at most one further
 * start waiting behind the running job. The companion's start methods check the account and claim
 * a shared owner slot before starting the service. onStartCommand takes over that slot, and
 * release frees it when the job loop ends or the service is destroyed. Each job validates the
 * account, downloads the six sections into staging, decides for each section whether to publish
 * it, and rebuilds only the affected store tables. It then records the sync and writes the final
 * status through finish.
 */
package com.pribenia.flix

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.util.Locale
import retrofit2.Call

/**
 * Sync of the logged-in account's catalogue (live, movies, series and their categories) from the
 * Xtream API into the local store (IPTVRepo).
 *
 * Each section is downloaded into a staging folder of XtreamCatalogSyncState, compared with the
 * published copy (files/m3u_cache/<namespace>) and swapped in; the kinds whose files changed (all
 * of them on a rebuild or while the cache is not ready) are then written to the store. Progress
 * and outcome go to the "iptv" prefs that the header and the update schedulers read
 * (download_running, download_phase, download_percent, download_error, cache_pronto,
 * download_just_finished, last_cache_update, last_auto_update_success).
 *
 * Intent extras: force_rebuild, allow_resume (keep a published section when the new one comes
 * empty), skip_auth_validation, saved_dns/saved_user/saved_pass (account other than the saved
 * session), server_namespace, server_generation, auto_update, manual_update, update_reason.
 */
class M3UCacheService : Service() {

    /**
     * Guards worker and queued. The loop reads and clears queued under this lock, so a start
     * cannot arrive between the loop's last check and worker becoming null without being picked
     * up.
     */
    private val lock = Any()
    private var worker: Thread? = null
    /**
     * Only the newest waiting start is kept: a second start while one is already queued replaces
     * the first one's intent.
     */
    private var queued: Intent? = null

    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile. Once
     * it is true, the loop takes no further job and superseded stops the current job at its next
     * check.
     */
    @Volatile
    private var cancelled = false

    private val gson = Gson()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is treated as one with no extras, so every option takes its default.
        val job = intent ?: Intent()
        // Replaces the REQUESTED marker set by launch with this instance, so later launches see a
        // running sync and release can match the slot by identity.
        synchronized(state) { owner = this }
        synchronized(lock) {
            // A start that arrives during a sync runs once more after it, with its own extras.
            if (worker != null) {
                queued = job
                return START_NOT_STICKY
            }
            // Jobs run off the main thread because sync makes blocking HTTP calls and does file
            // I/O.
            worker = Thread({ runJobs(job) }, "m3u-cache-sync").apply { start() }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stopped from outside (server switch): the running sync publishes nothing more.
        cancelled = true
        // Frees the owner slot at once, so a new launch is allowed even while the worker thread
        // may still be finishing its current step.
        release(this)
        super.onDestroy()
    }

    private fun runJobs(first: Intent) {
        var job: Intent? = first
        while (job != null && !cancelled) {
            try {
                sync(job)
            } catch (e: Exception) {
                // Any exception that escapes sync, such as a JSON or store error, is reported as a
                // failed sync. The class name is used when the message is blank, and the loop then
                // moves on to the queued job.
                finish(applicationContext, job, e.message.orEmpty().ifBlank { e.javaClass.simpleName })
            }
            // Takes the queued intent, if any. When there is none, worker is cleared inside the
            // same lock, so the next onStartCommand starts a fresh thread instead of queueing.
            job = synchronized(lock) { queued.also { queued = null; if (it == null) worker = null } }
        }
        release(this)
        // The foreground companion is stopped only once no job remains. A failure to stop it is
        // ignored.
        runCatching { stopService(Intent(this, M3UIndexForegroundService::class.java)) }
        stopSelf()
    }

    private fun sync(intent: Intent) {
        val app = applicationContext
        val prefs = XtreamCatalogSyncState.prefs(app)
        val conn = account(app, intent)
        // The server_namespace extra takes precedence over the saved active_server_namespace.
        val namespace = namespaceOf(prefs, intent)
        // The generation this job belongs to. superseded compares it with the saved value, so a
        // server switch that stores a different server_generation makes this job throw its work
        // away.
        val generation = intent.getLongExtra("server_generation", prefs.getLong("server_generation", 0L))
        // Without a ready cache every kind is written again, even when its files did not change.
        val rebuild = intent.getBooleanExtra(EXTRA_FORCE_REBUILD, false) || !prefs.getBoolean("cache_pronto", false)
        val preserve = intent.getBooleanExtra(EXTRA_ALLOW_RESUME, false)

        // The first apply is Kotlin's scope function on the editor; it stamps last_auto_update_try
        // only for auto updates. The final apply() writes the prefs, marking the sync as running
        // before any network call.
        prefs.edit()
            .putBoolean("download_running", true)
            .putBoolean("download_just_finished", false)
            .remove("download_error")
            .apply { if (intent.getBooleanExtra("auto_update", false)) putLong("last_auto_update_try", System.currentTimeMillis()) }
            .apply()
        progress(prefs, "validando", 0)
        // Started for every job, even one that then fails validation. runJobs stops it when the
        // loop ends.
        runCatching { ContextCompat.startForegroundService(app, Intent(app, M3UIndexForegroundService::class.java)) }

        // Incomplete credentials end the job as a failure before any request is made.
        if (!conn.isComplete) return finish(app, intent, "Credenciais incompletas")
        if (!intent.getBooleanExtra("skip_auth_validation", false)) {
            val check = AuthSessionManager.validateWithPlayerApi(app, conn.baseUrl, conn.username, conn.password)
            // A refused account keeps the published catalogue as it is.
            if (!check.isAuthenticated) return finish(app, intent, check.message)
        }

        val api = DataRepository(app).getXtreamApi(conn.baseUrl)
        val u = conn.username
        val p = conn.password
        // The calls are only created here and are executed one by one in the loop below. The list
        // order sets the progress steps and the order of the publish decisions.
        val sections: List<Pair<String, Call<out List<Any>>>> = listOf(
            XtreamCatalogSyncState.LIVE_CAT to api.getLiveCategories(u, p),
            XtreamCatalogSyncState.LIVE to api.getLiveStreams(u, p),
            XtreamCatalogSyncState.VOD_CAT to api.getVodCategories(u, p),
            XtreamCatalogSyncState.VOD to api.getVodStreams(u, p),
            XtreamCatalogSyncState.SERIES_CAT to api.getSeriesCategories(u, p),
            XtreamCatalogSyncState.SERIES to api.getSeries(u, p)
        )
        // Downloads are written here and never straight into active, so a sync that stops halfway
        // leaves the published files untouched.
        val staging = XtreamCatalogSyncState.createStagingDir(app, namespace, generation)
        val active = XtreamCatalogSyncState.activeDir(app, namespace)
        val failed = HashSet<String>()
        var error = ""
        sections.forEachIndexed { i, (kind, call) ->
            if (superseded(prefs, generation)) return discard(app, namespace, staging)
            // Downloads share 0–80%. With six sections, i = 3 gives 3 * 80 / 6 = 40.
            progress(prefs, kind, i * 80 / sections.size)
            try {
                val response = call.execute()
                val body = response.body()
                // A non-2xx reply or an empty body counts as a failed section, the same as a
                // network error.
                if (!response.isSuccessful || body == null) throw IOException("Falha HTTP ${response.code()}")
                // The parsed body is serialised back to JSON, so the file holds the same array
                // that read parses later.
                File(staging, "$kind.json").writeText(gson.toJson(body))
            } catch (e: Exception) {
                // A section that could not be read (network, or no list: a refused account) keeps
                // its published copy.
                failed += kind
                error = e.message.orEmpty().ifBlank { e.javaClass.simpleName }
                Log.w(TAG, "Falha ao baixar $kind: $error")
            }
        }
        // The sync as a whole fails only when every section failed; it then reports the last error
        // seen.
        if (failed.size == sections.size) {
            discard(app, namespace, staging)
            return finish(app, intent, error)
        }
        // Checked again after the downloads, so nothing is published for a superseded generation.
        if (superseded(prefs, generation)) return discard(app, namespace, staging)

        val changed = HashSet<String>()
        val info = ArrayList<Triple<String, Pair<File?, Int>, Boolean>>()
        val edit = prefs.edit()
        sections.forEach { (kind, _) ->
            val newFile = File(staging, "$kind.json")
            val target = File(active, "$kind.json")
            // Receives the new and published item counts, both files, and whether the published
            // copy must be kept (allow_resume or a failed download). It returns whether the
            // section changed, whether to keep the existing file, and the count to record.
            val decision = XtreamCatalogSyncState.decideSection(
                XtreamCatalogSyncState.countRootArray(newFile),
                XtreamCatalogSyncState.countRootArray(target),
                newFile,
                target,
                preserve || kind in failed
            )
            // A section counts as changed only when the atomic replace succeeds. A kept or
            // unchanged section leaves its published file in place and is re-indexed only on a
            // rebuild.
            if (decision.changed && !decision.keepExisting && newFile.isFile &&
                XtreamCatalogSyncState.replaceAtomically(newFile, target)
            ) {
                changed += kind
            }
            // Path and size always describe the published file, whether or not it was replaced; a
            // missing file gives a size of 0.
            edit.putString("cache_${kind}_path", target.absolutePath).putLong("cache_${kind}_size", target.length())
            info += Triple(kind, target to decision.effectiveCount, kind in changed)
        }
        edit.putBoolean("arquivos_prontos", true).apply()
        // Staging is removed once every section has been decided, taking any file that was not
        // published with it.
        discard(app, namespace, staging)

        // Indexing starts at 85, which leaves the 80–85 range for the publish step.
        progress(prefs, "indexando", 85)
        val repo = IPTVRepo(app)
        // A kind is re-indexed when either its items or its categories changed, because each
        // item's category name may come from the categories file.
        fun wanted(items: String, cats: String) = rebuild || items in changed || cats in changed
        if (wanted(XtreamCatalogSyncState.LIVE, XtreamCatalogSyncState.LIVE_CAT)) {
            // Reads the published copy, not staging, so a section that was kept still feeds the
            // store.
            val cats = read<Category>(active, XtreamCatalogSyncState.LIVE_CAT)
            val names = cats.associate { it.categoryId to it.categoryName }
            // The category name is the stream's own categoryName, else the name looked up by
            // categoryId, else empty.
            repo.replaceLive(cats, read<LiveStream>(active, XtreamCatalogSyncState.LIVE).map { s ->
                val epg = s.epgChannelId.orEmpty()
                LiveItem(
                    nome = (s.name as String?).orEmpty(),
                    logo = s.streamIcon.orEmpty(),
                    url = XtreamEndpoint.stream(conn.baseUrl, u, p, "live", s.streamId.toString(), "ts"),
                    epg = epg,
                    categoria = s.categoryName ?: names[s.categoryId.orEmpty()].orEmpty(),
                    streamId = s.streamId,
                    epgChannelId = epg,
                    categoryId = s.categoryId.orEmpty()
                )
            })
        }
        if (wanted(XtreamCatalogSyncState.VOD, XtreamCatalogSyncState.VOD_CAT)) {
            val cats = read<Category>(active, XtreamCatalogSyncState.VOD_CAT)
            val names = cats.associate { it.categoryId to it.categoryName }
            repo.replaceMovies(cats, read<VodStream>(active, XtreamCatalogSyncState.VOD).map { s ->
                MovieItem(
                    nome = (s.name as String?).orEmpty(),
                    logo = s.streamIcon.orEmpty(),
                    url = XtreamEndpoint.stream(conn.baseUrl, u, p, "movie", s.streamId.toString(), s.containerExtension ?: "mp4"),
                    category = s.categoryName ?: names[s.categoryId.orEmpty()].orEmpty(),
                    movieId = s.streamId.toString()
                )
            })
        }
        if (wanted(XtreamCatalogSyncState.SERIES, XtreamCatalogSyncState.SERIES_CAT)) {
            val cats = read<Category>(active, XtreamCatalogSyncState.SERIES_CAT)
            val names = cats.associate { it.categoryId to it.categoryName }
            repo.replaceSeries(cats, read<SeriesStream>(active, XtreamCatalogSyncState.SERIES).map { s ->
                SeriesItem(
                    nome = (s.name as String?).orEmpty(),
                    logo = s.cover.orEmpty(),
                    category = s.categoryName ?: names[s.categoryId.orEmpty()].orEmpty(),
                    seriesId = s.seriesId.toString()
                )
            })
        }
        // The in-memory catalogue is dropped and refilled from the store just written, so screens
        // do not keep showing the old lists.
        CatalogMemoryCache.clear()
        CatalogMemoryCache.warmAfterIndex(app)
        // The boolean tells recordSync whether any file was published. info carries each kind's
        // published file, its count and its changed flag.
        XtreamCatalogSyncState.recordSync(prefs, namespace, profileOf(conn), changed.isNotEmpty(), info)
        // If only some sections failed, the sync still ends as an error with the last message,
        // even though the sections that succeeded were published and indexed.
        finish(app, intent, if (failed.isEmpty()) null else error)
    }

    /**
     * A missing file, or a file holding JSON null, gives an empty list. reified T lets the
     * TypeToken capture the real element type for Gson.
     */
    private inline fun <reified T> read(dir: File, kind: String): List<T> {
        val file = File(dir, "$kind.json")
        if (!file.isFile) return emptyList()
        return file.bufferedReader().use { reader ->
            gson.fromJson<List<T>>(reader, object : TypeToken<List<T>>() {}.type).orEmpty()
        }
    }

    /**
     * True when the service was destroyed or when server_generation no longer matches this job's
     * value.
     */
    private fun superseded(prefs: SharedPreferences, generation: Long): Boolean =
        cancelled || prefs.getLong("server_generation", 0L) != generation

    private fun discard(context: Context, namespace: String, staging: File) {
        XtreamCatalogSyncState.deleteRecursivelySafe(staging)
        XtreamCatalogSyncState.cleanupStagingDirs(context, namespace)
    }

    /**
     * The foreground companion listens for changes to download_percent, so each call here updates
     * its notification.
     */
    private fun progress(prefs: SharedPreferences, phase: String, percent: Int) {
        prefs.edit().putString("download_phase", phase).putInt("download_percent", percent).apply()
    }

    /** Ends a sync: error null is success. A failure leaves the store and cache_pronto as they were. */
    private fun finish(context: Context, intent: Intent, error: String?) {
        val prefs = XtreamCatalogSyncState.prefs(context)
        val now = System.currentTimeMillis()
        val auto = intent.getBooleanExtra("auto_update", false)
        // On success, last_auto_update_success is stamped for every sync, not only for auto
        // updates.
        if (error == null) {
            prefs.edit()
                .putBoolean("download_running", false)
                .putBoolean("download_just_finished", true)
                .putBoolean("cache_pronto", true)
                .putString("download_phase", "concluido")
                .putInt("download_percent", 100)
                .putLong("last_cache_update", now)
                .putLong("last_auto_update_success", now)
                .apply()
            DbAutoUpdateScheduler.onUpdateFinished(context)
            if (auto) HomeAutoUpdateManager.markSuccess(context)
        } else {
            Log.w(TAG, "Atualização da lista falhou: $error")
            prefs.edit()
                .putBoolean("download_running", false)
                .putString("download_phase", "erro")
                .putString("download_error", error)
                .apply()
            // Only auto updates report a failure to the schedulers, and markDue sets the update as
            // due again.
            if (auto) {
                HomeAutoUpdateManager.markFailed(context)
                DbAutoUpdateScheduler.markDue(context)
            }
        }
    }

    companion object {
        private const val TAG = "M3UCacheService"
        const val EXTRA_FORCE_REBUILD = "force_rebuild"
        const val EXTRA_ALLOW_RESUME = "allow_resume"

        /**
         * REQUESTED marks a launch whose onStartCommand has not run yet. state guards owner, which
         * both the callers and the service thread touch.
         */
        private val REQUESTED = Any()
        private val state = Any()

        /** The running service, REQUESTED between a start and its onStartCommand, or null. */
        private var owner: Any? = null

        /**
         * Starts a sync unless one is running; false when refused (running, no complete account,
         * or the service could not be started).
         */
        fun requestStart(
            context: Context,
            forceRebuild: Boolean = false,
            allowResume: Boolean = false,
            configureIntent: ((Intent) -> Unit)? = null
        ): Boolean {
            val intent = Intent(context.applicationContext, M3UCacheService::class.java)
                .putExtra(EXTRA_FORCE_REBUILD, forceRebuild)
                .putExtra(EXTRA_ALLOW_RESUME, allowResume)
            configureIntent?.invoke(intent)
            // requestStart never queues behind a running sync; it is refused instead.
            return launch(context, intent, startIfRunning = false)
        }

        /** Like requestStart; with startIfRunning a running sync is followed by this one. */
        fun start(
            context: Context,
            startIfRunning: Boolean = false,
            configureIntent: ((Intent) -> Unit)? = null
        ): Boolean {
            val intent = Intent(context.applicationContext, M3UCacheService::class.java)
            configureIntent?.invoke(intent)
            return launch(context, intent, startIfRunning)
        }

        private fun launch(context: Context, intent: Intent, startIfRunning: Boolean): Boolean {
            val app = context.applicationContext
            val conn = account(app, intent)
            if (!conn.isComplete) return false
            synchronized(state) {
                // With startIfRunning the intent still reaches the service, where onStartCommand
                // queues it behind the running job.
                if (owner != null && !startIfRunning) return false
                // The slot is claimed before startService, so two quick launches cannot both get
                // past the check.
                if (owner == null) owner = REQUESTED
            }
            return try {
                // The store of another account (or server) is emptied first: ClearAndCacheService
                // clears it and then starts this sync, which writes every kind again.
                val prefs = XtreamCatalogSyncState.prefs(app)
                val last = prefs.getString(XtreamCatalogSyncState.KEY_LAST_PROFILE, "").orEmpty()
                val current = "${namespaceOf(prefs, intent)}|${profileOf(conn).lowercase(Locale.US)}"
                val target = if (last.isNotBlank() && last != current) {
                    Intent(app, ClearAndCacheService::class.java)
                        .putExtra(ClearAndCacheService.EXTRA_NEXT, intent.putExtra(EXTRA_FORCE_REBUILD, true))
                } else {
                    intent
                }
                // startService returns null when the service cannot be found. That counts as a
                // failure and releases the claim.
                app.startService(target) ?: throw IllegalStateException("serviço não encontrado")
                true
            } catch (e: Exception) {
                Log.w(TAG, "Não foi possível iniciar a atualização: ${e.message}")
                // Only a claim still set to REQUESTED is cleared, so a service that has already
                // taken the slot keeps it.
                synchronized(state) { if (owner === REQUESTED) owner = null }
                false
            }
        }

        private fun release(service: M3UCacheService) {
            synchronized(state) { if (owner === service) owner = null }
        }

        private fun account(context: Context, intent: Intent): XtreamEndpoint.Connection {
            // Each non-blank extra overrides its saved value on its own, so an intent can change
            // just the password, for example.
            val saved = AuthSessionManager.getSavedCredentials(context)
            return XtreamEndpoint.resolve(
                intent.getStringExtra("saved_dns")?.takeIf { it.isNotBlank() } ?: saved.dns,
                intent.getStringExtra("saved_user")?.takeIf { it.isNotBlank() } ?: saved.username,
                intent.getStringExtra("saved_pass")?.takeIf { it.isNotBlank() } ?: saved.password
            )
        }

        private fun namespaceOf(prefs: SharedPreferences, intent: Intent): String =
            XtreamCatalogSyncState.normalizeNamespace(
                intent.getStringExtra("server_namespace") ?: prefs.getString("active_server_namespace", null)
            )

        private fun profileOf(conn: XtreamEndpoint.Connection): String = "${conn.baseUrl}|${conn.username}"
    }
}
