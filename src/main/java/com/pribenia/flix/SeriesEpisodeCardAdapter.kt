/*
 * Shows episode cards in a RecyclerView, using stableKey to diff item identity and equals to
 * detect content changes. Stable ids are packed from season, episode and URL hash, so views keep
 * their identity across list updates. Each holder is sized once at creation from the screen's dp
 * dimensions. bind then fills in the title, subtitle, status badge and progress bar for each
 * model. Clicks pass the current position and episode to onClick, and focus gives a slight scale
 * and elevation for D-pad navigation.
 */
package com.pribenia.flix

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class SeriesEpisodeCardAdapter(
    private val onClick: (Int, EpisodeItem) -> Unit
) : ListAdapter<SeriesEpisodeCardModel, SeriesEpisodeCardAdapter.EpisodeViewHolder>(DiffCallback) {

    init {
        setHasStableIds(true)
    }

    /**
     * Season goes into the top 16 bits, episode into the next 16 and the URL hash into the low 32.
     * For example, season 1 and episode 3 give 0x0001_0003_hhhh_hhhh. Negative numbers are clamped
     * to 0 first, and values above 65535 keep only their low 16 bits.
     */
    override fun getItemId(position: Int): Long {
        val item = getItem(position).item
        val season = item.season.toLong().coerceAtLeast(0L)
        val episode = item.episode.toLong().coerceAtLeast(0L)
        // Masking turns a negative Int hash into its unsigned 32-bit value, so sign extension
        // cannot spill into the season and episode bits.
        val urlHash = item.url.hashCode().toLong() and 0xffff_ffffL
        return (season and 0xffffL shl 48) xor (episode and 0xffffL shl 32) xor urlHash
    }

    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cover: ImageView = itemView.findViewById(R.id.imgEpisodeCardCover)
        private val title: TextView = itemView.findViewById(R.id.txtEpisodeCardTitle)
        private val subtitle: TextView = itemView.findViewById(R.id.txtEpisodeCardSubtitle)
        private val badge: TextView = itemView.findViewById(R.id.txtEpisodeCardBadge)
        private val progress: ProgressBar = itemView.findViewById(R.id.progressEpisodeCard)

        init {
            itemView.isFocusable = true
            // Focusable for D-pad but not in touch mode, so a first tap clicks the card rather
            // than only focusing it.
            itemView.isFocusableInTouchMode = false
            itemView.isClickable = true
            itemView.setOnClickListener {
                // The position can be NO_POSITION while the item is being removed or before
                // layout; such clicks are ignored.
                val safePosition = bindingAdapterPosition
                if (safePosition != RecyclerView.NO_POSITION) {
                    onClick(safePosition, getItem(safePosition).item)
                }
            }

            // O foco fica leve: destaque sem scale agressivo.
            itemView.setOnFocusChangeListener { view, hasFocus ->
                try {
                    // Scales to 1.02 over 120 ms and raises elevation to 14; any exception thrown
                    // by the animation is swallowed.
                    view.animate()
                        .scaleX(if (hasFocus) 1.02f else 1f)
                        .scaleY(if (hasFocus) 1.02f else 1f)
                        .setDuration(120L)
                        .start()
                    view.elevation = if (hasFocus) 14f else 0f
                } catch (_: Exception) {}
            }
        }

        fun bind(model: SeriesEpisodeCardModel) {
            val episode = model.item
            title.text = "Episódio ${episode.episode}"
            // A blank title falls back to a zero-padded code, so season 1, episode 7 shows "T01 •
            // E07".
            subtitle.text = episode.title.trim().ifBlank {
                "T${episode.season.toString().padStart(2, '0')} • E${episode.episode.toString().padStart(2, '0')}"
            }

            // The cover is always reset to the play icon, whatever the recycled view showed
            // before.
            cover.setImageResource(R.drawable.ic_media_play)

            // watched takes priority over continueWatching. The else branch hides and clears the
            // badge so a recycled view does not keep an old label.
            when {
                model.watched -> {
                    badge.visibility = View.VISIBLE
                    badge.text = "✓ Assistido"
                    badge.setTextColor(Color.WHITE)
                    badge.setBackgroundResource(R.drawable.bg_continue_percent)
                }

                model.continueWatching -> {
                    badge.visibility = View.VISIBLE
                    badge.text = "Continuar"
                    badge.setTextColor(Color.WHITE)
                    badge.setBackgroundResource(R.drawable.bg_continue_percent)
                }

                else -> {
                    badge.visibility = View.GONE
                    badge.text = ""
                }
            }

            // watched forces a full bar; otherwise the value is clamped, so 130 becomes 100 and -5
            // becomes 0, which hides the bar.
            val progressValue = if (model.watched) 100 else model.progressPercent.coerceIn(0, 100)
            if (progressValue > 0) {
                progress.visibility = View.VISIBLE
                progress.progress = progressValue
            } else {
                progress.visibility = View.GONE
                progress.progress = 0
            }
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<SeriesEpisodeCardModel>() {
        override fun areItemsTheSame(oldItem: SeriesEpisodeCardModel, newItem: SeriesEpisodeCardModel): Boolean {
            // Identity depends only on stableKey; content uses the model's equals, so any
            // difference it detects causes a rebind.
            return oldItem.stableKey == newItem.stableKey
        }

        override fun areContentsTheSame(oldItem: SeriesEpisodeCardModel, newItem: SeriesEpisodeCardModel): Boolean {
            return oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series_episode_card, parent, false)
        // Sizing runs once per holder at inflation, not on bind, so recycled holders keep the size
        // computed when they were created.
        applyResponsiveCardSize(view, parent)
        return EpisodeViewHolder(view)
    }

    private fun applyResponsiveCardSize(view: View, parent: ViewGroup) {
        val resources = parent.resources
        // Density is floored at 1, so dp() never shrinks a value.
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        // Falls back to pixels divided by density when the configuration reports 0.
        val widthDp = resources.configuration.screenWidthDp.takeIf { it > 0 }
            ?: (resources.displayMetrics.widthPixels / density).toInt()
        val heightDp = resources.configuration.screenHeightDp.takeIf { it > 0 }
            ?: (resources.displayMetrics.heightPixels / density).toInt()

        // At density 1.5, dp(132) is 198; at density 1 it is 132, and the result is never below
        // the input.
        fun dp(value: Int): Int = (value * density).toInt().coerceAtLeast(value)

        // A 960x540 dp screen is not small but is medium (960 < 1050), giving a 148x122 card; a
        // 1280x720 screen gets 166x138. Every small screen also counts as medium.
        val isSmallTv = widthDp < 640 || heightDp < 520
        val isMediumTv = widthDp < 1050 || heightDp < 700

        val targetWidthDp = when {
            isSmallTv -> 132
            isMediumTv -> 148
            else -> 166
        }
        val targetHeightDp = when {
            isSmallTv -> 106
            isMediumTv -> 122
            else -> 138
        }

        val params = RecyclerView.LayoutParams(
            dp(targetWidthDp),
            dp(targetHeightDp)
        ).apply {
            topMargin = dp(3)
            // isMediumTv is also true on small screens, so both get an 8 dp end margin.
            marginEnd = dp(if (isMediumTv) 8 else 12)
            bottomMargin = dp(5)
        }
        view.layoutParams = params

        // Nullable lookups skip any view missing from the layout.
        view.findViewById<LinearLayout?>(R.id.episodeCardContent)?.setPadding(
            dp(if (isSmallTv) 8 else 12),
            dp(if (isSmallTv) 7 else if (isMediumTv) 9 else 13),
            dp(if (isSmallTv) 8 else 12),
            dp(if (isSmallTv) 6 else 10)
        )

        view.findViewById<FrameLayout?>(R.id.episodePlayCircle)?.let { circle ->
            val size = when {
                isSmallTv -> 38
                isMediumTv -> 48
                else -> 58
            }
            // The existing params are changed and reassigned, so the view lays itself out again
            // with the new size.
            circle.layoutParams?.let { lp ->
                lp.width = dp(size)
                lp.height = dp(size)
                circle.layoutParams = lp
            }
        }

        view.findViewById<ImageView?>(R.id.imgEpisodeCardCover)?.let { icon ->
            val size = when {
                isSmallTv -> 19
                isMediumTv -> 24
                else -> 28
            }
            icon.layoutParams?.let { lp ->
                lp.width = dp(size)
                lp.height = dp(size)
                icon.layoutParams = lp
            }
        }

        view.findViewById<TextView?>(R.id.txtEpisodeCardTitle)?.apply {
            textSize = when {
                // textSize here is in sp.
                isSmallTv -> 10.5f
                isMediumTv -> 12f
                else -> 13f
            }
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let { margins ->
                margins.topMargin = dp(if (isSmallTv) 5 else if (isMediumTv) 7 else 10)
                layoutParams = margins
            }
        }

        view.findViewById<TextView?>(R.id.txtEpisodeCardSubtitle)?.apply {
            textSize = when {
                isSmallTv -> 8.5f
                isMediumTv -> 9.5f
                else -> 10.5f
            }
        }

        view.findViewById<TextView?>(R.id.txtEpisodeCardBadge)?.apply {
            // 8 sp on small and medium screens, 9 sp on large.
            textSize = if (isMediumTv) 8f else 9f
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let { margins ->
                margins.topMargin = dp(5)
                margins.marginEnd = dp(5)
                layoutParams = margins
            }
        }
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}
