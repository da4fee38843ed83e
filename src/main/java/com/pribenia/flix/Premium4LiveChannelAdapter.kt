/*
 * Binds live channels to rows inflated from one layout, showing the name, the category, a rounded
 * 48-pixel logo loaded with Glide and a pill background built at bind time. A row is highlighted
 * when its position equals the selected position or its trimmed URL equals the current playing
 * URL. Each setter replaces that state and calls notifyDataSetChanged so the visible rows rebind.
 * Clicks go to the optional callback with the item and its position.
 */
package com.pribenia.flix

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * Adapter da lista de canais ao vivo. O layout vem de
 * item_premium_4_live_channel.xml e esta classe preenche os dados +
 * drawables dinâmicos coloridos em runtime.
 */
class Premium4LiveChannelAdapter(
    private val ctx: Activity,
    private var items: List<LiveItem>,
    private val onChannelClick: ((LiveItem, Int) -> Unit)? = null
) : BaseAdapter() {

    /**
     * Stored trimmed to match the trimmed item URL it is compared with in getView.
     */
    private var currentPlayingUrl: String = ""
    /**
     * -1 means no row is selected by position.
     */
    private var selectedPosition: Int = -1

    fun setItems(newItems: List<LiveItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun setCurrentPlayingUrl(url: String) {
        currentPlayingUrl = url.trim()
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): LiveItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused, so every text, image, background and listener below is set
        // again on each bind to overwrite the previous row's state.
        val view = convertView ?: LayoutInflater.from(ctx)
            .inflate(R.layout.item_premium_4_live_channel, parent, false)

        val root = view.findViewById<View>(R.id.channelItemRoot)
        val imgLogo = view.findViewById<ImageView>(R.id.imgChannelLogo)
        val txtName = view.findViewById<TextView>(R.id.txtChannelName)
        val txtMeta = view.findViewById<TextView>(R.id.txtChannelMeta)

        val item = getItem(position)
        txtName.text = item.nome.ifBlank { "Canal" }
        txtMeta.text = item.categoria.ifBlank { "Ao vivo" }

        // A blank result means no logo is requested and the default icon is shown instead.
        val logoUrl = RemoteImageFailureGuard.sanitize(item.logo)
        if (logoUrl.isNotBlank()) {
            Glide.with(ctx)
                .load(logoUrl)
                .dontAnimate()
                .override(48, 48)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(RoundedCorners(18))
                .placeholder(R.drawable.ic_channel_default)
                .error(R.drawable.ic_channel_default)
                .listener(
                    RemoteImageFailureGuard.drawableListener(logoUrl) {
                        // Failure fallback; any exception from setting the image is swallowed.
                        try { imgLogo.setImageResource(R.drawable.ic_channel_default) } catch (_: Exception) {}
                    }
                )
                .into(imgLogo)
        } else {
            // Clearing cancels any pending request on a recycled view, so an earlier row's logo
            // cannot land after the default icon is set.
            Glide.with(ctx).clear(imgLogo)
            imgLogo.setImageResource(R.drawable.ic_channel_default)
        }

        // Either match highlights a row, so with selectedPosition 3 and another row whose URL
        // matches, both rows show as playing.
        val isPlaying = position == selectedPosition || item.url.trim() == currentPlayingUrl
        val active = isPlaying || root.hasFocus()
        // Playing rows use 65% fill and others 30%; focus alone changes the border and lightening
        // but keeps the 30% fill.
        val fillAlpha = if (isPlaying) 65 else 30
        root.background = AppAccentManager.createThemedPillDrawable(
            context = ctx,
            hasFocus = active,
            radiusDp = 18,
            fillAlphaPercent = fillAlpha,
            focusedFillLighten = 0.08f,
            borderColorOverride = if (active) AppAccentManager.getAccentColor(ctx) else AppAccentManager.getBorderColor(ctx)
        )

        // The listener captures this bind's isPlaying, so a focus change redraws with the state
        // from the last bind; gaining focus also scales the row to 1.02 over 80 ms.
        root.setOnFocusChangeListener { v, hasFocus ->
            val highlight = hasFocus || isPlaying
            v.background = AppAccentManager.createThemedPillDrawable(
                context = ctx,
                hasFocus = highlight,
                radiusDp = 18,
                fillAlphaPercent = if (isPlaying) 65 else 30,
                focusedFillLighten = 0.08f,
                borderColorOverride = if (highlight) AppAccentManager.getAccentColor(ctx) else AppAccentManager.getBorderColor(ctx)
            )
            try {
                v.animate()
                    .scaleX(if (hasFocus) 1.02f else 1f)
                    .scaleY(if (hasFocus) 1.02f else 1f)
                    .setDuration(80L)
                    .start()
            } catch (_: Exception) {}
        }

        // Both item and position are captured at bind time and stay correct because every bind
        // sets a new listener.
        root.setOnClickListener {
            onChannelClick?.invoke(item, position)
        }

        return view
    }
}
