/*
 * Gson model for one live stream in a server listing. Alternate key names let listings that label
 * the name, id, icon, category or source differently map onto the same fields. streamId is parsed
 * by LenientIntTypeAdapter, and category_id by the string adapter that turns numbers into text and
 * blank values into null.
 */
package com.pribenia.flix

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class LiveStream(
    @SerializedName(
        value = "name",
        alternate = ["title", "stream_name", "stream_display_name"]
    ) val name: String,
    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName(
        value = "stream_id",
        alternate = ["id", "num"]
    ) val streamId: Int,
    @SerializedName(
        value = "stream_icon",
        alternate = ["logo", "icon", "thumbnail", "cover"]
    ) val streamIcon: String?,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName(
        value = "category_name",
        alternate = ["group", "group-title"]
    ) val categoryName: String? = null,
    @SerializedName(
        value = "direct_source",
        alternate = ["source", "stream_url", "url"]
    ) val directSource: String? = null
)
