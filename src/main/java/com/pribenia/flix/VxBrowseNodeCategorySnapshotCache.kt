package com.pribenia.flix

import java.util.LinkedHashMap

// Access-ordered cache that keeps only the two most recently used snapshots.
internal class VxBrowseNodeCategorySnapshotCache :
  LinkedHashMap<String, VxBrowseNodeActivity.CategorySnapshot>(4, 0.75f, true) {
  /**
   * Runs after each put, so inserting a third key drops the least recently read one.
   */
  override fun removeEldestEntry(
    eldest: MutableMap.MutableEntry<String, VxBrowseNodeActivity.CategorySnapshot>?,
  ): Boolean = size > 2
}
