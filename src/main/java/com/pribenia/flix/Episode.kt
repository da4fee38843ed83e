package com.pribenia.flix

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Episode model parsed from API JSON.
 */
data class Episode(
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName(value = "id", alternate = ["episode_id"])
    val id: String?,
    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName("season")
    val season: Int?,
    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName(value = "episode_num", alternate = ["episode", "episodeNumber"])
    val episodeNum: Int?,
    @SerializedName(value = "title", alternate = ["name"])
    val title: String?,
    @SerializedName(value = "container_extension", alternate = ["extension"])
    val containerExtension: String?,
    @SerializedName("info")
    val info: EpisodeInfo?
)
