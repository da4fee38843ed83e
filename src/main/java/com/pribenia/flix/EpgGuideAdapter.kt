/*
 * Shows each EPG listing as a row with its time range, its title, a "now" badge, a dimmed look
 * once the program has ended and a progress bar while it airs. currentTimestamp is fixed when the
 * adapter is built, so these states change only when a new adapter is created. Clicking a title,
 * or pressing DPAD center or Enter on it, passes that listing to onSchedule.
 */
package com.pribenia.flix

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class EpgGuideAdapter(
    private val programs: List<EpgManager.EpgListing>,
    private val currentTimestamp: Long,
    private val onSchedule: (EpgManager.EpgListing) -> Unit
) : RecyclerView.Adapter<EpgGuideAdapter.ProgramViewHolder>() {

    class ProgramViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val timeView: TextView = view.findViewById(R.id.txtGuideTime)
        val titleView: TextView = view.findViewById(R.id.txtGuideTitle)
        val badgeNowView: TextView = view.findViewById(R.id.txtGuideNowBadge)
        val progressTrack: View = view.findViewById(R.id.viewGuideProgressTrack)
        val progressFill: View = view.findViewById(R.id.viewGuideProgressFill)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_epg_guide_program, parent, false)
        return ProgramViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        val item = programs[position]
        // The interval includes the start and excludes the stop: with start 1000, stop 2000 and
        // now 2000, the row is not current but counts as past.
        val isCurrent = currentTimestamp >= item.startTimestamp && currentTimestamp < item.stopTimestamp
        // Only programs with a known stop time (> 0) that already ended count as past
        val isPast = item.stopTimestamp >= 1L && item.stopTimestamp < currentTimestamp

        holder.timeView.text = "${EpgManager.formatTs(item.startTimestamp)} - ${EpgManager.formatTs(item.stopTimestamp)}"
        // A null from decodeTitle shows "Sem titulo".
        holder.titleView.text = EpgManager.decodeTitle(item.title) ?: "Sem titulo"
        holder.badgeNowView.visibility = if (isCurrent) View.VISIBLE else View.GONE
        // Alpha is set in both branches because recycled holders keep the previous row's value.
        holder.itemView.alpha = if (isPast) 0.64f else 1f

        fun scheduleItem() {
            onSchedule(item)
        }

        holder.titleView.setOnClickListener { scheduleItem() }
        // Listeners are set again on every bind so a recycled holder acts on its new item; only
        // ACTION_DOWN is handled, so the key-up does not trigger scheduling a second time.
        holder.titleView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    scheduleItem()
                    true
                }
                else -> false
            }
        }

        if (isCurrent) {
            holder.progressTrack.visibility = View.VISIBLE
            holder.progressFill.visibility = View.VISIBLE
            // The floor of 1 avoids division by zero when start equals stop; with start 1000, stop
            // 5000 and now 2000, progress is 0.25.
            val durationMs = (item.stopTimestamp - item.startTimestamp).coerceAtLeast(1L)
            val progress = ((currentTimestamp - item.startTimestamp).toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
            // Posting waits until the track has been laid out, because its width can still be 0
            // during binding; a 400 px track with progress 0.25 gets a 100 px fill.
            holder.progressTrack.post {
                val fillWidth = (holder.progressTrack.width * progress).roundToInt().coerceAtLeast(0)
                holder.progressFill.layoutParams = holder.progressFill.layoutParams.apply {
                    width = fillWidth
                }
                holder.progressFill.requestLayout()
            }
        } else {
            // Hiding the bar and setting the fill width back to 0 stops a recycled row from
            // showing the previous row's progress.
            holder.progressTrack.visibility = View.GONE
            holder.progressFill.visibility = View.GONE
            holder.progressFill.layoutParams = holder.progressFill.layoutParams.apply {
                width = 0
            }
        }
    }

    override fun getItemCount(): Int = programs.size
}
