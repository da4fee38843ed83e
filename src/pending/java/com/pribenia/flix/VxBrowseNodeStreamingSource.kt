package com.pribenia.flix

import kotlin.jvm.functions.Function2

internal class VxBrowseNodeStreamingSource(
  private val activity: VxBrowseNodeActivity,
  private val sn: String,
) : Function2<Int, Int, List<SeriesItem>> {
  /**
   * Returns at most pageSize series for sn, starting at offset.
   */
  override fun invoke(offset: Int, pageSize: Int): List<SeriesItem> =
    activity.repo.listSeriesByStreamingPaged(sn, offset, pageSize)
}
