/*
 * Sports screen that loads its rows on one background worker and draws them on the main thread.
 * Each run fetches today's games, then either the league list or, when a league is open, that
 * league's table and its games, and posts the finished rows to the handler, which swaps in a new
 * adapter. ligaAberta picks the view: opening a league sets it, Back clears it, and rows from a
 * run started under a different value are thrown away. Games of the favourite team that have not
 * started get alarms through GameScheduleManager. A settings modal saves competition filters and
 * the favourite team, then reloads.
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribenia.flix.ClassificacaoAdapter.RowItem
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tela de esportes: jogos de hoje, campeonatos e a classificação do campeonato aberto, lidos da API
 * de esportes (FutApiRoutes). ClassificacaoRefreshRunnable repete a leitura a cada minuto.
 */
class ClassificacaoActivity : LocalizedActivity() {

    /**
     * One match as read from the API; every field is a trimmed string, empty when none of its
     * candidate keys had a value, so data and hora stay text until parseInicioJogoEsporte reads
     * them.
     */
    data class GameItem(
        val liga: String,
        val data: String,
        val hora: String,
        val status: String,
        val timeCasa: String,
        val timeFora: String,
        val placarCasa: String,
        val placarFora: String,
        val canal: String,
        val logoCasa: String,
        val logoFora: String,
        val logoCanal: String
    )

    /**
     * One table row, with position, points and the other counts kept as the API's text rather than
     * numbers.
     */
    data class StandingItem(
        val posicao: String,
        val time: String,
        val pontos: String,
        val jogos: String,
        val vitorias: String,
        val empates: String,
        val derrotas: String,
        val saldo: String,
        val escudo: String
    )

    /**
     * A listed league; when opened from a row total is 0, since abrirCampeonato only passes name
     * and slug.
     */
    data class LeagueInfo(val nome: String, val slug: String, val total: Int)

    /**
     * Main-thread handler: the refresh runnable is posted here, and atualizarDados posts its
     * results here, so views are only touched on the UI thread.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * A single worker, so fetches run one after another, never in parallel; it is shut down in
     * onDestroy.
     */
    @JvmField
    val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Posted in onStart and removed in onStop, so it only runs while the screen is visible.
     */
    private val refresh = ClassificacaoRefreshRunnable(this)
    /**
     * Created on first use, when a channel name is first resolved.
     */
    private val repo by lazy { IPTVRepo(applicationContext) }
    /**
     * Built on the first fetch, on the worker thread: the app builder with its DNS resolver, plus
     * 6 s connect and 8 s read timeouts, after which buscar returns an empty body.
     */
    private val http by lazy {
        AppHttpClientFactory.newBuilder(this)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }
    private lateinit var recycler: RecyclerView

    /**
     * Null shows the home view (today's games and the leagues); non-null shows that league.
     * Volatile because the worker reads it while the UI thread writes it.
     */
    @Volatile
    private var ligaAberta: LeagueInfo? = null

