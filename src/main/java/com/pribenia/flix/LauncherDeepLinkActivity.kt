/*
 * Turns launcher intents and view deep links into screens of this app: a movie details screen, a
 * series details screen, the TV player or the login screen. route first sends the login action, or
 * any content action while no valid saved credentials exist, to LoginActivity; otherwise it
 * dispatches by action, or for view links by the first path segment. Each open method reads its
 * values from intent extras first and URI query parameters second, then rebuilds them under the
 * extra keys the target screen reads. Channels with no direct URL are matched against the local
 * catalogue on a background thread, and the result is handed back to the UI thread. Every path
 * ends in startAndFinish or finish, so this activity never stays on screen.
 */
package com.pribenia.flix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import java.text.Normalizer
import java.util.Locale
import kotlin.concurrent.thread

class LauncherDeepLinkActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any routing; any failure is swallowed so routing
        // still happens.
        try { VxEndpointRuntime.init(applicationContext) } catch (_: Exception) {}

        super.onCreate(savedInstanceState)
        route(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        // A null intent has nothing to route, so the activity just closes.
        super.onNewIntent(intent)
        if (intent != null) {
            route(intent)
        } else {
            finish()
        }
    }

    private fun route(src: Intent) {
        // The login action is handled before the credential check, so it always reaches the login
        // screen whatever the session state.
        if (src.action == ACTION_OPEN_LOGIN) {
            redirectToLogin(src)
            return
        }

        // Only these four actions need a session; unknown actions fall through to the toast in the
        // next when.
        when (src.action) {
            Intent.ACTION_VIEW,
            ACTION_OPEN_MOVIE_DETAILS,
            ACTION_PLAY_CHANNEL,
            ACTION_OPEN_SERIES_DETAILS -> {
                if (!isLoggedInForLauncher()) {
                    redirectToLogin(src)
                    return
                }
            }
        }

        when (src.action) {
            Intent.ACTION_VIEW -> routeDeepLink(src.data, src)
            ACTION_OPEN_MOVIE_DETAILS -> openMovie(src)
            ACTION_OPEN_SERIES_DETAILS -> openSeries(src)
            ACTION_PLAY_CHANNEL -> openChannel(src)
            else -> {
                toast("Ação não reconhecida")
                finish()
            }
        }
    }

    private fun isLoggedInForLauncher(): Boolean {
        return try {
            // Any exception from the credential check counts as logged out, which sends the user
            // to login rather than crashing.
            AuthSessionManager.hasValidSavedCredentials(this)
        } catch (_: Exception) {
            false
        }
    }

    private fun redirectToLogin(src: Intent? = null) {
        // Message fallback order: "login_message", then "launcher_login_message", then the
        // built-in text. Blank or whitespace-only extras are skipped.
        val message = src?.getStringExtra("login_message")?.trim()?.takeIf { it.isNotBlank() }
            ?: src?.getStringExtra("launcher_login_message")?.trim()?.takeIf { it.isNotBlank() }
            ?: "Faça login no app-TV para abrir este conteúdo"

        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
        }

        val intent = Intent(this, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("from_launcher", true)
            putExtra("launcher_login_required", true)
            putExtra("login_message", message)
        }

        // The same message goes in the "login_message" extra so the login screen can show it after
        // the toast disappears.
        startAndFinish(intent)
    }

    private fun routeDeepLink(uri: Uri?, src: Intent) {
        // Only the first path segment picks the target, compared in lowercase. For example, a path
        // "/Filmes/12" gives "filmes" and opens a movie. A null URI or an empty path gives "" and
        // counts as an invalid link.
        val first = uri?.pathSegments?.firstOrNull()?.lowercase(Locale.ROOT).orEmpty()
        when (first) {
            "filmes", "movies", "filme", "movie" -> openMovie(src, uri)
            "series", "tv", "serie" -> openSeries(src, uri)
            "live", "canal", "channel" -> openChannel(src, uri)
            else -> {
                toast("Link inválido")
                finish()
            }
        }
    }

    private fun openMovie(src: Intent, uri: Uri? = null) {
        // Each firstText call returns the first non-blank value across the listed keys, or "" when
        // none is set.
        val title = firstText(
            src,
            uri,
            "title",
            "titulo",
            "name",
            "nome"
        )
        val poster = firstText(
            src,
            uri,
            "poster",
            "poster_url",
            "logo",
            "image"
        )
        val movieId = firstInt(src, uri, "movie_id", "stream_id", "id")

        // The same title, poster and id are written under every alias key, so a reader of any one
        // of those keys gets the value. The id is 0 when no positive id was found.
        val intent = Intent(this, MovieDetailsActivity::class.java).apply {
            putExtra("title", title)
            putExtra("titulo", title)
            putExtra("name", title)

            putExtra("logo", poster)
            putExtra("poster", poster)
            putExtra("poster_url", poster)

            putExtra("movie_id", movieId)
            putExtra("stream_id", movieId)

            putExtra("from_launcher", true)

            // Only these optional extras are forwarded, and only from the intent, never from the
            // URI. Missing ones are left unset on the target.
            copyIfPresent(this, src, "overview")
            copyIfPresent(this, src, "backdrop")
        copyIfPresent(this, src, "year")
        copyIfPresent(this, src, "category")
        copyIfPresent(this, src, "url")
        }

        startAndFinish(intent)
    }

    private fun openSeries(src: Intent, uri: Uri? = null) {
        val title = firstText(
            src,
            uri,
            "serie",
            "title",
            "titulo",
            "name",
            "nome"
        )
        val poster = firstText(
            src,
            uri,
            "poster",
            "poster_url",
            "logo",
            "image"
        )
        // Series ids are looked up only under "series_id" and "id", never "stream_id".
        val seriesId = firstInt(src, uri, "series_id", "id")
        val intent = Intent(this, SeriesDetailsActivity::class.java).apply {
            putExtra("serie", title)
            putExtra("name", title)
            putExtra("title", title)
            putExtra("poster", poster)
            putExtra("logo", poster)
            putExtra("series_id", seriesId)

            putExtra("from_launcher", true)

            copyIfPresent(this, src, "overview")
            copyIfPresent(this, src, "backdrop")
        copyIfPresent(this, src, "year")
        copyIfPresent(this, src, "category")
        }

        startAndFinish(intent)
    }

    private fun openChannel(src: Intent, uri: Uri? = null) {
        val channelName = firstText(
            src,
            uri,
            "channel_name",
            "canal",
            "canal_nome",
            "",
            "name",
            "nome"
        )

        val direct = firstText(
            src,
            uri,
            "url",
            "canal_url",
            "stream_url"
        )
        val directLogo = firstText(src, uri, "logo_canal", "canal_logo", "logo")
        val directCategory = firstText(src, uri, "competicao", "category", "categoria")
        val timeCasa = firstText(src, uri, "time1")
        val timeFora = firstText(src, uri, "time2")

        // The "channels" list extra wins when it has at least one non-blank entry. Otherwise the
        // single channel name is used, and if that is blank too the list is empty and the lookup
        // cannot match anything.
        val aliases = src.getStringArrayListExtra("channels")
            ?.filter { it.isNotBlank() }
            ?.ifEmpty { null }
            ?: listOfNotNull(channelName.takeIf { it.isNotBlank() })

        // A direct URL skips the catalogue lookup entirely and plays straight away, with no
        // LiveItem, so the EPG and id extras go out empty or 0.
        if (direct.isNotBlank()) {
            startPlayer(
                name = channelName.ifBlank { "Canal" },
                url = montarUrlFinal(direct),
                logo = directLogo,
                category = directCategory
            )
            return
        }

        // No direct URL: look the channel up in the local catalogue off the main thread.
        thread(isDaemon = true, name = "launcher-channel-resolver") {
            // Any exception during the lookup is treated the same as no match.
            val live = try {
                val repo = IPTVRepo(this)
                resolverMelhorCanal(
                    repo = repo,
                    canaisApi = aliases
                )
            } catch (_: Exception) {
                null
            }

            runOnUiThread {
                // The activity may have closed while the lookup ran, so UI work and starting the
                // player are skipped in that case.
                if (isFinishing || isDestroyed) return@runOnUiThread

                if (live == null || live.url.trim().isBlank()) {
                    toast("Canal não encontrado no app-TV")
                    finish()
                    return@runOnUiThread
                }

                startPlayer(
                    name = live.nome.ifBlank {
                        // Name fallback order: the catalogue name, then time1 and time2 joined
                        // with no separator when both are set, then the requested channel name,
                        // then "Canal".
                        if (timeCasa.isNotBlank() && timeFora.isNotBlank()) {
                            timeCasa + timeFora
                        } else {
                            channelName.ifBlank { "Canal" }
                        }
                    },
                    url = montarUrlFinal(live.url),
                    logo = live.logo.ifBlank { directLogo },
                    category = live.categoria.ifBlank { directCategory },
                    live = live
                )
            }
        }
    }

    /**
     * Builds a one-item playlist: every play_list_* list holds exactly one entry at index 0, and
     * the same values are also sent as single extras.
     */
    private fun startPlayer(
        name: String,
        url: String,
        logo: String,
        category: String,
        live: LiveItem? = null
    ) {
        // A blank URL, for example one left empty by montarUrlFinal, ends the flow with a toast
        // instead of opening an empty player.
        if (url.isBlank()) {
            toast("Canal sem URL")
            finish()
            return
        }

        // Without a catalogue item, the stream id is 0 and the EPG and category ids are empty
        // strings.
        val streamId = live?.resolvedStreamId() ?: 0
        val epgAlias = live?.epg ?: ""
        val epgChannelId = live?.epgChannelId ?: ""
        val categoryId = live?.categoryId ?: ""
        val safeCategory = category.ifBlank { "Ao vivo" }

        val intent = Intent(this, PlayerActivityTv::class.java).apply {
            putExtra("play_list_enabled", true)
            putStringArrayListExtra("play_list_names", arrayListOf(name))
            putStringArrayListExtra("play_list_urls", arrayListOf(url))
            putStringArrayListExtra("play_list_logos", arrayListOf(logo))
            putStringArrayListExtra("play_list_categories", arrayListOf(safeCategory))
            putStringArrayListExtra("play_list_epg_aliases", arrayListOf(epgAlias))
            putIntegerArrayListExtra("play_list_stream_ids", arrayListOf(streamId))
            putStringArrayListExtra("play_list_epg_channel_ids", arrayListOf(epgChannelId))
            putStringArrayListExtra("play_list_category_ids", arrayListOf(categoryId))
            putExtra("play_list_index", 0)

            putExtra("url", url)
            putExtra("canal_nome", name)
            putExtra("canal_logo", logo)
            putExtra("play_list_category", safeCategory)
            putExtra("canal_epg", epgAlias)
            putExtra(
                "canal_stream_id",
                streamId
            )
            putExtra("canal_epg_channel_id", epgChannelId)
            putExtra("canal_category_id", categoryId)
            putExtra("opened_from_games", true)
            putExtra("from_launcher", true)
        }

        startAndFinish(intent)
    }

    /**
     * Gathers catalogue candidates for every alias of every requested name, then keeps only the
     * best-scoring match.
     */
    private fun resolverMelhorCanal(
        repo: IPTVRepo,
        canaisApi: List<String>
    ): LiveItem? {
        // Candidates keyed by normalized name, so duplicates from several lookups collapse.
        val candidatos = linkedMapOf<String, LiveItem>()

        // Items with a blank name, or a URL that montarUrlFinal turns blank, are dropped. A later
        // item with the same normalized name replaces the earlier one but keeps its first position
        // in the map.
        fun add(item: LiveItem?) {
            if (item == null) return

            val nome = item.nome.trim()
            val url = montarUrlFinal(item.url)

            if (nome.isBlank() || url.isBlank()) return

            candidatos[normCanal(nome)] = item.copy(
                url = url
            )
        }

        // Each requested name expands into its alias spellings, and duplicates across requested
        // names are removed before any repository call.
        val nomesParaBuscar = canaisApi
            .flatMap { aliasesCanalJogo(it) }
            .distinct()

        nomesParaBuscar.forEach { nome ->
            try { add(repo.getLiveChannelByName(nome)) } catch (_: Exception) {}
            try { add(repo.findLiveChannelByNameLike(nome)) } catch (_: Exception) {}
            try { repo.searchLiveCandidatesByName(nome, 20).forEach(::add) } catch (_: Exception) {}
            try { repo.searchLive(nome).take(20).forEach(::add) } catch (_: Exception) {}
        }

        // The full channel list is loaded only when no search found anything, so scoring still has
        // something to rank.
        if (candidatos.isEmpty()) {
            try {
                repo.listAllLiveChannels().forEach(::add)
            } catch (_: Exception) {
            }
        }

        // Scoring uses only the first requested name, not the alias spellings. With an empty alias
        // list this is "", every score is 0, and the result is null.
        val nomePrincipal = canaisApi.firstOrNull().orEmpty()

        // Best-scoring candidate against the first requested name, if it clears the minimum score.
        return candidatos.values
            .map { item -> item to scoreCanalMatch(nomePrincipal, item.nome) }
            .filter { (_, score) -> score >= 360 }
            .maxByOrNull { (_, score) -> score }
            ?.first
    }

    /**
     * The returned list is in insertion order with no duplicates: the trimmed name, its
     * quality-free normalized form, then fixed spellings for the first recognized network only.
     * For example, "Disney+ HD" gives "Disney+ HD", "disney", "Disney+", "Disney Plus" and "ESPN".
     */
    private fun aliasesCanalJogo(nome: String): List<String> {
        val base = nome.trim()
        val semQualidade = semQualidadeCanal(base)
        val out = linkedSetOf<String>()

        fun add(value: String?) {
            val text = value?.trim().orEmpty()
            if (text.isNotBlank()) out += text
        }

        add(base)
        add(semQualidade)

        // The checks run on the normalized lowercase form, so the literals are lowercase; the
        // first true branch wins.
        when {
            semQualidade.contains("bandsports") || semQualidade.contains("band sports") -> {
                add("Bandsports")
                add("Band Sports")
            }

            semQualidade.contains("sportv") ||
                    semQualidade.contains("sport tv") ||
                    semQualidade.contains("spor tv") -> {
                add("SporTV")
                add("Sportv")
                add("Sport TV")
            }

            semQualidade.contains("disney") -> {
                add("Disney+")
                add("Disney Plus")
                add("ESPN")
            }

            semQualidade.contains("espn") -> {
                add("ESPN")
                add("Disney+")
            }

            semQualidade.contains("record") -> {
                add("Record")
            }

            semQualidade.contains("globo") -> {
                add("Globo")
            }

            semQualidade.contains("youtube") || semQualidade.contains("you tube") -> {
                add("YouTube")
            }

            semQualidade.contains("caze") || semQualidade.contains("cazetv") || semQualidade.contains("caze tv") -> {
                add("")
                add("CazéTV")
                add("Caze TV")
            }
        }

        return out.toList()
    }

    /**
     * Scores add up, and resolverMelhorCanal needs at least 360. For example, "SporTV 2 HD"
     * against "sportv": the stripped forms differ, one contains the other (+650) and both share
     * the provider "sportv" (+420), giving 1070. Identical names score at least 2070. An unrelated
     * name with no known provider scores 0.
     */
    private fun scoreCanalMatch(api: String, local: String): Int {
        val apiSemQualidade = semQualidadeCanal(api)
        val localSemQualidade = semQualidadeCanal(local)

        if (apiSemQualidade.isBlank() || localSemQualidade.isBlank()) return 0

        var score = 0

        if (apiSemQualidade == localSemQualidade) score += 1000
        // The substring test runs in both directions, so a shorter local name inside the requested
        // one also counts.
        if (localSemQualidade.contains(apiSemQualidade) || apiSemQualidade.contains(localSemQualidade)) score += 650

        // The same provider alone gives 420, enough to pass the 360 threshold. This means an ESPN
        // channel can match a Disney request.
        if (providerTypeCanal(apiSemQualidade) == providerTypeCanal(localSemQualidade)) {
            score += 420
        }

        val qualidadeApi = qualidadeCanal(api)
        val qualidadeLocal = qualidadeCanal(local)

        if (qualidadeApi.isNotBlank() && qualidadeApi == qualidadeLocal) {
            score += 120
        }

        return score
    }

    /**
     * The first matching family wins, and "espn" is grouped under "disney". Names from no known
     * family map to themselves, so they compare equal only when the stripped names are equal.
     */
    private fun providerTypeCanal(value: String): String {
        val n = semQualidadeCanal(value)

        return when {
            n.contains("disney") || n.contains("espn") -> "disney"
            n.contains("sportv") || n.contains("spor tv") || n.contains("sport tv") -> "sportv"
            n.contains("premiere") -> "premiere"
            n.contains("bandsports") || n.contains("band sports") -> "bandsports"
            n.contains("record") -> "record"
            n.contains("youtube") || n.contains("you tube") -> "youtube"
            n.contains("caze") || n.contains("cazetv") || n.contains("caze tv") -> "cazetv"
            n.contains("globo") -> "globo"
            else -> n
        }
    }

    private fun qualidadeCanal(value: String): String {
        val n = normCanal(value)

        return when {
            n.contains("") || n.contains("") -> ""
            n.contains("") || n.contains("full hd") -> ""
            Regex("").containsMatchIn(n) -> ""
            Regex("").containsMatchIn(n) -> ""
            else -> ""
        }
    }

    /**
     * Removes whole-word quality tags after normalization and collapses the spaces left behind.
     * For example, "ESPN 4K" gives "espn".
     */
    private fun semQualidadeCanal(value: String): String {
        return normCanal(value)
            .replace(
                Regex(
                    "\\b(?:fhd|uhd|hd|sd|4k|h265|hevc)\\b"
                ),
                " "
            )
            .replace(
                Regex(
                    "\\s+"
                ),
                " "
            )
            .trim()
    }

    /**
     * Strips accents through NFD decomposition, lowercases, drops "&", and turns every run of
     * other non-alphanumeric characters into one space. For example, "Cazé TV!" gives "caze tv".
     */
    private fun normCanal(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(Locale.getDefault())
            .replace("&", "")
            .replace(
                Regex(
                    "[^a-z0-9]+"
                ),
                " "
            )
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Absolute http or https URLs are returned trimmed but otherwise unchanged. Scheme-relative
     * URLs get "https:" added in front. Other values are joined onto VxEndpointRuntime.BASE, with
     * a "/" added when the value does not start with one.
     */
    private fun montarUrlFinal(url: String?): String {
        val value = url?.trim().orEmpty()
        if (value.isBlank()) return ""

        // Relative paths are resolved against the configured endpoint base.
        return when {
            value.startsWith("http://", true) ||
                    value.startsWith("https://", true) -> value
            value.startsWith("//") -> "https:$value"
            value.startsWith("/") -> VxEndpointRuntime.BASE.trimEnd(*charArrayOf()) + value
            else -> VxEndpointRuntime.BASE.trimEnd(*charArrayOf()) + "/" + value.trimStart(*charArrayOf())
        }
    }

    /**
     * For each key in order, the intent extra is checked before the URI query parameter, and the
     * first non-blank hit returns immediately.
     */
    private fun firstText(src: Intent, uri: Uri?, vararg keys: String): String {
        keys.forEach { key ->
            src.getStringExtra(key)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            uri?.getQueryParameter(key)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    private fun firstInt(src: Intent, uri: Uri?, vararg keys: String): Int {
        keys.forEach { key ->
            val fromIntent = if (src.hasExtra(key)) {
                // The extra is converted through toString, so both Int extras and numeric String
                // extras are accepted; anything unparsable becomes 0.
                src.extras?.get(key)?.toString()?.toIntOrNull() ?: 0
            } else {
                0
            }
            // Zero and negative values are skipped. For example, movie_id "0" in the extras with
            // stream_id=55 in the query gives 55.
            if (fromIntent > 0) return fromIntent

            val fromUri = uri?.getQueryParameter(key)?.toIntOrNull() ?: 0
            if (fromUri > 0) return fromUri
        }
        return 0
    }

    private fun copyIfPresent(target: Intent, src: Intent, key: String) {
        if (!src.hasExtra(key)) return
        // Only String, Int, Float, Double and Boolean values are copied; extras of any other type
        // are silently left out.
        when (val value = src.extras?.get(key)) {
            is String -> target.putExtra(key, value)
            is Int -> target.putExtra(key, value)
            is Float -> target.putExtra(key, value)
            is Double -> target.putExtra(key, value)
            is Boolean -> target.putExtra(key, value)
        }
    }

    /**
     * finish runs in the finally block, so this activity closes even when the target cannot be
     * started.
     */
    private fun startAndFinish(target: Intent) {
        try {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(target)
        } catch (_: Exception) {
            toast("Erro ao abrir no app-TV")
        } finally {
            finish()
        }
    }

    /**
     * Toast failures are ignored so that showing a message can never interrupt routing.
     */
    private fun toast(msg: String) {
        try {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
        }
    }

    companion object {
        const val ACTION_PLAY_CHANNEL = "com.thefull.launcher.PLAY_CHANNEL"
        const val ACTION_OPEN_MOVIE_DETAILS = "com.thefull.launcher.OPEN_MOVIE_DETAILS"
        const val ACTION_OPEN_SERIES_DETAILS = "com.thefull.launcher.OPEN_SERIES_DETAILS"
        const val ACTION_OPEN_LOGIN = "com.thefull.launcher.OPEN_LOGIN"
    }
}
