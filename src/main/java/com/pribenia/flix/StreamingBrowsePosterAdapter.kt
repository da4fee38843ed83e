/*
 * Supplies an AbsListView with poster cells built in code, one per SeriesItem, each a rounded
 * image over a bold title of up to two lines. setItems replaces the backing list and addItems
 * appends to it; both notify the parent so it asks for its views again. getView builds a cell only
 * when none is offered for reuse and keeps its ViewHolder in the cell's tag. On every call it
 * rebinds the title and starts a Glide load of the item's logo.
 */
package com.pribenia.flix

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class StreamingBrowsePosterAdapter(
    private val context: Context
) : BaseAdapter() {

    private val items = ArrayList<SeriesItem>()

    /**
     * Stored in each cell's tag so a reused cell can be rebound without looking up its children.
     */
    private data class ViewHolder(
        val poster: ImageView,
        val title: TextView
    )

    fun setItems(newItems: List<SeriesItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun addItems(newItems: List<SeriesItem>) {
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): SeriesItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view: View

        if (convertView == null) {

            val screenWidth = context.resources.displayMetrics.widthPixels

            val columns = 4  // 4 colunas para celular
            val horizontalPadding = dp(24) * 2
            val spacing = dp(16) * (columns - 1)

            // Splits the screen into four columns after 24dp of padding on each side and 16dp
            // between columns, then gives the poster a 2:3 shape. At 1080px wide and density 3:
            // (1080 - 144 - 144) / 4 = 198px wide and 297px tall.
            val realItemWidth = (screenWidth - horizontalPadding - spacing) / columns
            val realItemHeight = (realItemWidth * 1.5f).toInt()

            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Uses AbsListView.LayoutParams because the cell's parent is the AbsListView
                // itself.
                layoutParams = AbsListView.LayoutParams(
                    realItemWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            val poster = SafeImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(realItemWidth, realItemHeight)
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    setColor(Color.parseColor("#1A1A1A"))
                }
                clipToOutline = true
                RoundedViewHelper.apply(this, 18)
            }

            val title = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(8)
                }
                setTextColor(Color.WHITE)
                textSize = 13f
                maxLines = 2
                gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }

            root.addView(poster)
            root.addView(title)

            holder = ViewHolder(poster, title)
            root.tag = holder
            view = root

        } else {
            view = convertView
            // Cells offered back come from this adapter, so their tag holds the ViewHolder set
            // when they were built.
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position)
        holder.title.text = item.nome
        RoundedViewHelper.apply(holder.poster, 18)

        // Shows ic_serie while loading and on failure, decodes as RGB_565 capped at 260x390dp, and
        // caches the transformed result on disk. It center-crops and rounds the corners by 18dp
        // with no fade. Loading into a reused poster replaces that view's earlier request.
        Glide.with(context)
            .load(item.logo)
            .placeholder(R.drawable.ic_serie)
            .error(R.drawable.ic_serie)
            .apply(
                RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(dp(260), dp(390))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(
                        CenterCrop(),
                        RoundedCorners(dp(18))
                    )
                    .dontAnimate()
            )
            .into(holder.poster)

        return view
    }

    /**
     * Converts dp to pixels by screen density, truncating the result: at density 2.625, dp(24) =
     * 63.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
