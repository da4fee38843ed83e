/*
 * Opens the player for the sports game held in the shared reference, or the sports screen when
 * that reference is null at call time.
 */
package com.pribenia.flix

import kotlin.jvm.internal.Ref

internal class OpenSportsChannelAction(
    private val activeSportsItem: Ref.ObjectRef<SportGameItem?>,
    private val activity: VxCorePanelActivity
) : () -> Unit {
    override fun invoke() {
        activeSportsItem.element?.let(activity::abrirPlayerDoJogoPremium4) ?: activity.abrirTelaEsportesPremium4()
    }
}
