package com.pribenia.flix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

/** Gera os cards dos planos; o valor fica oculto. */
class PlanoAdapter(
    private val ctx: Context,
    private val planos: List<JSONObject>,
    private val selectedIndexProvider: () -> Int,
    private val onSelectIndex: (Int) -> Unit
) {
    fun createViews(container: LinearLayout) {
        container.removeAllViews()
        val inflater = LayoutInflater.from(ctx)
        planos.forEachIndexed { idx, plano ->
            val v = inflater.inflate(R.layout.item_plano, container, false)
            val nome = plano.optString("nome", "Plano")
            val dias = plano.optInt("dias", 0)
            v.findViewById<TextView>(R.id.txtNome).text = nome
            v.findViewById<TextView>(R.id.txtDias).text = "$dias dias"
            // Esconde preço
            v.findViewById<TextView>(R.id.txtValor).visibility = View.GONE
            val popular = idx == 0 // primeiro é destaque
            v.findViewById<ImageView>(R.id.imgStarPopular).visibility = if (popular) View.VISIBLE else View.GONE
            // Seleção visual
            v.isSelected = idx == selectedIndexProvider()
            v.setOnClickListener { onSelectIndex(idx) }
            v.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onSelectIndex(idx)
                }
            }
            container.addView(v)
        }
    }
}
