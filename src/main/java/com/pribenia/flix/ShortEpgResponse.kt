/*
 * Gson wrapper for an EPG listing array, accepted under four different key names.
 */
package com.pribenia.flix

import com.google.gson.annotations.SerializedName

data class ShortEpgResponse(
    @SerializedName(value = "epg_listings", alternate = ["epgListings", "listings", "data"])
    val epgListings: List<EpgListing>?
)
