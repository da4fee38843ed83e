/*
 * Binds a fixed list of FootballGame items to item_game cards, showing the competition, the "home
 * vs away" line, time, date and both team crests. Crests load through Glide with shared options
 * that show the default channel icon while loading and on error or a null source. Blank crest URLs
 * hide the image view.
 */
package com.pribenia.flix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class GamesAdapter(
    private val context: Context,
    private val jogos: List<FootballGame>
) : RecyclerView.Adapter<GamesAdapter.GameViewHolder>() {

    /**
     * Built once per adapter on first bind and reused for every crest load.
     */
    private val glideOpts: RequestOptions by lazy {
        RequestOptions()
            .placeholder(R.drawable.ic_channel_default)
            .error(R.drawable.ic_channel_default)
            .fallback(R.drawable.ic_channel_default)
            .dontAnimate()
    }

    /**
     * Looks up the views once per inflated card, so binding does no repeated findViewById calls.
     */
    class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtCampeonato: TextView = view.findViewById(R.id.txtCampeonato)
        val txtTimes: TextView = view.findViewById(R.id.txtTimes)
        val txtHora: TextView = view.findViewById(R.id.txtHora)
        val txtData: TextView = view.findViewById(R.id.txtData)
        val imgTimeCasa: ImageView = view.findViewById(R.id.imgTimeCasa)
        val imgTimeFora: ImageView = view.findViewById(R.id.imgTimeFora)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_game, parent, false)
        return GameViewHolder(view)
    }

    /**
     * Views are recycled, so each branch below sets both the image and the visibility, so a card
     * never keeps a previous game's crest state.
     */
    override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
        val game = jogos[position]

        // textos principais
        holder.txtCampeonato.text = game.campeonato
        // For example, timeCasa "Flamengo" and timeFora "Santos" display as "Flamengo vs Santos".
        holder.txtTimes.text = "${game.timeCasa} vs ${game.timeFora}"
        holder.txtHora.text = game.horaJogo
        holder.txtData.text = game.dataJogo

        // Escudo TIME CASA
        if (game.imagemCasa.isNotBlank()) {
            holder.imgTimeCasa.visibility = View.VISIBLE
            Glide.with(context)
                .load(game.imagemCasa)
                .apply(glideOpts)
                .into(holder.imgTimeCasa)
        } else {
            // Clearing the drawable removes a crest left over from a recycled card. INVISIBLE
            // keeps the layout space so the text does not shift.
            holder.imgTimeCasa.setImageDrawable(null)
            holder.imgTimeCasa.visibility = View.INVISIBLE
        }

        // Escudo TIME FORA
        if (game.imagemFora.isNotBlank()) {
            holder.imgTimeFora.visibility = View.VISIBLE
            Glide.with(context)
                .load(game.imagemFora)
                .apply(glideOpts)
                .into(holder.imgTimeFora)
        } else {
            holder.imgTimeFora.setImageDrawable(null)
            holder.imgTimeFora.visibility = View.INVISIBLE
        }

        // clique no card: sem ação
        holder.itemView.setOnClickListener { }
    }

    /**
     * The list is fixed at construction, so the count only changes if the caller mutates the list
     * it passed in.
     */
    override fun getItemCount(): Int = jogos.size
}