    // Times vistos nos jogos e na tabela, oferecidos na escolha do time favorito.
    private var timesVistos: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classificacao)
        findViewById<View>(R.id.rootClassificacao).background = FootballConfigHelper.getSportsBackground(this)
        recycler = findViewById(R.id.recyclerClassificacao)
        recycler.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.btnConfigJogos).setOnClickListener { mostrarModalConfiguracaoJogos() }
        // A placeholder row until the first fetch posts real rows.
        mostrar(listOf(RowItem.Message("Carregando jogos...")))
    }

    override fun onStart() {
        super.onStart()
        handler.post(refresh)
    }

    override fun onStop() {
        // Stops further refreshes from the handler while hidden; a fetch already on the worker
        // still finishes and posts.
        handler.removeCallbacks(refresh)
        super.onStop()
    }

    override fun onDestroy() {
        // Interrupts a running fetch and rejects new ones; a result posted afterwards is dropped
        // by the isFinishing/isDestroyed check.
        ioExecutor.shutdownNow()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first closes an open league and reloads the home list; only from the home list does
        // it leave the screen.
        if (ligaAberta == null) {
            super.onBackPressed()
            return
        }
        ligaAberta = null
        recarregar()
    }

    private fun recarregar() {
        // runCatching swallows the rejection thrown once the executor has been shut down, so a
        // late reload is simply skipped.
        runCatching { ioExecutor.execute(::atualizarDados) }
    }

    /** Lê a API (em ioExecutor) e mostra os jogos de hoje e os campeonatos, ou o campeonato aberto. */
    fun atualizarDados() {
        // Read once, so the whole run builds rows for one view even if the user switches league
        // meanwhile; the post below compares against this value.
        val liga = ligaAberta
        // Today's games are fetched in both views because favourite alarms are scheduled from them
        // either way.
        val hoje = ordenarJogos(lerJogos(buscar(FutApiRoutes.jogosHoje(this))))
        // Team names from games, and from the table below, feed the favourite-team picker in the
        // settings modal.
        val times = hoje.flatMap { listOf(it.timeCasa, it.timeFora) }.toMutableList()
        val linhas = mutableListOf<RowItem>()
        if (liga == null) {
            linhas += RowItem.Header("Jogos de hoje")
            // An empty list becomes a single message row, so the header is never left alone.
            linhas += hoje.map { RowItem.Game(it) }.ifEmpty { listOf(RowItem.Message("Nenhum jogo hoje")) }
            val ligas = lerLigas(buscar(FutApiRoutes.campeonatos(this)))
                .sortedWith(LeagueNameComparator(LeaguePriorityComparator(), String.CASE_INSENSITIVE_ORDER))
            // The leagues header appears only when at least one league came back, unlike the games
            // header, which always shows.
            if (ligas.isNotEmpty()) linhas += RowItem.Header("Campeonatos")
            linhas += ligas.map { RowItem.League(it.nome, it.slug, it.total) }
        } else {
            val tabela = lerTabela(buscar(FutApiRoutes.campeonato(this, liga.slug))).sortedWith(StandingPositionComparator())
            times += tabela.map { it.time }
            linhas += RowItem.Header("${liga.nome} • Classificação")
            linhas += tabela.map { RowItem.Standing(it) }.ifEmpty { listOf(RowItem.Message("Classificação indisponível")) }
            // The league's own games today come from a separate call; hoje, still fetched above,
            // is what drives the alarms.
            val jogosLiga = ordenarJogos(lerJogos(buscar(FutApiRoutes.campeonatoHoje(this, liga.slug))))
            linhas += RowItem.Header("Jogos de hoje")
            linhas += jogosLiga.map { RowItem.Game(it) }.ifEmpty { listOf(RowItem.Message("Nenhum jogo hoje neste campeonato")) }
        }
        handler.post {
            // The activity may have closed while the worker was busy.
            if (isFinishing || isDestroyed) return@post
            // Alarms are scheduled before the staleness check, so even a discarded result still
            // schedules favourite games.
            agendarAlertasDoFavorito(hoje)
            // Drops rows for a view the user has left; e.g. opening league X during a home fetch
            // makes ligaAberta X, so the home rows are discarded and X's own fetch draws the
            // screen.
            if (ligaAberta != liga) return@post
            timesVistos = times.filter { it.isNotBlank() }
            mostrar(linhas)
        }
    }

    private fun mostrar(linhas: List<RowItem>) {
        // A new adapter every time: tapping a game opens its modal, tapping a league opens that
        // league.
        recycler.adapter = ClassificacaoAdapter(linhas, ::mostrarModalJogo, ::abrirCampeonato)
    }

    private fun abrirCampeonato(nome: String, slug: String) {
        // Set before loading, so a home fetch still in flight is discarded when it arrives.
        ligaAberta = LeagueInfo(nome, slug, 0)
        mostrar(listOf(RowItem.Message("Carregando $nome...")))
        recarregar()
    }

    /** Ordem da tela: time favorito primeiro, depois prioridade da competição, liga e horário de início. */
    internal fun ordenarJogos(jogos: List<GameItem>): List<GameItem> {
        // Sorting descending on a Boolean puts true first, so games matching the favourite team
        // lead.
        val favoritoPrimeiro = compareByDescending<GameItem> { FootballGameSettings.gameMatchesFavorite(this, it) }
        // FootballGameSettings filters the games first; the result is sorted by comparators that
        // each wrap the next, with the favourite-first one innermost.
        return FootballGameSettings.filterAndOrderClassificacaoGames(this, jogos)
            .sortedWith(GameComparatorStartTime(GameComparatorNormalizedLeague(GameComparatorPriority(favoritoPrimeiro)), this))
    }

    fun parseInicioJogoEsporte(item: GameItem): Long? {
        // A blank hour counts as 00:00, so a game with only a date resolves to midnight of that
        // day.
        val texto = "${item.data.trim()} ${item.hora.trim().ifBlank { "00:00" }}"
        // Patterns are tried in order and the first that parses wins; strict parsing makes a wrong
        // pattern throw, and runCatching moves on to the next. Times are read as São Paulo local
        // time whatever the device zone is; null when no pattern fits.
        return listOf("yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm", "yyyy/MM/dd HH:mm", "dd-MM-yyyy HH:mm").firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale("pt", "BR")).apply {
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                }.parse(texto)?.time
            }.getOrNull()
        }
    }

    private fun mostrarModalJogo(item: GameItem) {
        val dialog = dialogo()
        val box = coluna()
        box.addView(texto("${item.timeCasa} x ${item.timeFora}", 20f))
        box.addView(texto(listOf(item.liga, item.data, item.hora, item.canal).filter { it.isNotBlank() }.joinToString(" • "), 15f))
        box.addView(botao("Assistir", DismissAndWatchAction(dialog, this, item)))
        val jogo = comoJogoEsporte(item)
        // Read once when the modal opens; the button then either removes the reminder by the id
        // derived from the converted game, or schedules a new alert.
        val agendado = GameScheduleManager.isScheduled(this, jogo)
        box.addView(botao(if (agendado) "Cancelar lembrete" else "Lembrar") {
            dialog.dismiss()
            if (agendado) GameScheduleManager.remove(this, GameScheduleManager.idFor(jogo)) else agendarAlerta(item)
        })
        dialog.setContentView(box)
        dialog.show()
    }

    /** O modal "assistir canal": um botão por canal que transmite o jogo. */
    fun mostrarModalAssistirCanal(item: GameItem) {
        val canais = canaisDoJogo(item)
        // With no channel names there is nothing to offer, so a toast is shown instead of a
        // dialog.
        if (canais.isEmpty()) {
            Toast.makeText(this, "Sem canal informado", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = dialogo()
        val box = coluna()
        box.addView(texto("Assistir ${item.timeCasa} x ${item.timeFora}", 20f))
        canais.forEach { nome ->
            box.addView(botao(nome) {
                dialog.dismiss()
                abrirCanal(nome, item)
            })
        }
        dialog.setContentView(box)
        dialog.show()
    }

    private fun abrirCanal(nome: String, item: GameItem) {
        val canal = resolverCanal(nome)
        if (canal == null) {
            Toast.makeText(this, "Canal não encontrado", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, PlayerActivityTv::class.java).apply {
            putExtra("play_list_enabled", false)
            putExtra("url", canal.url)
            putExtra("canal_nome", canal.nome)
            // The channel's own logo wins; the game's channel logo fills in when it is blank.
            putExtra("canal_logo", canal.logo.ifBlank { item.logoCanal })
        })
    }

    /**
     * Three lookups from strict to loose: exact name, then a like-match, then the first search
     * candidate. An exception counts as not found, and a channel without a URL is treated as
     * missing.
     */
    private fun resolverCanal(nome: String): LiveItem? = runCatching {
        repo.getLiveChannelByName(nome)
            ?: repo.findLiveChannelByNameLike(nome)
            ?: repo.searchLiveCandidatesByName(nome, 1).firstOrNull()
    }.getOrNull()?.takeIf { it.url.isNotBlank() }

    /**
     * canal holds names joined by commas (see lerJogos); e.g. "A, B, A" gives [A, B], with blanks
     * removed.
     */
    private fun canaisDoJogo(item: GameItem): List<String> =
        item.canal.split(",").map { it.trim() }.filter { it.isNotBlank() }.distinct()

    // Alerta no início de cada jogo do time favorito que ainda não começou.
    private fun agendarAlertasDoFavorito(jogos: List<GameItem>) {
        // A start time that does not parse counts as 0, which is never in the future; games
        // GameScheduleManager already reports as scheduled are skipped.
        val agora = System.currentTimeMillis()
        jogos.filter { FootballGameSettings.gameMatchesFavorite(this, it) }
            .filter { (parseInicioJogoEsporte(it) ?: 0L) > agora && !GameScheduleManager.isScheduled(this, comoJogoEsporte(it)) }
            .forEach(::agendarAlerta)
    }

    private fun agendarAlerta(item: GameItem) {
        // No parseable start time, no alarm.
        val inicio = parseInicioJogoEsporte(item) ?: return
        // The first listed channel is the one stored with the alarm; with none, the name is empty
        // and the URL below stays empty.
        val nome = canaisDoJogo(item).firstOrNull().orEmpty()
        val live = resolverCanal(nome)
        val canal = SportChannel(nome, item.logoCanal, live?.url.orEmpty(), liveItem = live)
        GameScheduleManager.add(this, comoJogoEsporte(item), canal, inicio)
    }

    /**
     * Converts to the game shape GameScheduleManager uses; the competition image is left empty and
     * every channel gets the game's single channel logo.
     */
    private fun comoJogoEsporte(item: GameItem) = SportGameItem(
        competicao = item.liga,
        horario = item.hora,
        dataJogo = item.data,
        status = item.status,
        time1 = item.timeCasa,
        time2 = item.timeFora,
        imgTime1Url = item.logoCasa,
        imgTime2Url = item.logoFora,
        imgCompeticaoUrl = "",
        canais = canaisDoJogo(item).map { SportChannel(it, item.logoCanal) },
        placarTime1 = item.placarCasa,
        placarTime2 = item.placarFora
    )

    private fun mostrarModalConfiguracaoJogos() {
        val atual = FootballGameSettings.load(this)
        val dialog = dialogo()
        val box = coluna()
        // The current pick, shared by the team buttons, the reset action and Save; it starts at
        // the saved favourite.
        val timeSelecionado = Ref.ObjectRef<String>().apply { element = atual.favoriteTeam }
        val favoritoLabel = texto("Time favorito: ${atual.favoriteTeam.ifBlank { "nenhum" }}", 18f)
        // Save reads these checkboxes by index, so this order must match the first four Settings
        // arguments.
        val opcoes = listOf(
            "Brasileirão" to atual.showBrasileirao,
            "Premier League" to atual.showPremier,
            "Basquete" to atual.showBasquete,
            "Outros campeonatos" to atual.showOutros
        ).map { (nome, marcado) -> CheckBox(this).apply { text = nome; isChecked = marcado; setTextColor(Color.WHITE) } }
        val busca = EditText(this).apply { hint = "Buscar time"; setTextColor(Color.WHITE); setHintTextColor(Color.GRAY) }
        val timesBox = coluna()
        // Teams seen on screen plus the fallback list, deduplicated by normalized name so names
        // that normalize alike appear once, keeping the first spelling.
        val todosTimes = (timesVistos + FootballGameSettings.brasileiraoFallbackTeams())
            .distinctBy { FootballGameSettings.normalize(it) }
            .sortedWith(TeamNameComparator())
        busca.addTextChangedListener(TeamFilterWatcher(timesBox, todosTimes, this, timeSelecionado, favoritoLabel, busca))
        // The first render uses an empty filter; after that the watcher redraws on each edit of
        // the search box.
        mostrarModalConfiguracaoJogosRenderLocal(timesBox, todosTimes, this, timeSelecionado, favoritoLabel, busca, "")

        box.addView(linha().apply { opcoes.forEach(::addView) })
        box.addView(favoritoLabel)
        box.addView(busca)
        // The team list scrolls inside a fixed 200 dp height.
        box.addView(ScrollView(this).apply { addView(timesBox) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)))
        box.addView(linha().apply {
            addView(botao("Limpar favorito", TeamResetAction(timeSelecionado, favoritoLabel, busca, timesBox, todosTimes, this@ClassificacaoActivity)))
            addView(botao("Salvar") {
                // Save stores all five values and reloads, so the new filters and favourite apply
                // to the next fetch.
                FootballGameSettings.save(
                    this@ClassificacaoActivity,
                    FootballGameSettings.Settings(opcoes[0].isChecked, opcoes[1].isChecked, opcoes[2].isChecked, opcoes[3].isChecked, timeSelecionado.element)
                )
                dialog.dismiss()
                recarregar()
            })
            addView(botao("Cancelar", ConfigDismissAction(dialog)))
        })
        dialog.setContentView(box)
        dialog.show()
    }

    /** Redesenha a lista de times do modal de configuração com o filtro dado, marcando o escolhido. */
    fun mostrarModalConfiguracaoJogosRenderLocal(
        timesBox: LinearLayout,
        todosTimes: List<String>,
        activity: ClassificacaoActivity,
        timeSelecionado: Ref.ObjectRef<String>,
        favoritoLabel: TextView,
        busca: EditText,
        filtro: String
    ) {
        // Rebuilt from scratch on every call.
        timesBox.removeAllViews()
        // The filter and each name are both normalized and matched as a substring.
        val chave = FootballGameSettings.normalize(filtro)
        val selecionar = TeamSelectAction(timeSelecionado, favoritoLabel)
        todosTimes.filter { FootballGameSettings.normalize(it).contains(chave) }.forEach { time ->
            val marcado = FootballGameSettings.normalize(time) == FootballGameSettings.normalize(timeSelecionado.element.orEmpty())
            timesBox.addView(activity.botao(if (marcado) "★ $time" else time) {
                selecionar(time)
                // After a pick the list redraws with the current search text, moving the star to
                // the new team.
                activity.mostrarModalConfiguracaoJogosRenderLocal(
                    timesBox, todosTimes, activity, timeSelecionado, favoritoLabel, busca, busca.text?.toString() ?: ""
                )
            })
        }
    }

    private fun buscar(url: String): String {
        // A blank URL skips the request.
        if (url.isBlank()) return ""
        // Any exception, non-2xx status or missing body yields an empty string, which the parsers
        // turn into an empty list.
        return runCatching {
            http.newCall(FutApiRoutes.request(this, url)).execute().use { r ->
                if (r.isSuccessful) r.body?.string().orEmpty() else ""
            }
        }.getOrDefault("")
    }

    /**
     * Each field tries a second key name when the first is blank, so either API shape fills the
     * same item.
     */
    private fun lerJogos(corpo: String): List<GameItem> = objetos(corpo, "jogos", "data", "items", "partidas").map { o ->
        val canais = objetos(o.optJSONArray("canais"))
        GameItem(
            liga = o.texto("liga", "competicao"),
            data = o.texto("data", "data_jogo"),
            hora = o.texto("hora", "horario"),
            status = o.texto("status"),
            timeCasa = o.texto("time_casa", "time1"),
            timeFora = o.texto("time_fora", "time2"),
            placarCasa = o.texto("placar_casa", "placar_time1"),
            placarFora = o.texto("placar_fora", "placar_time2"),
            canal = canais.map { it.texto("nome") }.filter { it.isNotBlank() }.joinToString(", ").ifBlank { o.texto("canal") },
            logoCasa = o.texto("escudo_casa", "img_time1_url"),
            logoFora = o.texto("escudo_fora", "img_time2_url"),
            logoCanal = canais.firstOrNull()?.texto("img", "imgUrl").orEmpty().ifBlank { o.texto("logo_canal") }
        )
    }.filter { it.timeCasa.isNotBlank() || it.timeFora.isNotBlank() }

    /**
     * total reads total_jogos, then total, then 0; leagues without a name are dropped, even when
     * they have a slug.
     */
    private fun lerLigas(corpo: String): List<LeagueInfo> = objetos(corpo, "campeonatos", "ligas", "data").map { o ->
        LeagueInfo(o.texto("nome", "liga"), o.texto("slug"), o.optInt("total_jogos", o.optInt("total")))
    }.filter { it.nome.isNotBlank() }

    private fun lerTabela(corpo: String): List<StandingItem> = objetos(corpo, "classificacao", "tabela", "standings").map { o ->
        StandingItem(
            posicao = o.texto("posicao"),
            time = o.texto("time", "nome"),
            pontos = o.texto("pontos"),
            jogos = o.texto("jogos"),
            vitorias = o.texto("vitorias"),
            empates = o.texto("empates"),
            derrotas = o.texto("derrotas"),
            saldo = o.texto("saldo", "saldo_gols"),
            escudo = o.texto("escudo", "logo")
        )
    }

    // The list under the first of these keys, or the body itself when it is an array.
    private fun objetos(corpo: String, vararg chaves: String): List<JSONObject> = runCatching {
        val t = corpo.trim()
        // JSON that fails to parse, or that has none of the keys, gives an empty list.
        if (t.startsWith("[")) objetos(JSONArray(t))
        else JSONObject(t).let { root -> objetos(chaves.firstNotNullOfOrNull { root.optJSONArray(it) }) }
    }.getOrDefault(emptyList())

    private fun objetos(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    private fun JSONObject.texto(vararg chaves: String): String =
        chaves.map { optString(it).trim() }.firstOrNull { it.isNotBlank() && it != "null" }.orEmpty()

    private fun dialogo() = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }

    private fun linha() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

    private fun coluna() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(16), dp(20), dp(16))
        setBackgroundColor(Color.parseColor("#EE181818"))
    }

    private fun texto(valor: String, tamanho: Float) = TextView(this).apply {
        text = valor
        textSize = tamanho
        setTextColor(Color.WHITE)
    }

    internal fun botao(valor: String, acao: () -> Unit) = Button(this).apply {
        text = valor
        isAllCaps = false
        setOnClickListener { acao() }
    }

    /**
     * Converts dp to pixels and truncates; e.g. 200 at density 2.0 gives 400.
     */
    private fun dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()
}
