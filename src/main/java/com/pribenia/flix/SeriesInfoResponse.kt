package com.pribenia.flix

import com.google.gson.annotations.SerializedName

// Classe para a resposta de detalhes da série
data class SeriesInfoResponse(
    @SerializedName("info") val info: SeriesInfo?,
    @SerializedName("episodes") val episodes: Map<String, List<Episode>>?
)
