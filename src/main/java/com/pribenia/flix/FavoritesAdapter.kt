package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

/**
 * Shows poster tiles for a mixed list of favorites and opens the matching screen on click. Each
 * bind checks the item's runtime type. For a MovieItem, the click looks the movie up by name
 * through IPTVRepo and starts PlayerActivity. For a SeriesItem it opens SeriesDetailsActivity. For
 * a LiveItem it opens LiveActivity. Items of any other type get no image and no click listener set
 * here. Every launch adds FLAG_ACTIVITY_NEW_TASK so startActivity works when ctx is not an
 * Activity.
 */
class FavoritesAdapter(
    private val ctx: Context,
    private val lista: List<Any>
) : RecyclerView.Adapter<FavoritesAdapter.Holder>() {

    /**
     * Looks up the poster view once per row view and keeps it for reuse across binds.
     */
    class Holder(val view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgPoster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(ctx)
            .inflate(R.layout.item_poster, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int = lista.size

    override fun onBindViewHolder(holder: Holder, position: Int) {

        // The when has no else branch, so types other than these three fall through untouched.
        when (val item = lista[position]) {

            // ================= FILMES =================
            is MovieItem -> {
                Glide.with(ctx).load(item.logo).into(holder.img)

                holder.view.setOnClickListener {
                    // The movie is resolved again on each click rather than taken from item, so
                    // the player gets the URL the repository returns at click time; a null result
                    // ends the click.
                    val repo = IPTVRepo(ctx)
                    val m = repo.getMovieByNameLike(item.nome) ?: return@setOnClickListener

                    // Sem URL, o clique é ignorado
                    if (m.url.isBlank()) return@setOnClickListener

                    val intent = Intent(ctx, PlayerActivity::class.java)
                    intent.putExtra("url", m.url)
                    intent.putExtra("title", m.nome)
                    intent.putExtra("logo", m.logo)
                    // The logo is passed under both the logo and the cover extras.
                    intent.putExtra("cover", m.logo)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                }
            }

            // ================= SÉRIES =================
            is SeriesItem -> {
                Glide.with(ctx).load(item.logo).into(holder.img)

                holder.view.setOnClickListener {
                    val intent = Intent(ctx, SeriesDetailsActivity::class.java)
                    intent.putExtra("serie", item.nome)
                    intent.putExtra("poster", item.logo)
                    // The details screen receives only the series name, poster and category, not a
                    // stream URL.
                    intent.putExtra("category", item.category)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                }
            }

            // ================= CANAIS AO VIVO =================
            is LiveItem -> {
                Glide.with(ctx).load(item.logo).into(holder.img)

                holder.view.setOnClickListener {
                    val intent = Intent(ctx, LiveActivity::class.java)
                    // Only the channel name is passed; LiveActivity receives no URL from here.
                    intent.putExtra("play_channel", item.nome)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                }
            }
        }
    }
}
