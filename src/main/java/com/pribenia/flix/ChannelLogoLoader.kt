/*
 * Loads a channel logo into an ImageView from whatever string ChannelLogoResolver returns, using
 * Glide, a local decode of a data URI, or a manual OkHttp fetch that can rasterize SVG. load
 * resolves the value, stamps the view with a request-key tag and dispatches. Blank values get the
 * placeholder, data URIs are decoded in place, local URIs and plain URLs go to Glide, and
 * SVG-looking URLs go straight to fetchAndDecode. A failed Glide load of a plain URL falls back to
 * fetchAndDecode, which tries network candidates on the io pool. Results from the manual path are
 * posted to the main thread and dropped unless the view's tag still equals the key.
 */
package com.pribenia.flix

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.caverock.androidsvg.SVG
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Carregador único de logos de canal.
 *
 *
 * - Cache: Glide (memória + disco) e cache HTTP próprio
 * - SVG: rasterização interna via AndroidSVG
 * - Falha: placeholder local na view, se ela ainda pertence à mesma requisição
 */
object ChannelLogoLoader {

    /**
     * Cap on a fetched logo body: 12 * 1024 * 1024 = 12,582,912 bytes, enforced by fetchBytes both
     * on the declared length and after reading.
     */
    private const val MAX_LOGO_BYTES = 12L * 1024L * 1024L

    /**
     * View updates from fetchAndDecode and decodeFetchedBytes go through this handler, because
     * those methods may run on io threads.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Four daemon worker threads for network fetches, so they don't keep the process alive; any
     * further pending fetches queue.
     */
    private val io =
        Executors.newFixedThreadPool(4) { runnable ->
            Thread(runnable, "channel-logo-loader").apply { isDaemon = true }
        }

    /**
     * Holds the lazily built shared OkHttpClient so the HTTP cache directory is opened by one
     * client.
     */
    private val clientRef = AtomicReference<OkHttpClient?>()

