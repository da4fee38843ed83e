/*
 * A comparator that orders guide listings by ascending startTimestamp, delegating the comparison
 * to compareValues.
 */
package com.pribenia.flix

import java.util.Comparator

internal class EpgListingStartOrder : Comparator<EpgManager.EpgListing> {
            override fun compare(a: EpgManager.EpgListing, b: EpgManager.EpgListing): Int =
                    compareValues(a.startTimestamp, b.startTimestamp)
}
