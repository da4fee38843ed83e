package com.pribenia.flix

/**
 * Perfil de desempenho ajustado em runtime para manter UI e reprodução fluidas.
 */
data class TvPerformanceProfile(
    val lowSpec: Boolean,
    val fireTv: Boolean,
    val memoryClassMb: Int,
    val posterWidthPx: Int,
    val posterHeightPx: Int,
    val posterPreloadCount: Int,
    val catalogWarmPageSize: Int,
    val searchLimitPerType: Int,
    val searchDebounceMs: Long,
)
