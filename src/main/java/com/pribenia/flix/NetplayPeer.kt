package com.pribenia.flix

data class NetplayPeer(
    val player: Int,
    val nickname: String,
)
