/*
 * Holds one account record parsed from JSON by Gson, with each property bound to its JSON key by
 * @SerializedName. auth goes through LenientIntTypeAdapter, and allowedOutputFormats is kept as a
 * raw JsonElement so it accepts any JSON shape.
 */
package com.pribenia.flix

import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * username, status, expDate, expiration and isTrial have no defaults, so Kotlin callers must
 * always pass them, even as null.
 */
data class UserInfo(
    @SerializedName("username")
    val username: String?,

    @SerializedName("password")
    val password: String? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("auth")
    @JsonAdapter(LenientIntTypeAdapter::class)
    val auth: Int? = null,

    @SerializedName("status")
    val status: String?,

    @SerializedName("exp_date")
    val expDate: String?,

    @SerializedName("expiration")
    val expiration: String?,

    @SerializedName("is_trial")
    val isTrial: String?,

    @SerializedName("active_cons")
    val activeCons: String? = null,

    @SerializedName("created_at")
    val createdAt: String? = null,

    @SerializedName("max_connections")
    val maxConnections: String? = null,

    @SerializedName("allowed_output_formats")
    val allowedOutputFormats: JsonElement? = null
)
