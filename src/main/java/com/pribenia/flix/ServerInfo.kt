/*
 * Gson model for a server-info JSON object. Every field is nullable, so keys missing from the JSON
 * stay null. The xui, version, revision and timestamp_now fields are read through lenient adapters
 * declared on the backing field instead of Gson's default conversion.
 */
package com.pribenia.flix

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Only url has no default, so Kotlin callers must pass it.
 */
data class ServerInfo(
    @SerializedName("url") val url: String?,
    @SerializedName("port") val port: String? = null,
    @SerializedName("https_port") val httpsPort: String? = null,
    @SerializedName("rtmp_port") val rtmpPort: String? = null,
    @SerializedName("server_protocol") val serverProtocol: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("xui") @field:JsonAdapter(LenientStringTypeAdapter::class) val xui: String? = null,
    @SerializedName("version") @field:JsonAdapter(LenientStringTypeAdapter::class) val version: String? = null,
    @SerializedName("revision") @field:JsonAdapter(LenientStringTypeAdapter::class) val revision: String? = null,
    @SerializedName("timestamp_now") @field:JsonAdapter(LenientLongTypeAdapter::class) val timestampNow: Long? = null,
    @SerializedName("time_now") val timeNow: String? = null
)
