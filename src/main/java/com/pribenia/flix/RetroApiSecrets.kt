/*
 * Rebuilds an API token on first access by joining the hex parts into one string, decoding it to
 * bytes, and XOR-ing each byte with a repeating mask byte and a value computed from its index; the
 * base URL comes from RetroEndpointGuard.
 */
package com.pribenia.flix

import kotlin.text.Charsets

object RetroApiSecrets {
    private const val tokenMaskHex = "<TOKEN_MASK_HEX>"
    private val tokenCipherHex = arrayOf(
        "<TOKEN_CIPHER_HEX_PART_1>",
        "<TOKEN_CIPHER_HEX_PART_2>",
        "<TOKEN_CIPHER_HEX_PART_3>",
        "<TOKEN_CIPHER_HEX_PART_4>",
        "<TOKEN_CIPHER_HEX_PART_5>",
        "<TOKEN_CIPHER_HEX_PART_6>",
        "<TOKEN_CIPHER_HEX_PART_7>",
        "<TOKEN_CIPHER_HEX_PART_8>"
    )

    // Token = cipher XOR repeating mask XOR position-dependent byte (index * 17 + 43)
    val apiToken: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        val cipher = decodeHexParts(tokenCipherHex)
        val mask = decodeHex(tokenMaskHex)
        // An empty mask would make the index % mask.size below divide by zero, so it is rejected
        // first.
        require(mask.isNotEmpty()) { "token mask inválida" }
        val plain = ByteArray(cipher.size)
        for (index in cipher.indices) {
            // Worked values: index 0 gives 43, index 1 gives 60, and index 15 gives 298, which
            // "and 0xFF" wraps to 42.
            val value = ((index * 17) + 43) and 0xFF
            val block = (cipher[index].toInt() and 0xFF) xor (mask[index % mask.size].toInt() and 0xFF)
            plain[index] = (value xor block).toByte()
        }
        String(plain, Charsets.UTF_8).also {
            // A result shorter than 32 characters throws; under PUBLICATION mode a failed
            // initializer stores no value, so the next access runs it again.
            require(it.length >= 32) { "token inválido" }
        }
    }

    fun getBaseUrl(): String = RetroEndpointGuard.baseUrl()

    private fun decodeHexParts(parts: Array<String>): ByteArray {
        return decodeHex(parts.joinToString(""))
    }

    private fun decodeHex(value: String): ByteArray {
        val normalized = value.trim()
        // Empty or odd-length input is rejected here, and any pair that is not hex makes toInt(16)
        // throw a NumberFormatException.
        require(normalized.length > 0 && normalized.length % 2 == 0) { "hex inválido" }
        val out = ByteArray(normalized.length / 2)
        for (index in out.indices) {
            val start = index * 2
            out[index] = normalized.substring(start, start + 2).toInt(16).toByte()
        }
        return out
    }
}
