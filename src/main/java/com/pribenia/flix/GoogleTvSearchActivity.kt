/*
 * Runs a debounced catalogue search and lists the results. Each edit reschedules `search` on the
 * main handler. `search` raises a generation token, runs three repository queries on one
 * background thread, and posts `show` back with that token, so only the newest search can fill the
 * list. `results` and `labels` are parallel lists: the adapter draws `labels`, and a click opens
 * the object at the same position in `results`.
 */
package com.pribenia.flix

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Searches movies, series and channels by name in the catalogue (IPTVRepo.search…) as the user
 * types. Adult titles and channels, and those of hidden categories, stay out of the results and of
 * their count; an empty query shows the invitation to type. A result opens its details (movie,
 * series) or the channel's player.
 */
class GoogleTvSearchActivity : LocalizedActivity() {

    companion object {
        /**
         * Caps each of the three queries on its own, so a search can bring up to 180 items before
         * the visibility filters run.
         */
        private const val LIMIT = 60
    }

    private lateinit var repo: IPTVRepo
    private lateinit var txtStatus: TextView
    /**
     * Holds `MovieItem`, `SeriesItem` or `LiveItem` objects in display order. Index i here matches
     * index i in `labels`, and `show` rewrites both together on the main thread.
     */
    private val results = ArrayList<Any>()
    private val labels = ArrayList<String>()
    private lateinit var resultsAdapter: ArrayAdapter<String>
    private val ui = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Generation number of the latest search. `show` drops any result whose number no longer
     * matches.
     */
    private val token = AtomicInteger(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_tv_search)
        AppAccentManager.applyToActivity(this)
        repo = IPTVRepo(this)
        txtStatus = findViewById(R.id.txtSearchStatus)
        resultsAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        findViewById<ListView>(R.id.listSearchResults).apply {
            adapter = resultsAdapter
            // `getOrNull` ignores a click on a position that `results` no longer holds.
            setOnItemClickListener { _, _, position, _ -> results.getOrNull(position)?.let(::open) }
        }
        val edt = findViewById<EditText>(R.id.edtSearchQuery)
        edt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString().orEmpty().trim()
                // Clears every pending message on this handler. That includes the previous delayed
                // search and also a `show` already posted by the background thread.
                ui.removeCallbacksAndMessages(null)
                // Typing is debounced: only the text that stays 300 ms is searched.
                ui.postDelayed({ search(query) }, 300L)
            }
        })
        edt.requestFocus()
        // An empty query never touches `io`. It just clears the list and shows the invitation
        // text.
        search("")
    }

    override fun onDestroy() {
        super.onDestroy()
        ui.removeCallbacksAndMessages(null)
        // Interrupts a running query. A result posted afterwards is refused by `show`'s
        // `isDestroyed` check.
        io.shutdownNow()
    }

    private fun search(query: String) {
        // Raised even for a blank query, so a search still running in the background is discarded
        // when the field is emptied.
        val t = token.incrementAndGet()
        if (query.isBlank()) {
            show(t, emptyList(), "Digite para buscar canais, filmes e séries")
            return
        }
        txtStatus.text = "Buscando canais, filmes e séries..."
        io.execute {
            val found = ArrayList<Any>()
            // One `runCatching` wraps all three queries. If the series query throws, movies
            // already added stay in `found` and are shown under the failure status.
            val failed = runCatching {
                found.addAll(repo.searchMoviesIndexedPaged(query, 0, LIMIT).filter { AdultContentManager.normalMovieVisible(this, it) })
                found.addAll(repo.searchSeries(query, 0, LIMIT).filter { AdultContentManager.normalSeriesVisible(this, it) })
                found.addAll(repo.searchLive(query, LIMIT).filter { AdultContentManager.normalLiveVisible(this, it) })
            }.isFailure
            // The status comes from the filtered count: for example, 0 gives "Nenhum resultado", 1
            // the singular text, and 7 gives "7 resultados encontrados".
            val status = if (failed) "Não foi possível concluir a busca" else when (found.size) {
                0 -> "Nenhum resultado encontrado"
                1 -> "1 resultado encontrado"
                else -> "${found.size} resultados encontrados"
            }
            ui.post { show(t, found, status) }
        }
    }

    private fun show(t: Int, found: List<Any>, status: String) {
        // A search the user has typed past is dropped.
        if (t != token.get() || isFinishing || isDestroyed) return
        txtStatus.text = status
        results.clear()
        results.addAll(found)
        labels.clear()
        labels.addAll(found.map {
            when (it) {
                is MovieItem -> "Filme · ${it.nome}"
                is SeriesItem -> "Série · ${it.nome}"
                is LiveItem -> "Canal · ${it.nome}"
                else -> it.toString()
            }
        })
        // The adapter holds `labels` itself, so after the in-place edit it must be told to redraw.
        resultsAdapter.notifyDataSetChanged()
    }

    private fun open(item: Any) {
        // Movies and series open their details screen; channels go straight to `PlayerActivityTv`
        // with the url, name and logo as extras. Other types open nothing.
        val intent = when (item) {
            is MovieItem -> MovieDetailsActivity.intentFor(this, item)
            is SeriesItem -> SeriesDetailsActivity.intentFor(this, item)
            is LiveItem -> Intent(this, PlayerActivityTv::class.java)
                .putExtra("url", item.url)
                .putExtra("canal_nome", item.nome)
                .putExtra("canal_logo", item.logo)
            else -> return
        }
        startActivity(intent)
    }
}
