/*
 * Binds a list of live items describing football games to TV-friendly rows. Each row's name string
 * is parsed into league, teams, time, status and channel text, and the item's epg, url and logo
 * fields are shown as home, away and channel images. Clicking a row, or pressing D-pad center or
 * Enter on it, matches the game's channel text against the repository's live channels by a name
 * score, builds an absolute URL and starts PlayerActivityTv with it. setItems refills the list and
 * starts a main-looper redraw every 30 seconds, which tickRunning keeps from being started twice
 * while it runs.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import kotlin.LazyThreadSafetyMode

/**
 * The items list is the caller's own mutable list; setItems clears and refills it in place, so
 * both sides see the same contents.
 */
class GameFootballAdapter(
    private val ctx: Context,
    private val items: MutableList<LiveItem>
) : BaseAdapter() {

    /**
     * Fields cut out of one item's name by parse; canal already holds the comma-joined visible
     * channel list, or "Não informado" when there is none.
     */
    private data class GameInfo(
        val liga: String,
        val data: String,
        val casa: String,
        val fora: String,
        val hora: String,
        val status: String,
        val canal: String
    )

    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Built on first channel lookup; the NONE mode skips locking, which holds because lookups only
     * start from the row click and key handlers on the UI thread.
     */
    private val repo by lazy(LazyThreadSafetyMode.NONE) { IPTVRepo(ctx.applicationContext) }
    /**
     * Set when the redraw loop is posted and cleared only when the loop sees its Activity
     * destroyed, so repeated setItems calls never stack a second loop.
     */
    private var tickRunning = false

    fun setItems(novos: List<LiveItem>) {
        items.clear()
        items.addAll(novos)
        notifyDataSetChanged()
        // Started after the refill so the first tick redraws the new contents; later calls return
        // at once while the loop runs.
        startTick()
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Any = items[position]
    /**
     * Ids are plain positions, so they change whenever the list is refilled.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    // Redraws the list every 30 seconds so live status stays current
    private fun startTick() {
        if (tickRunning) return
        tickRunning = true

        uiHandler.post(object : Runnable {
            override fun run() {
                // The screen that shows the list is gone: stop redrawing and let it go.
                if ((ctx as? Activity)?.isDestroyed == true) {
                    tickRunning = false
                    return
                }
                // A failed redraw is swallowed so the repost below still runs and the loop keeps
                // going.
                try {
                    notifyDataSetChanged()
                } catch (_: Exception) {
                }
                // Reposting the same Runnable makes the loop; it only ends through the destroyed
                // check above.
                uiHandler.postDelayed(this, 30_000L)
            }
        })
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused as is, so every field and visibility below must be set on each
        // call.
        val v = convertView ?: LayoutInflater.from(ctx)
            .inflate(R.layout.item_game_football_premium, parent, false)

        val item = items[position]

        val txtCasa = v.findViewById<TextView>(R.id.txtTimeCasa)
        val txtFora = v.findViewById<TextView>(R.id.txtTimeFora)
        val txtHora = v.findViewById<TextView>(R.id.txtDataHora)
        val txtLiga = v.findViewById<TextView>(R.id.txtLiga)
        val txtCanal = v.findViewById<TextView>(R.id.txtCanal)
        val txtAviso = v.findViewById<TextView>(R.id.txtAvisoHora)

        // Looked up as nullable so a layout without an image slot simply skips that image.
        val imgCanal = v.findViewById<ImageView?>(R.id.imgCanal)
        val imgCasa = v.findViewById<ImageView?>(R.id.imgTimeCasa)
        val imgFora = v.findViewById<ImageView?>(R.id.imgTimeFora)

        val dados = parse(item.nome)

        txtLiga.text = dados.liga
        txtCasa.text = dados.casa
        txtFora.text = dados.fora
        // For example hora "16:00" and status "45'" show as "16:00 • 45'"; a blank status shows
        // only the time.
        txtHora.text = if (dados.status.isNotBlank()) {
            dados.hora + " • " + dados.status
        } else {
            dados.hora
        }
        txtCanal.text = canaisTextoVisivel(dados.canal)

        // The three image URLs come from repurposed fields: epg for the home logo, url for the
        // away logo and logo for the channel logo.
        val logoCasa = item.epg ?: ""
        val logoFora = item.url ?: ""
        val logoCanal = item.logo ?: ""

        // Each branch sets visibility both ways, since a recycled row would otherwise keep the
        // previous game's image state.
        if (imgCasa != null) {
            if (logoCasa.isNotBlank()) {
                imgCasa.visibility = View.VISIBLE
                ImageLoader.load(imgCasa, logoCasa)
            } else {
                imgCasa.visibility = View.GONE
            }
        }

        if (imgFora != null) {
            val url = logoFora

            // item.url may hold a stream address rather than an image, so anything that looks like
            // one hides the away logo instead of loading it.
            if (url.isNotBlank() && !pareceUrlDeStream(url)) {
                imgFora.visibility = View.VISIBLE
                ImageLoader.load(imgFora, url)
            } else {
                imgFora.visibility = View.GONE
            }
        }

        if (imgCanal != null) {
            if (logoCanal.isNotBlank()) {
                imgCanal.visibility = View.VISIBLE
                ImageLoader.load(imgCanal, logoCanal)
            } else {
                imgCanal.visibility = View.GONE
            }
        }

        when {
            // A minute marker such as "45'" marks a game in progress; this case is tested first,
            // so a status with both an apostrophe and "Encerrado" shows as live.
            dados.status.contains("'") -> {
                txtAviso.visibility = View.VISIBLE
                txtAviso.text = "AO VIVO"
                txtHora.setTextColor(Color.parseColor("#7CFFB2"))
            }

            dados.status.contains("Encerrado", ignoreCase = true) -> {
                txtAviso.visibility = View.VISIBLE
                txtAviso.text = "FINALIZADO"
                txtHora.setTextColor(Color.parseColor("#9E9E9E"))
            }

            else -> {
                // The else branch also resets the color a recycled row may carry from a live or
                // finished game.
                txtAviso.visibility = View.GONE
                txtHora.setTextColor(Color.parseColor("#D6D6D6"))
            }
        }

        // Local to each row so it captures that row's dados, item and logoCanal; the repository
        // lookup it starts runs on the calling thread.
        fun abrirCanal() {
            val canalNoBanco = resolverMelhorCanalDoJogo(dados.canal)

            // The matched channel's URL is tried before the row's own url; both pass through
            // montarUrlFinal and blank results are dropped, so a missing match falls back to
            // item.url.
            val urlCandidatos = listOf(
                canalNoBanco?.url,
                item.url
            )
                .map { montarUrlFinal(it) }
                .filter { it.isNotBlank() }

            val urlFinal = urlCandidatos.firstOrNull().orEmpty()

            if (urlFinal.isBlank()) {
                Toast.makeText(ctx, "Canal não encontrado", Toast.LENGTH_SHORT).show()
                return
            }

            // Without a named match the player gets the game's channel text, which can be several
            // channels joined by commas.
            val nomeFinal = canalNoBanco?.nome
                ?.takeIf { it.isNotBlank() }
                ?: dados.canal

            val logoFinal = when {
                !canalNoBanco?.logo.isNullOrBlank() -> canalNoBanco?.logo.orEmpty()
                logoCanal.isNotBlank() -> logoCanal
                else -> ""
            }

            // A failing start, such as no matching activity or a non-Activity context without a
            // new-task flag, ends in a toast instead of a crash.
            try {
                val intent = Intent(ctx, PlayerActivityTv::class.java).apply {
                    putExtra("play_list_enabled", false)
                    putExtra("url", urlFinal)
                    putExtra("canal_nome", nomeFinal)
                    putExtra("canal_logo", logoFinal)
                }

                ctx.startActivity(intent)
            } catch (_: Exception) {
                Toast.makeText(ctx, "Erro ao abrir canal", Toast.LENGTH_SHORT).show()
            }
        }

        // Rows must take focus for D-pad navigation on TV, where touch clicks are not available.
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        v.isClickable = true

        // Mirroring focus into selected and activated lets the row's state drawables highlight the
        // focused game.
        v.setOnFocusChangeListener { view, hasFocus ->
            view.isSelected = hasFocus
            view.isActivated = hasFocus
        }

        v.setOnClickListener {
            abrirCanal()
        }

        // Only key-down is handled; returning true consumes center and Enter, while other keys and
        // key-up fall through to default handling.
        v.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    abrirCanal()
                    true
                }

                else -> false
            }
        }

        return v
    }

    /**
     * Channels are tried in the order the game lists them, and the first one that resolves wins.
     */
    private fun resolverMelhorCanalDoJogo(canaisApi: String): LiveItem? {
        val canais = separarCanais(canaisApi)

        if (canais.isEmpty()) return null

        for (canal in canais) {
            val achado = resolverCanalDoJogo(canal)
            if (achado != null) return achado
        }

        return resolverCanalDoJogo(canais.first())
    }

    /**
     * Gathers candidates from several repository lookups for every alias, then keeps the best
     * scorer; any failure ends in null rather than an exception.
     */
    private fun resolverCanalDoJogo(nomeCanalApi: String): LiveItem? {
        if (nomeCanalApi.isBlank()) return null

        try {
            // Keyed by normalized name, so a later lookup returning the same name replaces the
            // earlier item while keeping its first position.
            val candidatos = linkedMapOf<String, LiveItem>()

            fun add(item: LiveItem?) {
                if (item == null) return
                val nome = item.nome.trim()
                val url = item.url.trim()

                // Entries without a name or URL are dropped, since they can neither be scored nor
                // played.
                if (nome.isBlank() || url.isBlank()) return

                candidatos[normCanal(nome)] = item
            }

            // Each alias runs four lookups, each in its own try, so one failing query does not
            // stop the rest.
            val aliases = aliasesCanalJogo(nomeCanalApi)

            for (alias in aliases) {
                try {
                    add(repo.getLiveChannelByName(alias))
                } catch (_: Exception) {
                }

                try {
                    add(repo.findLiveChannelByNameLike(alias))
                } catch (_: Exception) {
                }

                try {
                    repo.searchLiveCandidatesByName(
                        alias,
                        limit = 20
                    ).forEach { add(it) }
                } catch (_: Exception) {
                }

                try {
                    repo.searchLive(alias)
                        .take(20)
                        .forEach { add(it) }
                } catch (_: Exception) {
                }
            }

            // Nothing matched by name: fall back to scoring every live channel
            if (candidatos.isEmpty()) {
                try {
                    repo.listAllLiveChannels()
                        .forEach { add(it) }
                } catch (_: Exception) {
                }
            }

            // Best-scoring candidate, accepted only above the minimum match score
            return candidatos.values
                .map { candidato ->
                    candidato to scoreCanalMatch(
                        apiName = nomeCanalApi,
                        dbName = candidato.nome
                    )
                }
                .sortedByDescending { it.second }
                .firstOrNull()
                ?.takeIf { it.second >= 420 }
                ?.first
                ?.let {
                    // The stored URL is made absolute before the caller uses it as the first
                    // playback candidate.
                    it.copy(
                        url = montarUrlFinal(it.url)
                    )
                }
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Strips accents through NFD decomposition, lowercases, drops ampersands and turns every other
     * non-alphanumeric run into one space, so "Canal+ Ação" becomes "canal acao".
     */
    private fun normCanal(s: String): String {
        val n = java.text.Normalizer.normalize(
            s,
            java.text.Normalizer.Form.NFD
        )
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(java.util.Locale.getDefault())

        return n
            .replace("&", "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Removes quality tags as whole words after normalizing, so "Rede Sul FHD" and "Rede Sul 4K"
     * both become "rede sul".
     */
    private fun semQualidadeCanal(s: String): String {
        return normCanal(s)
            .replace(Regex("\\b(?:fhd|uhd|hd|sd|4k|h265|hevc)\\b"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Maps names containing a known provider word to one shared key, checked in this order; any
     * other name is returned as its quality-free base, which scoreCanalMatch relies on to tell
     * known from unknown providers.
     */
    private fun providerTypeCanal(s: String): String {
        val n = semQualidadeCanal(s)

        return when {
            n.contains("disney") || n.contains("espn") -> "disney"
            n.contains("sportv") || n.contains("spor tv") || n.contains("sport tv") -> "sportv"
            n.contains("premiere") -> "premiere"
            n.contains("bandsports") || n.contains("band sports") -> "bandsports"
            n.contains("record") -> "record"
            n.contains("youtube") || n.contains("you tube") -> "youtube"
            n.contains("globo") -> "globo"
            else -> n
        }
    }

    /**
     * Returns the raw name, its quality-free form and, for the first provider branch that matches,
     * fixed spellings to search by. The set keeps insertion order and drops exact duplicates only,
     * so spellings differing in case are all kept; "Rede Sul HD" gives just "Rede Sul HD" and
     * "rede sul".
     */
    private fun aliasesCanalJogo(nome: String): List<String> {
        val original = nome.trim()
        val n = semQualidadeCanal(original)

        val aliases = linkedSetOf<String>()

        fun add(v: String?) {
            val t = v?.trim() ?: ""
            if (t.isNotBlank()) aliases += t
        }

        add(original)
        add(n)

        when {
            n.contains("bandsports") || n.contains("band sports") -> {
                add("Bandsports")
                add("Band Sports")
            }

            n.contains("sportv") || n.contains("sport tv") || n.contains("spor tv") -> {
                add("SporTV")
                add("Sportv")
                add("Sport TV")
            }

            n.contains("disney") -> {
                add("Disney+")
                add("Disney Plus")
                add("ESPN")
            }

            n.contains("record") -> {
                add("Record")
            }

            n.contains("globo") -> {
                add("Globo")
            }

            n.contains("youtube") || n.contains("you tube") -> {
                add("YouTube")
            }
        }

        return aliases.toList()
    }

    /**
     * Adds points for exact, base, containment and shared-word matches, then adjusts by provider
     * key. For "Rede Sul HD" against "Rede Sul 2 FHD": bases "rede sul" and "rede sul 2" give 500
     * for containment plus 2 × 85 for shared words, 670 in all, above the 420 cut.
     */
    private fun scoreCanalMatch(apiName: String, dbName: String): Int {
        val a = normCanal(apiName)
        val b = normCanal(dbName)

        val aBase = semQualidadeCanal(apiName)
        val bBase = semQualidadeCanal(dbName)

        if (a.isBlank() || b.isBlank()) return -1

        var score = 0

        if (a == b) score += 1000
        if (aBase == bBase) score += 950

        if (b.contains(a)) score += 350
        if (a.contains(b)) score += 250

        if (bBase.contains(aBase)) score += 500
        if (aBase.contains(bBase)) score += 350

        val palavrasA = aBase.split(" ").filter { it.isNotBlank() }
        val palavrasB = bBase.split(" ").filter { it.isNotBlank() }

        val comuns = palavrasA.intersect(palavrasB.toSet()).size
        score += comuns * 85

        val typeA = providerTypeCanal(apiName)
        val typeB = providerTypeCanal(dbName)

        // The penalty applies only when both names map to a known provider key that differs from
        // their base, meaning two different known providers.
        if (typeA == typeB) {
            score += 320
        } else if (typeA != aBase && typeB != bBase) {
            score -= 500
        }

        // YouTube mismatches cost more than other provider mismatches, with the larger cut when
        // the game asks for YouTube and the channel is not.
        if (typeA == "youtube" && typeB != "youtube") {
            score -= 380
        }

        if (typeA != "youtube" && typeB == "youtube") {
            score -= 280
        }

        return score
    }

    /**
     * Path and credential-query markers identify a playable stream address rather than an image
     * URL.
     */
    private fun pareceUrlDeStream(value: String): Boolean {
        val v = value.trim().lowercase(java.util.Locale.getDefault())

        return v.contains("/live/") ||
                v.contains(".m3u8") ||
                v.contains("user=") ||
                v.contains("username=")
    }

    /**
     * Absolute http and https URLs pass through, protocol-relative ones gain https, and anything
     * else is joined to VxEndpointRuntime.BASE with exactly one slash between; blank input gives
     * an empty string that callers filter out.
     */
    private fun montarUrlFinal(url: String?): String {
        val u = url?.trim() ?: ""

        if (u.isBlank()) return ""

        return when {
            u.startsWith("http://", ignoreCase = true) ||
                    u.startsWith("https://", ignoreCase = true) -> u

            u.startsWith("//") -> "https:$u"

            u.startsWith("/") -> VxEndpointRuntime.BASE.trimEnd('/') + u

            else -> VxEndpointRuntime.BASE.trimEnd('/') + "/" + u.trimStart()
        }
    }

    /**
     * Expects "league •• date • teams • time • status • channels…". For "Liga: Regional •• Sáb •
     * Alfa x Beta • 16:00 • 45' • TV1 • TV2" it gives liga "Regional", casa "Alfa", fora "Beta",
     * hora "16:00", status "45'" and canal "TV1, TV2".
     */
    private fun parse(raw: String): GameInfo {
        val txt = raw
            .replace("\r", " ")
            .replace("\n", " ")
            .trim()

        val partesPrincipais = txt.split("••", limit = 2)

        val liga = limparLiga(partesPrincipais.getOrNull(0)?.trim().orEmpty())

        val resto = partesPrincipais.getOrNull(1)?.trim().orEmpty()

        // Blank blocks are dropped before indexing, so an empty field shifts every later field
        // down one place.
        val blocos = resto
            .split("•")
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val data = blocos.getOrNull(0).orEmpty()
        val time = blocos.getOrNull(1).orEmpty()
        val hora = blocos.getOrNull(2).orEmpty()
        val status = blocos.getOrNull(3).orEmpty()

        val restoBlocos = blocos
            .drop(4)
            .joinToString(", ")

        // With no fifth block the channel is searched for in the whole text by its label instead.
        val canalBruto = if (restoBlocos.isBlank()) {
            extrairCanalDoTexto(txt)
        } else {
            restoBlocos
        }

        val canal = canaisTextoVisivel(canalBruto)

        // Splits on " x ", " vs " or " vs. " in any case, once only; without a separator the whole
        // text becomes casa and fora stays empty.
        val timesPartes = time.split(Regex("\\s+(?:x|vs\\.?)\\s+", RegexOption.IGNORE_CASE), limit = 2)

        val casa = timesPartes.getOrNull(0)?.trim().orEmpty()
        val fora = timesPartes.getOrNull(1)?.trim().orEmpty()

        return GameInfo(
            liga = liga,
            data = data,
            casa = casa,
            fora = fora,
            hora = hora,
            status = status,
            canal = canal
        )
    }

    /**
     * Drops one leading label such as "Liga:" or "Copa -" so only the competition name is shown.
     */
    private fun limparLiga(value: String): String {
        return value
            .replace(
                Regex("^(campeonato|copa|liga)\\s*[:\\-]\\s*", RegexOption.IGNORE_CASE),
                ""
            )
            .replace(
                Regex("^competi\u00e7\u00e3o\\s*[:\\-]\\s*", RegexOption.IGNORE_CASE),
                ""
            )
            .trim()
    }

    /**
     * The end-anchored pattern is tried first so a label at the end of the text wins over an
     * earlier one; each captures up to the next bullet.
     */
    private fun extrairCanalDoTexto(value: String): String {
        val padroes = listOf(
            Regex("(?:transmiss[a\u00e3]o|onde assistir|canal|canais)\\s*[:\\-]\\s*([^\u2022]+)$", RegexOption.IGNORE_CASE),
            Regex("(?:transmiss[a\u00e3]o|onde assistir|canal|canais)\\s*[:\\-]\\s*([^\u2022]+)", RegexOption.IGNORE_CASE)
        )

        for (p in padroes) {
            val achado = p.find(value)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                .orEmpty()

            if (achado.isNotBlank()) return achado
        }

        return ""
    }

    /**
     * An empty result shows "Não informado", which separarCanais filters out again, so feeding
     * this output back still yields an empty channel list.
     */
    private fun canaisTextoVisivel(value: String): String {
        val canais = separarCanais(value)
        return if (canais.isEmpty()) "Não informado" else canais.joinToString(", ")
    }

    /**
     * Removes channel labels and treats "|", "/", ";" and " e " as commas, then dedupes by
     * normalized name keeping the first spelling, so "Canais: TV1 / TV2 e tv1" gives TV1 and TV2.
     */
    private fun separarCanais(value: String): List<String> {
        val limpo = value
            .replace(
                Regex("(?:transmiss[a\u00e3]o|onde assistir|aonde assistir|canal|canais)\\s*[:\\-]", RegexOption.IGNORE_CASE),
                " "
            )
            .replace("|", ",")
            .replace("/", ",")
            .replace(";", ",")
            .replace(" e ", ",")
            .trim()

        if (limpo.isBlank()) return emptyList()

        return limpo
            .split(",")
            .map { it.trim().replace(Regex("\\s+"), " ") }
            .filter { it.isNotBlank() && !it.equals("não informado", true) }
            .distinctBy { normCanal(it) }
    }
}
