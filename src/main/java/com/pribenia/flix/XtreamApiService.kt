package com.pribenia.flix

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit view of the Xtream player API (player_api.php) used by NetworkManager and
 * DataRepository. A null category asks for every category.
 */
interface XtreamApiService {

    @GET("player_api.php")
    fun login(
        @Query("username") username: String,
        @Query("password") password: String
    ): Call<LoginResponse>

    @GET("player_api.php?action=get_short_epg")
    fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int
    ): Call<ShortEpgResponse>

    @GET("player_api.php?action=get_live_categories")
    fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Call<List<Category>>

    @GET("player_api.php?action=get_vod_categories")
    fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Call<List<Category>>

    @GET("player_api.php?action=get_series_categories")
    fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Call<List<Category>>

    @GET("player_api.php?action=get_live_streams")
    fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String
    ): Call<List<LiveStream>>

    @GET("player_api.php?action=get_vod_streams")
    fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): Call<List<VodStream>>

    @GET("player_api.php?action=get_series")
    fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): Call<List<SeriesStream>>
}
