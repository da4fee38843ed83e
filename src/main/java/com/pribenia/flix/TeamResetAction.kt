/*
 * Clears the favorite team and redraws the list, keeping whatever text is in the search box as the
 * filter.
 */
package com.pribenia.flix

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Action para limpar o time favorito e redesenhar a lista com a busca atual
 */
internal class TeamResetAction(
    private val timeSelecionado: Ref.ObjectRef<String>,
    private val favoritoLabel: TextView,
    private val busca: EditText,
    private val timesBox: LinearLayout,
    private val todosTimes: List<String>,
    private val activity: ClassificacaoActivity
) : () -> Unit {
    override fun invoke() {
        // An empty string in the shared Ref marks no favorite. It is set before the redraw, so the
        // render call reads the cleared value, and a null search text becomes an empty query.
        timeSelecionado.element = ""
        favoritoLabel.text = "Time favorito: nenhum"
        activity.mostrarModalConfiguracaoJogosRenderLocal(timesBox, todosTimes, activity, timeSelecionado, favoritoLabel, busca, busca.text?.toString() ?: "")
    }
}
