/*
 * Series predicate that answers false for every item it is given.
 */
package com.pribenia.flix

private object AdultSeriesFilter : (SeriesItem) -> Boolean {

    override fun invoke(item: SeriesItem): Boolean {
        return false
    }
}
