package com.pribenia.flix

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Action para selecionar um time (ao clicar na opção)
 */
internal class TeamSelectAction(
    private val timeSelecionado: Ref.ObjectRef<String>,
    private val favoritoLabel: TextView
) : (String) -> Unit {
    override fun invoke(time: String) {
        // The shared reference lets the reset action and list redraw see this choice.
        timeSelecionado.element = time
        favoritoLabel.text = "Time favorito: $time"
    }
}
