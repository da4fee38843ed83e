package com.pribenia.flix

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class LiveHomeAdapter(
    private val act: Activity,
    private val items: List<LiveItem>,
) : RecyclerView.Adapter<LiveHomeAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams((110 * act.resources.displayMetrics.density).toInt(), -2)
            setPadding(6, 6, 6, 6)
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            background = act.getDrawable(R.drawable.bg_focus_red)
        }
        val img = SafeImageView(act).apply {
            id = 1
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (56 * act.resources.displayMetrics.density).toInt())
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(12, 12, 12, 12)
        }
        val txt = TextView(act).apply {
            id = 2
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            setTextColor(Color.WHITE)
            textSize = 10f
            maxLines = 1
            isSelected = true
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        root.addView(img); root.addView(txt)
        root.setOnFocusChangeListener { view, hasFocus ->
            view.isSelected = hasFocus
            view.scaleX = if (hasFocus) 1.08f else 1f
            view.scaleY = if (hasFocus) 1.08f else 1f
            if (hasFocus) view.bringToFront()
        }
        return VH(root)
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(h: VH, i: Int) {
        val item = items[i]
        Glide.with(act).load(item.logo).error(R.drawable.logo).into(h.img)
        h.txt.text = item.nome
        h.root.setOnClickListener {
            if (act is VxLauncherBridgeActivity) act.abrirPlayer(item.url, item.nome, item.logo)
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val root = v as LinearLayout
        val img = v.findViewById<ImageView>(1)
        val txt = v.findViewById<TextView>(2)
    }
}
