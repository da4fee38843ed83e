/*
 * Renders episode rows for a list view, labeling each by season and episode and marking it watched
 * or resumable from state stored in the "series_cache" preferences under keys built from the
 * episode URL. The adapter owns a mutable list that setItems swaps in place before telling the
 * view to refresh. getView reuses recycled rows, so it sets title color, status text visibility,
 * focus flags and the focus border on every bind.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class EpisodeAdapter(
    context: Context,
    private val items: MutableList<EpisodeItem>
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    private val prefs: SharedPreferences = context.getSharedPreferences("series_cache", Context.MODE_PRIVATE)
    private val ctx = context

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    override fun getItemId(position: Int) = position.toLong()

    /**
     * Copies newItems first, so passing the adapter's own list, or a view of it, still works;
     * without the copy, clear would empty the source before addAll reads it.
     */
    fun setItems(newItems: List<EpisodeItem>) {
        val fresh = newItems.toList()
        items.clear()
        items.addAll(fresh)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView keeps the previous row's state, which is why every status branch
        // below sets both visibility and title color.
        val view = convertView ?: inflater.inflate(
            R.layout.item_episode_row,
            parent,
            false
        )

        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val txtVisto = view.findViewById<TextView>(R.id.txtVisto)

        val item = getItem(position)

        // Verificar se episódio foi assistido
        val done = prefs.getBoolean("series_done_${item.url}", false)
        // Missing keys default to false and 0, so an episode never opened shows no status.
        val pos = prefs.getLong("series_pos_${item.url}", 0L)

        // Season 3 episode 7 gives "T03 · E07"; padStart only pads, so numbers of three or more
        // digits are kept whole.
        txtTitle.text = "T${item.season.toString().padStart(2,'0')} · E${item.episode.toString().padStart(2,'0')}"

        // The done flag wins over a saved position, so a finished episode never shows the resume
        // label.
        if (done) {
            txtVisto.visibility = View.VISIBLE
            txtVisto.text = "✔ ASSISTIDO"
            txtTitle.setTextColor(0xFF9E9E9E.toInt())
        } else if (pos > 0L) {
            txtVisto.visibility = View.VISIBLE
            txtVisto.text = "⏸ CONTINUAR"
            txtTitle.setTextColor(Color.WHITE)
        } else {
            txtVisto.visibility = View.GONE
            txtTitle.setTextColor(Color.WHITE)
        }

        // Foco
        view.isFocusable = true
        // Rows take focus from key navigation but not from touch.
        view.isFocusableInTouchMode = false
        view.isClickable = true

        AppAccentManager.applyFocusBorder(
            view,
            ctx,
            Color.parseColor("#22000000"),
            0,
            AppAccentManager.getAccentColor(ctx),
            6,
            0,
            3
        )

        return view
    }
}
