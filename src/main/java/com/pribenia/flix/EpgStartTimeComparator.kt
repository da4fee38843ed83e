/*
 * Orders EPG items by ascending startTime; equal start times compare as zero.
 */
package com.pribenia.flix

class EpgStartTimeComparator : Comparator<EPGItem> {
    override fun compare(a: EPGItem, b: EPGItem): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
