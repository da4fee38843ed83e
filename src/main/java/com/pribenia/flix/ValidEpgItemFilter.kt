/*
 * Accepts only items with a positive start time and an end strictly after the start.
 */
package com.pribenia.flix

val ValidEpgItemFilter: (EPGItem) -> Boolean = {
    it.startTime > 0L && it.endTime > it.startTime
}
