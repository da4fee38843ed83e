/*
 * Rebuilds the base URL from hex-encoded pieces held in three other objects, checks its scheme,
 * length and SHA-256 digest, and caches it on the first success. Callers use baseUrl to read it,
 * or enforce to turn any failure into a switch to RetroIntegrityLockActivity.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Intent
import java.security.MessageDigest

object RetroEndpointGuard {

    /**
     * Appended after a pipe to the base URL before hashing, so the expected digest covers the
     * string "base|salt".
     */
    private const val integritySalt = "retro-endpoint-v3"

    @Volatile
    private var cachedBase: String = ""

    fun baseUrl(): String {
        cachedBase.takeIf { it.isNotBlank() }?.let { return it }
        synchronized(this) {
            // A second check under the lock stops two threads from both rebuilding the value.
            cachedBase.takeIf { it.isNotBlank() }?.let { return it }

            val evenBytes = decodeHex(RetroEndpointPartA.encodedEvenHex)
            val oddBytes = decodeHex(RetroEndpointPartB.encodedOddHex)
            // Interleaving needs equal halves; for example, even bytes a,b and odd bytes c,d merge
            // to a,c,b,d.
            if (evenBytes.size != oddBytes.size) throw SecurityException("endpoint_parts_invalid")

            // Interleave the two halves: even positions from part A, odd positions from part B.
            val mergedBytes = ByteArray(evenBytes.size + oddBytes.size)
            var evenIndex = 0
            var oddIndex = 0
            mergedBytes.indices.forEach { index ->
                mergedBytes[index] = if (index % 2 == 0) {
                    evenBytes[evenIndex++]
                } else {
                    oddBytes[oddIndex++]
                }
            }

            val key = decodeHex(RetroEndpointPartC.keyHex)
            // The key is indexed with index modulo key.size, so an empty key would divide by zero.
            if (key.isEmpty()) throw SecurityException("endpoint_key_invalid")

            // Undo the XOR with the unmasked key and the position-dependent mask.
            val rebuilt = ByteArray(mergedBytes.size)
            rebuilt.indices.forEach { index ->
                val keyByte = (key[index % key.size].toInt() xor 0x5D).toByte()
                val maskByte = ((index * 29 + 65) and 0xFF).toByte()
                rebuilt[index] = ((mergedBytes[index].toInt() and 0xFF) xor
                    (keyByte.toInt() and 0xFF) xor
                    (maskByte.toInt() and 0xFF)).toByte()
            }

            // Surrounding whitespace and trailing slashes are removed before the checks, so the
            // digest is taken over the trimmed form.
            val base = String(rebuilt, Charsets.UTF_8).trim().trimEnd('/')
            if (!(base.startsWith("https://") && base.length in 18..96)) throw SecurityException("endpoint_scheme_invalid")

            val expectedDigest = RetroEndpointPartC.expectedDigest.joinToString(separator = "")
            val actualDigest = sha256("$base|$integritySalt")
            if (!constantTimeHexEquals(actualDigest, expectedDigest)) throw SecurityException("endpoint_integrity_failed")

            // The value is cached only after every check passes, so a failure throws again on each
            // later call.
            cachedBase = base
            return base
        }
    }

    /**
     * Returns true when baseUrl succeeds. Any Throwable starts the lock activity in a cleared new
     * task and finishes every activity in the affinity; if that launch itself throws, only this
     * activity is finished. Both failure paths return false.
     */
    fun enforce(activity: Activity): Boolean {
        return try {
            baseUrl()
            true
        } catch (_: Throwable) {
            try {
                val intent = Intent(activity, RetroIntegrityLockActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                activity.startActivity(intent)
                activity.finishAffinity()
            } catch (_: Throwable) {
                activity.finish()
            }
            false
        }
    }

    private fun decodeHex(parts: Array<String>): ByteArray {
        val hex = parts.joinToString(separator = "").trim()
        // A non-hex pair makes toInt(16) throw NumberFormatException rather than
        // SecurityException.
        if (hex.isEmpty() || hex.length % 2 != 0) throw SecurityException("hex_invalid")
        return ByteArray(hex.length / 2) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    /**
     * Produces lowercase two-digit hex, so the expected digest must also be lowercase to match.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    private fun constantTimeHexEquals(left: String, right: String): Boolean {
        // Only a length mismatch returns early. Otherwise the XOR differences of all characters
        // are ORed together, so every position is visited even after a mismatch.
        if (left.length != right.length) return false
        var diff = 0
        left.indices.forEach { index ->
            diff = diff or left[index].code.xor(right[index].code)
        }
        return diff == 0
    }
}
