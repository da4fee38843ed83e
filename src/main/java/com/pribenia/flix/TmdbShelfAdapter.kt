/*
 * Shows a fixed list of TmdbShelfItem as poster cards in a RecyclerView. Each card gets a title,
 * an optional subtitle and a poster loaded with Glide, center-cropped with rounded corners. Click
 * and focus listeners pass the bound item back to the caller's callbacks. A focused card gets a
 * thicker, accent-coloured outline instead of being scaled up.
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
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class TmdbShelfAdapter(
    private val context: Context,
    private val items: List<TmdbShelfItem>,
    private val onClick: (TmdbShelfItem) -> Unit,
    private val onFocus: ((TmdbShelfItem) -> Unit)? = null
) : RecyclerView.Adapter<TmdbShelfAdapter.VH>() {

    /**
     * Corner radius is 12 dp converted to pixels, for example 24 px at density 2.0 and 18 px at
     * density 1.5.
     */
    private val roundPx = (context.resources.displayMetrics.density * 12f).toInt()

    /**
     * The three child views are looked up once when the holder is created, not again on every
     * bind.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.imgTmdbPoster)
        val title: TextView = v.findViewById(R.id.txtTmdbTitle)
        val subtitle: TextView = v.findViewById(R.id.txtTmdbSubtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(context).inflate(R.layout.item_tmdb_shelf, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        // A subtitle that is empty or only whitespace is set to GONE, so it takes up no space in
        // the card.
        holder.subtitle.visibility = if (item.subtitle.isBlank()) View.GONE else View.VISIBLE

        val safePosterUrl = RemoteImageFailureGuard.sanitize(item.posterUrl)
        if (safePosterUrl.isBlank()) {
            // Clearing the Glide target stops an earlier request for a recycled holder from later
            // filling this poster. Any error from the clear is ignored.
            try { Glide.with(context).clear(holder.poster) } catch (_: Exception) {}
            PremiumCardLoaderHelper.fail(holder.poster)
        } else {
            PremiumCardLoaderHelper.show(holder.poster)
            // The listener gets two callbacks: one calls PremiumCardLoaderHelper.fail and the
            // other calls hide on the same poster. dontAnimate turns off Glide's default fade-in.
            Glide.with(context)
                .load(safePosterUrl)
                .apply(
                    RequestOptions.bitmapTransform(
                        MultiTransformation(CenterCrop(), RoundedCorners(roundPx))
                    ).dontAnimate()
                )
                .listener(
                    RemoteImageFailureGuard.drawableListener(
                        safePosterUrl,
                        { PremiumCardLoaderHelper.fail(holder.poster) },
                        { PremiumCardLoaderHelper.hide(holder.poster) }
                    )
                )
                .into(holder.poster)
        }

        // Both listeners are set again on every bind, so a recycled view always reports the item
        // it currently shows.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnFocusChangeListener { v, has ->
            try {
                // Sem zoom: o foco é indicado apenas pela cor e espessura do contorno.
                v.scaleX = 1f
                v.scaleY = 1f
                // The outline is 3 wide with the focus colour while focused and 2 wide with the
                // border colour otherwise.
                AppAccentManager.tintStroke(
                    v,
                    if (has) AppAccentManager.getFocusColor(context) else AppAccentManager.getBorderColor(context),
                    if (has) 3 else 2
                )
            } catch (_: Exception) { }
            // onFocus fires only when focus is gained. It sits outside the try, so a failed tint
            // does not stop the callback.
            if (has) onFocus?.invoke(item)
        }
    }
}
