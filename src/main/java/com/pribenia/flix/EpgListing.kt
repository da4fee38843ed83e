/*
 * Describes one programme guide entry as deserialized by Gson. Each SerializedName accepts
 * alternate JSON keys, so differently named server fields fill the same property. Every property
 * is nullable, and the timestamps and flags go through lenient type adapters instead of Gson's
 * default number handling.
 */
package com.pribenia.flix

/**
 * If a response carries more than one of a property's accepted names, Gson keeps the value it
 * reads last; nowPlaying and hasArchive default to null when built from Kotlin code.
 */
data class EpgListing(
    @com.google.gson.annotations.SerializedName("id")
    val id: String?,

    /**
     * No Xtream pode vir como `epg_id` ou `epgId`.
     */
    @com.google.gson.annotations.SerializedName(value = "epg_id", alternate = ["epgId"])
    val epgId: String?,

    /**
     * O parâmetro pode ser `title`, `name` e até `program`.
     */
    @com.google.gson.annotations.SerializedName(value = "title", alternate = ["name", "program"])
    val title: String?,

    @com.google.gson.annotations.SerializedName(value = "start", alternate = ["start_time"])
    val start: String?,

    @com.google.gson.annotations.SerializedName(value = "end", alternate = ["stop", "stop_time"])
    val end: String?,

    @com.google.gson.annotations.SerializedName(value = "description", alternate = ["desc", "plot"])
    val description: String?,

    @com.google.gson.annotations.SerializedName(value = "start_timestamp", alternate = ["startTimestamp"])
    @com.google.gson.annotations.JsonAdapter(LenientLongTypeAdapter::class)
    val startTimestamp: Long?,

    @com.google.gson.annotations.SerializedName(value = "stop_timestamp", alternate = ["stopTimestamp"])
    @com.google.gson.annotations.JsonAdapter(LenientLongTypeAdapter::class)
    val stopTimestamp: Long?,

    @com.google.gson.annotations.SerializedName(value = "now_playing", alternate = ["nowPlaying"])
    @com.google.gson.annotations.JsonAdapter(LenientIntTypeAdapter::class)
    val nowPlaying: Int? = null,

    @com.google.gson.annotations.SerializedName(value = "has_archive", alternate = ["hasArchive"])
    @com.google.gson.annotations.JsonAdapter(LenientIntTypeAdapter::class)
    val hasArchive: Int? = null
)
