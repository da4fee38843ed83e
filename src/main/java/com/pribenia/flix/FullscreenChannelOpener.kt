package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Turns channel clicks into playback. A single click plays the channel in the shared player within
 * the current list. A second click on the same channel within 450 ms also launches the fullscreen
 * TV player, with the whole list packed into intent extras. Both paths turn the current list into
 * a playlist and find the selected entry by URL, then by display name, then by clamped position.
 * The last-click state lives in this singleton object and is shared by all callers.
 */
object FullscreenChannelOpener {

    /**
     * Holds the time and key of the previous click, which the double-click test compares against.
     */
    private var ultimoCliqueCanalTempo = 0L
    private var ultimoCliqueCanalKey = ""

    fun onCanalClick(
        context: Context,
        canalSelecionado: ChannelUiItem,
        listaAtual: List<ChannelUiItem>,
        categoriaPos: Int,
        canalPos: Int,
        abrirTelaCheia: (Intent) -> Unit
    ) {
        val agora = SystemClock.elapsedRealtime()
        val clickKey = buildChannelClickKey(canalSelecionado)
        // Clicking one channel at 1000 ms and again at 1400 ms is a double click, since 400 ≤ 450;
        // a second click at 1500 ms is not. A different key never counts.
        val foiDuploClique =
            ultimoCliqueCanalKey == clickKey &&
                (agora - ultimoCliqueCanalTempo) <= 450L

        // The state is updated before branching, so clicks at 0, 300 and 600 ms count as a single,
        // then a double, then a double again.
        ultimoCliqueCanalTempo = agora
        ultimoCliqueCanalKey = clickKey

        if (!foiDuploClique) {
            tocarCanalNaLista(context, canalSelecionado, listaAtual, canalPos)
            return
        }

        // Playback starts in the shared player before the intent is built, and reuse_shared_player
        // tells the fullscreen screen it is already running.
        val playlist = montarPlaylistExata(listaAtual)
        val indiceExato = resolverIndiceExatoNaPlaylist(canalSelecionado, playlist, canalPos)
        val canalExato = playlist[indiceExato]

        SharedPlayerManager.setPlaylist(playlist, indiceExato)
        SharedPlayerManager.playEntry(context, canalExato, indiceExato)

        val intent = Intent(context, PlayerActivityTv::class.java).apply {
            putExtra("url", canalExato.url)
            putExtra("canal_nome", canalExato.name)
            putExtra("canal_logo", canalExato.logo)
            putExtra("play_list_category", canalExato.category)
            putExtra("return_category_pos", categoriaPos)
            putExtra("return_channel_pos", indiceExato)
            putExtra("play_list_index", indiceExato)
            // These four lists share the playlist's order, so play_list_index points at the same
            // entry in each.
            putStringArrayListExtra("play_list_names", ArrayList(playlist.map { it.name }))
            putStringArrayListExtra("play_list_urls", ArrayList(playlist.map { it.url }))
            putStringArrayListExtra("play_list_logos", ArrayList(playlist.map { it.logo }))
            putStringArrayListExtra("play_list_categories", ArrayList(playlist.map { it.category }))
            putExtra("reuse_shared_player", true)
        }

        // The caller decides how the intent is launched.
        abrirTelaCheia(intent)
    }

    fun tocarCanalNaLista(
        context: Context,
        canalSelecionado: ChannelUiItem,
        listaAtual: List<ChannelUiItem>,
        canalPos: Int
    ) {
        val playlist = montarPlaylistExata(listaAtual)
        val indiceExato = resolverIndiceExatoNaPlaylist(canalSelecionado, playlist, canalPos)

        SharedPlayerManager.setPlaylist(playlist, indiceExato)
        SharedPlayerManager.playEntry(context, playlist[indiceExato], indiceExato)
    }

    private fun buildChannelClickKey(item: ChannelUiItem): String {
        // The same name with a different URL or quality label gives a different key, so it does
        // not count as a double click.
        return listOf(item.nome.trim(), item.url.trim(), item.qualityLabel.trim().uppercase())
            .joinToString("|")
    }

    private fun montarPlaylistExata(
        listaAtual: List<ChannelUiItem>
    ): ArrayList<SharedPlayerManager.ChannelEntry> {
        return ArrayList(
            listaAtual.map { item ->
                SharedPlayerManager.ChannelEntry(
                    url = item.url.trim(),
                    name = buildDisplayNameWithQuality(item),
                    logo = item.logo.trim(),
                    category = item.categoria.trim()
                )
            }
        )
    }

    private fun resolverIndiceExatoNaPlaylist(
        canalSelecionado: ChannelUiItem,
        playlist: List<SharedPlayerManager.ChannelEntry>,
        fallbackPos: Int
    ): Int {
        val urlSelecionada = canalSelecionado.url.trim()
        val nomeSelecionado = buildDisplayNameWithQuality(canalSelecionado).trim()

        // The URL match comes first, and duplicates resolve to the first occurrence.
        val indexByUrl = playlist.indexOfFirst { it.url.trim() == urlSelecionada }
        if (indexByUrl >= 0) return indexByUrl

        val indexByName = playlist.indexOfFirst {
            it.name.trim().equals(nomeSelecionado, ignoreCase = true)
        }
        if (indexByName >= 0) return indexByName

        // With 5 entries, a fallback of 9 gives 4 and a fallback of -1 gives 0.
        return fallbackPos.coerceIn(0, (playlist.size - 1).coerceAtLeast(0))
    }

    /**
     * "Canal 5 (HD)" with quality "fhd" becomes "Canal 5 [FHD]". A bracketed suffix is stripped
     * first, then a parenthesized one. A blank quality returns the trimmed name with any suffix
     * kept.
     */
    private fun buildDisplayNameWithQuality(item: ChannelUiItem): String {
        val base = item.nome.trim()
        val q = item.qualityLabel.trim().uppercase()
        if (q.isBlank()) return base

        val semSufixoBrackets = base.replace(
            Regex("\\s+\\[(SD|HD|FHD|AUTO|HDR|UHD|4K)]$", RegexOption.IGNORE_CASE),
            ""
        )
        val semSufixoParen = semSufixoBrackets.replace(
            Regex("\\s+\\((SD|HD|FHD|AUTO|HDR|UHD|4K)\\)$", RegexOption.IGNORE_CASE),
            ""
        ).trim()

        return "$semSufixoParen [$q]"
    }
}