    /**
     * Returns the shared client, building it on first use from the application context so no
     * Activity is retained.
     */
    private fun client(context: Context): OkHttpClient {
        clientRef.get()?.let { return it }
        val app = context.applicationContext
        // Extends the builder from AppHttpClientFactory with a 48 MiB (50,331,648-byte) response
        // cache under cacheDir/channel_logo_http, a 38-second overall call limit, and redirect
        // following across http and https.
        val next =
            AppHttpClientFactory.newXtreamBuilder(app)
                .cache(Cache(File(app.cacheDir, "channel_logo_http"), 48L * 1024L * 1024L))
                .connectTimeout(18, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(18, TimeUnit.SECONDS)
                .callTimeout(38, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        // If two threads build at once, compareAndSet stores only the first client; the other
        // caller returns the stored one and its own build is discarded.
        return if (clientRef.compareAndSet(null, next)) next else clientRef.get() ?: next
    }

    /**
     * Starts a logo load, and a null view is ignored. A widthPx or heightPx of zero or less means
     * no size override, so Glide sizes from the view and SVGs render at their own size.
     */
    fun load(
        context: Context,
        targetView: ImageView?,
        rawValue: String?,
        widthPx: Int,
        heightPx: Int,
        @DrawableRes placeholderRes: Int = R.drawable.ic_channel_default
    ) {
        val view = targetView ?: return
        val resolved = ChannelLogoResolver.resolve(context.applicationContext, rawValue)
        // Blank values still get a non-blank key, so the tag is set and isCurrent can match it.
        // Because the key is the resolved string, two loads of the same value into one view share
        // a key.
        val key = resolved.ifBlank { "__empty__" }
        view.setTag(R.id.channel_logo_request_key, key)
        // Cancels any earlier Glide request on this view; the tag set just above already makes
        // older manual-path callbacks stale.
        runCatching { Glide.with(view).clear(view) }
        // Undoes the software layer that the SVG branch of decodeFetchedBytes sets.
        runCatching { view.setLayerType(View.LAYER_TYPE_NONE, null) }

        if (resolved.isBlank()) {
            setFallbackIfCurrent(view, key, placeholderRes)
            return
        }

        // Data URI base64/svg — decodificado localmente, sem passar pelo Uri.parse.
        val embedded = decodeDataUri(resolved)
        // Data URIs are decoded on the calling thread, and an SVG one is rasterized there too
        // before the result is posted.
        if (embedded != null) {
            decodeFetchedBytes(view, key, embedded, widthPx, heightPx, placeholderRes)
            return
        }

        val lower = resolved.lowercase()
        // Local URIs get no network fallback, so a failure ends at Glide's error placeholder.
        if (lower.startsWith("content:") ||
            lower.startsWith("file:") ||
            lower.startsWith("android.resource:")
        ) {
            loadDirect(view, key, Uri.parse(resolved), widthPx, heightPx, placeholderRes, allowNetworkFallback = false)
            return
        }

        // SVG URLs skip Glide, since SVG is rasterized here by AndroidSVG in decodeFetchedBytes. A
        // data:image/svg value reaches this check only when decodeDataUri returned null, for
        // example when there is no comma.
        if (looksLikeSvgUrl(resolved)) {
            fetchAndDecode(context.applicationContext, view, key, resolved, widthPx, heightPx, placeholderRes)
            return
        }

        // Other values, normally http(s) URLs, try Glide first. On failure the same value is
        // retried through fetchAndDecode with custom headers and candidate URLs.
        loadDirect(
            view = view,
            key = key,
            model = resolved,
            widthPx = widthPx,
            heightPx = heightPx,
            placeholderRes = placeholderRes,
            allowNetworkFallback = true,
            onFailure = {
                fetchAndDecode(
                    context.applicationContext,
                    view,
                    key,
                    resolved,
                    widthPx,
                    heightPx,
                    placeholderRes
                )
            }
        )
    }

    /** Cancela carga pendente e limpa a imagem da view (antes de trocar de fonte/canal). */
    fun clear(targetView: ImageView?) {
        val view = targetView ?: return
        // A null tag makes isCurrent false for every pending callback of this view, so no late
        // result lands after clear.
        view.setTag(R.id.channel_logo_request_key, null)
        runCatching { Glide.with(view).clear(view) }
        runCatching { view.setLayerType(View.LAYER_TYPE_NONE, null) }
        runCatching { view.setImageDrawable(null) }
    }

    /**
     * onFailure runs only when allowNetworkFallback is true, both from the listener and when
     * building the request throws. Otherwise a throw shows the placeholder directly.
     */
    private fun loadDirect(
        view: ImageView,
        key: String,
        model: Any?,
        widthPx: Int,
        heightPx: Int,
        placeholderRes: Int,
        allowNetworkFallback: Boolean,
        onFailure: (() -> Unit)? = null
    ) {
        val options =
            RequestOptions()
                .dontAnimate()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .disallowHardwareConfig()
                .fitCenter()
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .timeout(20_000)
        // If either side is zero or less, Glide is left to size the image from the view.
        if (widthPx > 0 && heightPx > 0) {
            options.override(widthPx, heightPx)
        }

        runCatching {
            Glide.with(view)
                .load(model)
                .apply(options)
                .listener(
                    object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            error: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A failure for a request the view no longer belongs to must not start
                            // a network fetch.
                            if (!isCurrent(view, key)) return false
                            if (allowNetworkFallback) {
                                runCatching { onFailure?.invoke() }
                            }
                            // Returning false lets Glide still show the error placeholder, which
                            // the fallback fetch may later replace.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any?,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (isCurrent(view, key)) {
                                RemoteImageFailureGuard.recordSuccess(key)
                            }
                            return false
                        }
                    }
                )
                .into(view)
        }.onFailure {
            if (allowNetworkFallback) {
                runCatching { onFailure?.invoke() }
            } else {
                setFallbackIfCurrent(view, key, placeholderRes)
            }
        }
    }

    /**
     * On the io pool, tries each URL from ChannelLogoResolver.networkCandidates in order and
     * decodes the first one that yields bytes.
     */
    private fun fetchAndDecode(
        context: Context,
        view: ImageView,
        key: String,
        url: String,
        widthPx: Int,
        heightPx: Int,
        placeholderRes: Int
    ) {
        io.execute {
            for (imageUrl in ChannelLogoResolver.networkCandidates(context, url)) {
                // Stops between candidates once the view has moved on, avoiding further downloads.
                if (!isCurrent(view, key)) return@execute
                val bytes = fetchBytes(context, imageUrl)
                if (bytes != null) {
                    // decodeFetchedBytes posts its own view updates, so it can be called from this
                    // worker thread.
                    decodeFetchedBytes(view, key, bytes, widthPx, heightPx, placeholderRes)
                    return@execute
                }
            }
            // Reached when every candidate returned null or there were none. The failure is
            // recorded even if the view has moved on, but the placeholder is applied only if it
            // has not.
            RemoteImageFailureGuard.recordFailure(key)
            main.post { setFallbackIfCurrent(view, key, placeholderRes) }
        }
    }

    /**
     * Downloads one URL synchronously and returns null on any exception, non-2xx status, missing
     * or empty body, or a body over MAX_LOGO_BYTES.
     */
    private fun fetchBytes(context: Context, url: String): ByteArray? {
        // Referer is the URL's origin with a trailing slash, built from the scheme and the encoded
        // authority. If either is missing or parsing throws, it is empty and no Referer header is
        // sent.
        val referer =
            runCatching {
                val uri = Uri.parse(url)
                val scheme = uri.scheme.orEmpty()
                val authority = uri.encodedAuthority.orEmpty()
                if (scheme.isBlank() || authority.isBlank()) "" else "$scheme://$authority/"
            }.getOrDefault("")

        // Browser-like headers; max-age=86400 (one day) lets the client's HTTP cache answer with
        // responses up to a day old.
        val request =
            Request.Builder()
                .url(url)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 10; Android TV) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
                )
                .header("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
                .header("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.7")
                .header("Cache-Control", "max-age=86400")
        if (!referer.isNullOrBlank()) {
            request.header("Referer", referer)
        }

        return runCatching {
            client(context).newCall(request.build()).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                val body = response.body ?: return@runCatching null
                // contentLength is -1 when unknown, which passes here and is covered by the check
                // after reading. A declared 13 MiB body is rejected without being read.
                if (body.contentLength() > MAX_LOGO_BYTES) return@runCatching null
                val bytes = body.bytes()
                if (bytes.isEmpty() || bytes.size > MAX_LOGO_BYTES) null else bytes
            }
        }.getOrNull()
    }

    private fun decodeFetchedBytes(
        view: ImageView,
        key: String,
        bytes: ByteArray,
        widthPx: Int,
        heightPx: Int,
        placeholderRes: Int
    ) {
        // SVG bytes are rasterized to a Picture on the current thread and shown as a
        // PictureDrawable. Other bytes go to Glide on the main thread.
        if (isSvg(bytes)) {
            val picture =
                runCatching {
                    val svg = SVG.getFromInputStream(ByteArrayInputStream(bytes))
                    if (widthPx > 0 && heightPx > 0) {
                        // renderToPicture() without arguments uses the document's own size.
                        svg.renderToPicture(widthPx, heightPx)
                    } else {
                        svg.renderToPicture()
                    }
                }.getOrNull()

            main.post {
                if (!isCurrent(view, key)) return@post
                if (picture != null) {
                    // Cancels any Glide request so it cannot replace the picture afterwards.
                    runCatching { Glide.with(view).clear(view) }
                    // Switches the view to a software layer for the PictureDrawable; load, clear
                    // and setFallbackIfCurrent reset it to none.
                    runCatching { view.setLayerType(View.LAYER_TYPE_SOFTWARE, null) }
                    view.scaleType = ImageView.ScaleType.FIT_CENTER
                    view.setImageDrawable(PictureDrawable(picture))
                    RemoteImageFailureGuard.recordSuccess(key)
                } else {
                    setFallbackIfCurrent(view, key, placeholderRes)
                }
            }
            return
        }

        main.post {
            if (!isCurrent(view, key)) return@post
            // ObjectKey(key) ties Glide's cache entries for these bytes to the request key. Unlike
            // loadDirect, there is no timeout and no further fallback, so a failure ends at the
            // placeholder.
            val options =
                RequestOptions()
                    .dontAnimate()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(ObjectKey(key))
                    .disallowHardwareConfig()
                    .fitCenter()
                    .placeholder(placeholderRes)
                    .error(placeholderRes)
            if (widthPx > 0 && heightPx > 0) {
                options.override(widthPx, heightPx)
            }
            runCatching {
                Glide.with(view)
                    .load(bytes)
                    .apply(options)
                    .listener(
                        object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                error: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                // No sources remain, so the placeholder is applied directly.
                                setFallbackIfCurrent(view, key, placeholderRes)
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any?,
                                target: Target<Drawable>,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                RemoteImageFailureGuard.recordSuccess(key)
                                return false
                            }
                        }
                    )
                    .into(view)
            }.onFailure {
                setFallbackIfCurrent(view, key, placeholderRes)
            }
        }
    }

    /**
     * Splits at the first comma into the header and the payload. A ;base64 header decodes with
     * Base64.DEFAULT, and otherwise the payload is percent-decoded and taken as UTF-8 bytes.
     * Invalid base64 throws and yields null.
     */
    private fun decodeDataUri(value: String): ByteArray? {
        if (!value.startsWith("data:image/", ignoreCase = true)) return null
        val comma = value.indexOf(',')
        // comma is -1 when absent. Index 0 cannot occur after the prefix check, but it is excluded
        // too.
        if (comma <= 0) return null
        val meta = value.substring(0, comma)
        val payload = value.substring(comma + 1)
        return runCatching {
            if (meta.contains(";base64", ignoreCase = true)) {
                Base64.decode(payload, Base64.DEFAULT)
            } else {
                Uri.decode(payload).toByteArray(Charsets.UTF_8)
            }
        }.getOrNull()
    }

    /**
     * Tests only the URI path, so a query after .svg still matches: a path ending logo.SVG
     * followed by ?v=2 gives true. If parsing throws, the whole string is tested.
     */
    private fun looksLikeSvgUrl(value: String): Boolean {
        val lower =
            runCatching { Uri.parse(value).path.orEmpty() }
                .getOrDefault(value)
                .lowercase(Locale.ROOT)
        if (lower.endsWith(".svg")) return true
        return value.startsWith("data:image/svg", ignoreCase = true)
    }

    /**
     * Sniffs the content instead of trusting headers. It decodes at most the first 2048 bytes as
     * UTF-8, then strips a BOM and leading whitespace and lowercases the text.
     */
    private fun isSvg(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        val head =
            bytes.copyOfRange(0, minOf(bytes.size, 2048))
                .toString(Charsets.UTF_8)
                .trimStart('\uFEFF', ' ', '\t', '\r', '\n')
                .lowercase(Locale.ROOT)
        // && binds tighter than ||, giving three cases: starts with <svg; starts with an XML
        // declaration and contains <svg; or contains "<svg xmlns=" anywhere in the head.
        return head.startsWith("<svg") ||
            head.startsWith("<?xml") && head.contains("<svg") ||
            head.contains("<svg xmlns=")
    }

    /**
     * A null tag after clear, or a key from a newer load, makes this false.
     */
    private fun isCurrent(view: ImageView, key: String): Boolean =
        view.getTag(R.id.channel_logo_request_key) == key

    /**
     * Clears any software layer left by the SVG path before showing the placeholder.
     */
    private fun setFallbackIfCurrent(view: ImageView, key: String, placeholderRes: Int) {
        if (!isCurrent(view, key)) return
        runCatching { view.setLayerType(View.LAYER_TYPE_NONE, null) }
        runCatching { view.setImageResource(placeholderRes) }
    }
}
