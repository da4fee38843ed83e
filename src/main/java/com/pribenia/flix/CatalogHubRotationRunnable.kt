/*
 * Advances one catalog hub card to the next item in its rotation list, then reschedules itself on
 * the activity's ui handler. Each card's position is kept in the activity's shared
 * catalogHubRotationIndexes map under key, so it carries over between runs. Each run swaps the
 * image, subtitle and click action together.
 */
package com.pribenia.flix

internal class CatalogHubRotationRunnable(
    private val activity: VxCorePanelActivity,
    private val section: VxCorePanelActivity.Section,
    private val rotations: HashMap<Int, List<TmdbShelfItem>>,
    private val index: Int,
    private val key: String,
    private val holder: VxCorePanelActivity.CatalogHubCardView
) : Runnable {
    override fun run() {
        // Returning here without reposting ends the loop once the hub is hidden or another section
        // is shown.
        if (!activity.catalogHubVisible || activity.currentSection != section) return
        val rotation = rotations[index] ?: emptyList()
        if (rotation.size < 2) {
            // With fewer than two items there is nothing to rotate, but the card is checked again
            // after the delay.
            activity.ui.postDelayed(this, 86_400_000L)
            return
        }
        // The index wraps around: with 3 items and a stored index of 2, next is (2+1)%3 = 0. A
        // missing key gives 1.
        val next = ((activity.catalogHubRotationIndexes[key] ?: 0) + 1) % rotation.size
        activity.catalogHubRotationIndexes[key] = next
        val item = rotation[next]
        val url = Premium4CatalogHubCache.imageUrl(item)
        if (url.isNotBlank()) {
            try {
                PosterDiskCache.load(
                    activity,
                    holder.image,
                    url,
                    Premium4CatalogHubCache.imageCacheKey("${section.name}_rot_$index", next, item)
                )
                holder.subtitle.text = item.title
                holder.subtitle.isSelected = true
                // Card 3 always opens the continue category; the other cards open the item now
                // shown.
                if (index == 3) activity.setCatalogHubCardAction(holder, CatalogHubContinueRotationAction(activity)) else activity.setCatalogHubCardAction(holder, CatalogHubRotationItemAction(activity, item, section))
            } catch (_: Exception) {
                // A failed update leaves the card as it was until the next rotation.
            }
        }
        activity.ui.postDelayed(this, 86_400_000L)
    }
}
