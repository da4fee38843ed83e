/*
 * Describes one series in a list response, mapped by Gson, where alternate keys let differently
 * shaped payloads fill the same fields. The id and category id are read through the adapters named
 * in @JsonAdapter instead of Gson's default conversion.
 */
package com.pribenia.flix

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * The id field accepts "series_id", "stream_id", "id" or "num", so any of these names in the
 * source object sets seriesId.
 */
data class SeriesStream(
    @SerializedName("name", alternate = ["title", "series_name"])
    val name: String,
    @SerializedName("series_id", alternate = ["stream_id", "id", "num"])
    @JsonAdapter(LenientIntTypeAdapter::class)
    val seriesId: Int,
    @SerializedName("cover", alternate = ["stream_icon", "movie_image", "cover_big", "poster", "image", "thumbnail", "icon", "logo"])
    val cover: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name", alternate = ["group", "group-title"]) val categoryName: String? = null
)
