package com.pribenia.flix

import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide

/**
 * Drops Glide's in-memory copies so a logo whose image changed under the same URL is fetched again
 * (the branding logo is never written to the disk cache).
 */
object ImageLoaderManager {
    @JvmStatic
    fun invalidate(url: String) {
        if (url.isBlank()) return
        val app = TheFullTvApp.instance
        Handler(Looper.getMainLooper()).post { runCatching { Glide.get(app).clearMemory() } }
    }
}
