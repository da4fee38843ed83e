/*
 * Pages series for a fixed sn: each call passes offset and page size to the activity repo's
 * getSeriesByStreaming.
 */
package com.pribenia.flix


internal class VxBrowseNodeStreamingSource(
  private val activity: VxBrowseNodeActivity,
  private val sn: String,
) : Function2<Int, Int, List<SeriesItem>> {
  override fun invoke(offset: Int, pageSize: Int): List<SeriesItem> =
    activity.repo.getSeriesByStreaming(sn, offset, pageSize)
}
