package com.pribenia.flix

import kotlin.jvm.JvmStatic

/**
 * Nem a URL da API nem o token dela ficam escritos aqui em texto legível.
 * A string final é decodificada somente em memória na execução do app.
 */
object SportsApiSecrets {

    @JvmStatic
    fun defaultBaseUrl(): String = decodeHex(DEFAULT_BASE_HEX)

    @JvmStatic
    fun defaultToken(): String = decodeHex(DEFAULT_TOKEN_HEX)

    /**
     * Returns an empty string on odd length or any non-hex character, never a partial result.
     */
    private fun decodeHex(value: String): String {
        if (value.length % 2 != 0) return ""
        return runCatching {
            val out = ByteArray(value.length / 2)
            var i = 0
            var oi = 0
            while (i < value.length) {
                val hi = Character.digit(value[i], 16)
                val lo = Character.digit(value[i + 1], 16)
                // This return leaves decodeHex itself, not just the runCatching block.
                if (hi < 0 || lo < 0) return ""
                // Two hex digits make one byte, e.g. "4a" gives 4 shl 4 or 10 = 74.
                out[oi++] = ((hi shl 4) or lo).toByte()
                i += 2
            }
            String(out, Charsets.UTF_8)
        }.getOrDefault("")
    }

    // Valores padrão em hexadecimal, decodificados apenas em memória durante a execução do app.
    private const val DEFAULT_BASE_HEX = "68747470733a2f2f6675742e6e78636c6f75642e73697465"

    private const val DEFAULT_TOKEN_HEX = "74546837386644396c6c74686566756c6c"
}
