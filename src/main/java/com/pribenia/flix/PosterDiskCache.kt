/*
 * Keeps poster images as WebP files in a directory under the app cache, each named by an MD5 hash
 * of a caller key, and feeds them to Glide. load shows a cached file at once when one exists.
 * Otherwise it renders the URL through Glide and writes the decoded bitmap to disk afterwards.
 * saveToCache, preload and preloadBlocking download with OkHttp, decode, recompress and store the
 * image without touching a view. Every write goes to a .tmp sibling first, and a file counts as
 * cached only above MIN_OK_BYTES. A shared inflight map of prefixed keys stops the same operation
 * from running twice at once for one key.
 */
package com.pribenia.flix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object PosterDiskCache {

    private const val DIR_NAME = "poster_cache"
    /**
     * A file must exceed this many bytes to count as cached; a 1200-byte result passes the write
     * check below but is still treated as missing on reads, so it gets fetched again.
     */
    private const val MIN_OK_BYTES = 1400L
    /**
     * A freshly compressed .tmp file must exceed this size before it replaces the cache file;
     * smaller output is deleted.
     */
    private const val MIN_TMP_BYTES = 1024L
    private const val COMPRESS_QUALITY = 78

    /**
     * Main-thread handler; preload uses it to start Glide requests from the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    // cliente HTTP com timeouts curtos
    private val http by lazy {
        // callTimeout caps the whole call at 12 s, even though connect plus read alone could reach
        // 16 s.
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // pool de download com 2 threads
    private val io by lazy {
        // All downloads, disk writes and refresh tasks share these two named threads; extra tasks
        // wait in the pool's queue.
        Executors.newFixedThreadPool(2) { r ->
            Thread(r, "poster-cache-io").apply { priority = Thread.NORM_PRIORITY }
        }
    }

    /**
     * Used as a concurrent set: putIfAbsent returning null means the caller won the key and must
     * remove it when done. Prefixes such as SAVE:, LOAD: and BLOCK: keep each operation's guard
     * separate for the same key.
     */
    private val inflight = ConcurrentHashMap<String, Boolean>()

    private fun hashKey(s: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            // Hex of the 16-byte digest gives a 32-character file name; the format turns a
            // negative byte into two lowercase digits, so -1 becomes ff.
            md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            // If MD5 is unavailable, the decimal hashCode is used instead, which may start with a
            // minus sign and can be the same for different keys.
            s.hashCode().toString()
        }
    }

    /**
     * Creates the directory on each call if it is missing, so callers never have to check for it.
     */
    private fun cacheDir(ctx: Context): File =
        File(ctx.cacheDir, DIR_NAME).apply { if (!exists()) mkdirs() }

    private fun cacheFile(ctx: Context, key: String): File =
        File(cacheDir(ctx), "${hashKey(key)}.webp")

    fun getCacheFile(ctx: Context, key: String): File? {
        return try {
            val f = cacheFile(ctx, key)
            // Returns null both when no file exists and when the file is at or below MIN_OK_BYTES.
            if (f.exists() && f.length() > MIN_OK_BYTES) f else null
        } catch (_: Exception) {
            null
        }
    }

    private fun isValidUrl(url: String?): Boolean {
        val u = (url ?: "").trim()
        if (u.isBlank()) return false
        // Only the scheme check ignores case; the trimmed original string is what gets requested.
        val x = u.lowercase(Locale.getDefault())
        if (x == "null") return false
        return x.startsWith("http://") || x.startsWith("https://")
    }

    private fun roundPx(ctx: Context): Int {
        val density = ctx.resources.displayMetrics.density
        // 16 dp in pixels, never below 12: density 2.0 gives 32, while density 0.5 gives 8, which
        // is raised to 12.
        return (16f * density).toInt().coerceAtLeast(12)
    }

    // OPÇÕES RÁPIDAS: RGB_565 + crop + cantos (mais leve)
    private fun requestOpts(ctx: Context): RequestOptions {
        // RGB_565 uses two bytes per pixel instead of four. Glide's own disk cache is off because
        // this object keeps its own files, while Glide's memory cache stays on.
        return RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .transform(CenterCrop(), RoundedCorners(roundPx(ctx)))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(false)
            .dontAnimate()
    }

    /**
     * SAVE (não bloqueia + evita baixar repetido e regravar repetido)
     */
    fun saveToCache(ctx: Context, url: String, key: String) {
        val u = url.trim()
        if (!isValidUrl(u)) return

        val saveKey = "SAVE:$key"
        // A second call for the same key while one is queued or running returns at once.
        if (inflight.putIfAbsent(saveKey, true) != null) return

        io.execute {
            try {
                val dest = cacheFile(ctx, key)
                // Checked again on the worker thread because another path may have written the
                // file since the task was queued.
                if (dest.exists() && dest.length() > MIN_OK_BYTES) return@execute

                val req = Request.Builder().url(u).get().build()
                val res = http.newCall(req).execute()
                val input = res.body?.bytes() ?: return@execute
                if (input.isEmpty()) return@execute

                // A body that is not a decodable image yields null and stops here without writing.
                val bmp = BitmapFactory.decodeByteArray(input, 0, input.size) ?: return@execute
                // Writing to a sibling .tmp file keeps readers from seeing a half-written .webp
                // under the final name.
                val tmp = File(dest.absolutePath + ".tmp")
                try {
                    FileOutputStream(tmp).use { out ->
                        bmp.compress(Bitmap.CompressFormat.WEBP, COMPRESS_QUALITY, out)
                        out.flush()
                    }
                    if (tmp.exists() && tmp.length() > MIN_TMP_BYTES) {
                        // The old file is deleted first so renameTo does not have to replace an
                        // existing target.
                        try { if (dest.exists()) dest.delete() } catch (_: Exception) {}
                        tmp.renameTo(dest)
                    } else {
                        tmp.delete()
                    }
                } catch (_: Exception) {
                    try { tmp.delete() } catch (_: Exception) {}
                }
            } catch (_: Exception) {
                // ignora
            } finally {
                // Runs on every exit path, including the early returns, so the key is always
                // released.
                inflight.remove(saveKey)
            }
        }
    }

    fun load(ctx: Context, img: ImageView, url: String?, key: String) {
        val u = (url ?: "").trim()
        if (!isValidUrl(u)) {
            PremiumCardLoaderHelper.fail(img)
            return
        }

        // The loader is shown here and then hidden or marked failed by each branch below.
        PremiumCardLoaderHelper.show(img)

        val file = cacheFile(ctx, key)
        val opts = requestOpts(ctx)

        // A file at or below MIN_OK_BYTES sends the call down the uncached path, which rewrites
        // it.
        val hasCache = try { file.exists() && file.length() > MIN_OK_BYTES } catch (_: Exception) { false }

        if (hasCache) {
            // carrega na hora
            try {
                Glide.with(ctx)
                    .load(file)
                    .apply(opts)
                    .listener(
                        RemoteImageFailureGuard.drawableListener(
                            url = file.absolutePath,
                            onFailure = { PremiumCardLoaderHelper.fail(img) },
                            onSuccess = { PremiumCardLoaderHelper.hide(img) }
                        )
                    )
                    .into(img)
            } catch (_: Exception) {
                PremiumCardLoaderHelper.fail(img)
            }

            // chama saveToCache em background (sem travar)
            val refreshKey = "REFRESH:$key"
            // Queues saveToCache behind its own REFRESH guard; saveToCache skips the download
            // while the file stays above MIN_OK_BYTES.
            if (inflight.putIfAbsent(refreshKey, true) == null) {
                io.execute {
                    try {
                        saveToCache(ctx, u, key)
                    } catch (_: Exception) {}
                    inflight.remove(refreshKey)
                }
            }
            return
        }

        // sem cache: primeiro renderiza o url (não trava)
        val loadKey = "LOAD:$key"
        // Only one caller per key takes the path that writes to disk; the others just render the
        // URL.
        if (inflight.putIfAbsent(loadKey, true) != null) {
            // se já está carregando em outro lugar, só exibe direto
            try {
                Glide.with(ctx)
                    .load(u)
                    .apply(opts)
                    .listener(
                        RemoteImageFailureGuard.drawableListener(
                            url = u,
                            onFailure = { PremiumCardLoaderHelper.fail(img) },
                            onSuccess = { PremiumCardLoaderHelper.hide(img) }
                        )
                    )
                    .into(img)
            } catch (_: Exception) {
                PremiumCardLoaderHelper.fail(img)
            }
            return
        }

        // asBitmap with a custom target exposes the decoded bitmap after crop and rounded corners,
        // so the stored file holds the transformed image.
        try {
            Glide.with(ctx)
                .asBitmap()
                .load(u)
                .apply(opts)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // mostra na hora
                        try { img.setImageBitmap(resource) } catch (_: Exception) {}
                        PremiumCardLoaderHelper.hide(img)

                        // Compression runs on the pool, and the LOAD key is released only after
                        // the write finishes or fails.
                        io.execute {
                            try {
                                val dest = file
                                val tmp = File(dest.absolutePath + ".tmp")
                                FileOutputStream(tmp).use { out ->
                                    resource.compress(Bitmap.CompressFormat.WEBP, COMPRESS_QUALITY, out)
                                    out.flush()
                                }
                                if (tmp.exists() && tmp.length() > MIN_TMP_BYTES) {
                                    try { if (dest.exists()) dest.delete() } catch (_: Exception) {}
                                    tmp.renameTo(dest)
                                } else {
                                    tmp.delete()
                                }
                            } catch (_: Exception) {
                                // ignora
                            } finally {
                                inflight.remove(loadKey)
                            }
                        }
                    }

                    // Releasing the key here lets a later load try again when the request is
                    // cleared before the write step.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        inflight.remove(loadKey)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        inflight.remove(loadKey)
                        PremiumCardLoaderHelper.fail(img)
                        try { super.onLoadFailed(errorDrawable) } catch (_: Exception) {}
                    }
                })
        } catch (_: Exception) {
            // Building the request threw, so the key is freed before falling back to a plain URL
            // load that writes nothing to disk.
            inflight.remove(loadKey)
            // fallback
            try {
                Glide.with(ctx)
                    .load(u)
                    .apply(opts)
                    .listener(
                        RemoteImageFailureGuard.drawableListener(
                            url = u,
                            onFailure = { PremiumCardLoaderHelper.fail(img) },
                            onSuccess = { PremiumCardLoaderHelper.hide(img) }
                        )
                    )
                    .into(img)
            } catch (_: Exception) {
                PremiumCardLoaderHelper.fail(img)
            }
        }
    }

    fun preload(ctx: Context, url: String?, key: String) {
        val u = (url ?: "").trim()
        if (!isValidUrl(u)) return

        val f = cacheFile(ctx, key)
        try {
            // Nothing to do if a usable file is already present.
            if (f.exists() && f.length() > MIN_OK_BYTES) return
        } catch (_: Exception) {}

        val preKey = "PRELOAD:$key"
        if (inflight.putIfAbsent(preKey, true) != null) return

        io.execute {
            try {
                // saveToCache queues its own task under a separate SAVE guard and returns, so this
                // call does not wait for the download.
                saveToCache(ctx, u, key)
                // aquece memória com o arquivo do cache
                ui.post {
                    // Glide requests start on the main thread; preload fills Glide's memory cache
                    // for the cache file with the same options load uses.
                    try {
                        Glide.with(ctx)
                            .load(f)
                            .apply(requestOpts(ctx))
                            .preload()
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {
            } finally {
                inflight.remove(preKey)
            }
        }
    }

    /**
     * Garante o poster em cache de forma síncrona:
     * - se já tem cache => true
     * - se não tem => baixa e grava (ou espera por outro download em andamento)
     */
    fun preloadBlocking(ctx: Context, url: String?, key: String): Boolean {
        // The HTTP call runs on the calling thread, so this must not be called from the main
        // thread.
        val u = (url ?: "").trim()
        if (!isValidUrl(u)) return false

        val f = cacheFile(ctx, key)
        try {
            if (f.exists() && f.length() > MIN_OK_BYTES) return true
        } catch (_: Exception) {}

        val bKey = "BLOCK:$key"
        // Only another preloadBlocking for the same key triggers the wait; downloads started by
        // saveToCache or load hold different keys.
        if (inflight.putIfAbsent(bKey, true) != null) {
            // já tem alguém baixando, espera um pouco
            val t0 = System.currentTimeMillis()
            // Polls every 70 ms for up to 2200 ms, about 31 checks, and returns true as soon as
            // the file passes MIN_OK_BYTES.
            while (System.currentTimeMillis() - t0 < 2200) {
                try {
                    if (f.exists() && f.length() > MIN_OK_BYTES) return true
                } catch (_: Exception) {}
                // An interrupt ends the wait with false.
                try { Thread.sleep(70) } catch (_: Exception) { return false }
            }
            return try { f.exists() && f.length() > MIN_OK_BYTES } catch (_: Exception) { false }
        }

        return try {
            val req = Request.Builder().url(u).get().build()
            val res = http.newCall(req).execute()
            val input = res.body?.bytes() ?: return false
            if (input.isEmpty()) return false

            val bmp = BitmapFactory.decodeByteArray(input, 0, input.size) ?: return false
            val tmp = File(f.absolutePath + ".tmp")
            return try {
                FileOutputStream(tmp).use { out ->
                    bmp.compress(Bitmap.CompressFormat.WEBP, COMPRESS_QUALITY, out)
                    out.flush()
                }
                if (tmp.exists() && tmp.length() > MIN_TMP_BYTES) {
                    try { if (f.exists()) f.delete() } catch (_: Exception) {}
                    tmp.renameTo(f)
                    true
                } else {
                    tmp.delete()
                    false
                }
            } catch (_: Exception) {
                try { tmp.delete() } catch (_: Exception) {}
                false
            }
        } catch (_: Exception) {
            false
        } finally {
            // Releases the guard on every return, including the early false returns inside the
            // try.
            inflight.remove(bKey)
        }
    }

    fun clear(ctx: Context) {
        try {
            // Clearing the guards lets new requests for any key start even while earlier tasks are
            // still writing, so files may reappear after this call.
            inflight.clear()
            // Deletes finished files and leftover .tmp files alike; the directory itself stays.
            cacheDir(ctx).listFiles()?.forEach { f ->
                try { f.delete() } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }
}
