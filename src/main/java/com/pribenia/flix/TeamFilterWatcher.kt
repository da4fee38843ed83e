/*
 * Re-renders the team list on every text change by passing the current query and the shared
 * selection state to the activity's render method. The before and after callbacks do nothing.
 */
package com.pribenia.flix

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Watcher para filtrar times em tempo real
 */
class TeamFilterWatcher(
    private val timesBox: LinearLayout,
    private val todosTimes: List<String>,
    private val activity: ClassificacaoActivity,
    private val timeSelecionado: Ref.ObjectRef<String>,
    private val favoritoLabel: TextView,
    private val busca: EditText
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null CharSequence becomes an empty query, and the Ref is passed through unchanged, so
        // the redraw reads the current favorite.
        activity.mostrarModalConfiguracaoJogosRenderLocal(
            timesBox, todosTimes, activity, timeSelecionado, favoritoLabel, busca, s?.toString() ?: ""
        )
    }
    override fun afterTextChanged(s: Editable?) {}
}
