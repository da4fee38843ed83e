/*
 * Holds one sports event parsed by Gson, mapping API keys such as strHomeTeam and dateEvent to
 * team names, badges, time and date.
 */
package com.pribenia.flix

import com.google.gson.annotations.SerializedName

data class Game(
    @SerializedName("strHomeTeam") val homeTeam: String,
    @SerializedName("strAwayTeam") val awayTeam: String,
    @SerializedName("strHomeTeamBadge") val homeTeamBadge: String,
    @SerializedName("strAwayTeamBadge") val awayTeamBadge: String,
    @SerializedName("strTime") val time: String,
    @SerializedName("dateEvent") val date: String
)
