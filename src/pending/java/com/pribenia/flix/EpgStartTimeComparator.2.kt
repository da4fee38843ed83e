/*
 * Orders elements by SharedPlayerManager.EPGItem startTime; elements of any other type fail the
 * cast.
 */
package com.pribenia.flix

class EpgStartTimeComparator<T> : java.util.Comparator<T> {
          override fun compare(a: T, b: T): Int =
                  compareValues((a as SharedPlayerManager.EPGItem).startTime, (b as SharedPlayerManager.EPGItem).startTime)
        }
