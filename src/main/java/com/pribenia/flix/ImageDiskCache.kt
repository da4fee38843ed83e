package com.pribenia.flix

import android.content.Context
import java.io.File
import java.security.MessageDigest

object ImageDiskCache {

    /**
     * A 32-char MD5 hex string gives a fixed-length file name, whatever characters the URL holds.
     */
    private fun hash(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun getFile(ctx: Context, url: String): File {
        val dir = File(ctx.cacheDir, "posters")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, hash(url) + ".img")
    }

    fun exists(ctx: Context, url: String): Boolean {
        return getFile(ctx, url).exists()
    }

    fun save(ctx: Context, url: String, bytes: ByteArray) {
        var f: File? = null
        try {
            f = getFile(ctx, url)
            // Write errors are swallowed, so callers cannot tell whether the file was saved.
            // A partly written file is removed so it is not reported as cached.
            f.writeBytes(bytes)
        } catch (_: Exception) {
            f?.delete()
        }
    }
}
