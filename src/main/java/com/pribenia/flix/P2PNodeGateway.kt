/*
 * Derives P2P node endpoints and identifiers from the node URL and shared key held in AppConfig.
 * The node counts as configured only with a non-blank URL and a key of at least 24 characters;
 * otherwise the tracker URL, health proof and manifest URL come back as empty strings rather than
 * errors. Room names, proofs and the device tag are truncated SHA-256 hex digests. The manifest
 * URL carries the original stream address AES-GCM encrypted under a key hashed from the shared
 * key.
 */
package com.pribenia.flix

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object P2PNodeGateway {
    private val random = SecureRandom()

    fun isConfigured(context: Context): Boolean =
        AppConfig.p2pNodeUrl(context).isNotBlank() && AppConfig.p2pNodeKey(context).length >= 24

    fun trackerUrl(context: Context): String {
        val base = AppConfig.p2pNodeUrl(context)
        val key = AppConfig.p2pNodeKey(context)
        if (base.isBlank() || key.length < 24) return ""
        // The hex digest has 64 characters, and keeping 24 gives a room name fixed per key without
        // putting the key itself in the URL.
        val room = sha256Hex("tracker:$key").take(24)
        return "$base/tracker/$room"
    }

    fun healthProof(context: Context): String {
        val key = AppConfig.p2pNodeKey(context)
        if (key.length < 24) return ""
        return sha256Hex("health:$key").take(32)
    }

    fun signalerUrl(context: Context): String {
        val base = AppConfig.p2pNodeUrl(context)
        if (base.isBlank()) return ""
        // Only http and https bases map to a WebSocket scheme, keeping host and path; any other
        // scheme yields an empty URL.
        val wsBase = when {
            base.startsWith("https://", ignoreCase = true) -> "wss://" + base.substringAfter("://")
            base.startsWith("http://", ignoreCase = true) -> "ws://" + base.substringAfter("://")
            else -> return ""
        }
        return "$wsBase/signal"
    }

    fun deviceTag(context: Context): String {
        // Falls back to the package name when the MAC is blank or reading it throws, and that tag
        // is then the same on every install.
        val mac = runCatching { DeviceIdentity.normalizedMac(context) }.getOrDefault("")
        val stable = mac.ifBlank { context.packageName }
        return "tv-" + sha256Hex(stable).take(16)
    }

    fun buildManifestUrl(context: Context, originalUrl: String, swarmId: String): String {
        if (!isConfigured(context)) return ""
        val raw = originalUrl.trim()
        val scheme = runCatching { Uri.parse(raw).scheme.orEmpty().lowercase(Locale.ROOT) }.getOrDefault("")
        if (scheme != "http" && scheme != "https") return ""
        // For example a swarm id of "Canal 1!" becomes "canal 1!", then "canal_1_", then
        // "canal_1"; at most 96 characters are kept, and a result that is blank after trimming
        // gives an empty URL.
        val safeSwarm = swarmId.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_-]+"), "_")
            .trim('_')
            .take(96)
        if (safeSwarm.isBlank()) return ""
        // Any failure while encrypting or encoding yields an empty URL rather than a thrown error.
        return runCatching {
            val encryptedSource = encryptSource(raw, AppConfig.p2pNodeKey(context))
            val base = AppConfig.p2pNodeUrl(context)
            "$base/live/$safeSwarm/index.m3u8?src=" + Uri.encode(encryptedSource)
        }.getOrDefault("")
    }

    // Output is the 12-byte IV followed by the GCM ciphertext and tag, URL-safe Base64 encoded.
    private fun encryptSource(clearText: String, sharedKey: String): String {
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(sharedKey.toByteArray(StandardCharsets.UTF_8))
        val key = SecretKeySpec(keyBytes, "AES")
        val iv = ByteArray(12)
        // A fresh random 12-byte IV per call lets the same derived key be reused across requests.
        random.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val encrypted = cipher.doFinal(clearText.toByteArray(StandardCharsets.UTF_8))
        val output = ByteArray(iv.size + encrypted.size)
        System.arraycopy(iv, 0, output, 0, iv.size)
        System.arraycopy(encrypted, 0, output, iv.size, encrypted.size)
        return Base64.encodeToString(output, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun sha256Hex(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(StandardCharsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
