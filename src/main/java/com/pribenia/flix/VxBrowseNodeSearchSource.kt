/*
 * Pages results for a fixed search term: each call passes offset and limit to the activity repo's
 * searchSeries.
 */
package com.pribenia.flix


internal class VxBrowseNodeSearchSource(
  private val activity: VxBrowseNodeActivity,
  private val term: String,
) : Function2<Int, Int, List<SeriesItem>> {
  override fun invoke(offset: Int, limit: Int): List<SeriesItem> =
    activity.repo.searchSeries(term, offset, limit)
}
