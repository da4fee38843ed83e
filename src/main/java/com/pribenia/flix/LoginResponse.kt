/*
 * Login reply holding user_info and server_info, either possibly null.
 */
package com.pribenia.flix

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)
