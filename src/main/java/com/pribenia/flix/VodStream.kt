/*
 * Describes one movie entry from a stream list as Gson reads it, accepting many alternative key
 * names.
 */
package com.pribenia.flix

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * streamId and categoryId are parsed by the lenient adapters instead of Gson's defaults; if none
 * of its keys appear, Gson leaves name null and streamId 0 despite their non-null types.
 */
data class VodStream(
    @SerializedName("name", alternate = ["title", "stream_name", "stream_display_name"]) val name: String,
    @SerializedName("stream_id", alternate = ["movie_id", "id", "num"]) @JsonAdapter(LenientIntTypeAdapter::class) val streamId: Int,
    @SerializedName("stream_icon", alternate = ["cover", "movie_image", "poster", "logo", "icon", "thumbnail"]) val streamIcon: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @SerializedName("container_extension", alternate = ["containerExtension", "extension"]) val containerExtension: String? = null,
    @SerializedName("category_id") @JsonAdapter(LenientStringTypeAdapter::class) val categoryId: String? = null,
    @SerializedName("category_name", alternate = ["group", "group-title"]) val categoryName: String? = null,
    @SerializedName("direct_source", alternate = ["source", "stream_url", "url"]) val directSource: String? = null
)
