/*
 * Loads the logo, background and support QR code into ImageViews through Glide, and warms Glide's
 * cache for the logo and QR URLs at most once per 90-second window. The logo and QR asset URLs are
 * built from SharedPreferences under panel_branding, with the positive revendedor_id appended as
 * an owner query parameter. loadQr first acts on a cached enabled flag, then a daemon thread
 * fetches a JSON config from a qrcode.php endpoint, saves the flag and payload in panel_qrcode,
 * and posts the final image back to the view. A per-view generation counter makes late Glide
 * callbacks from superseded QR loads drop their result, and URLs flagged by
 * RemoteImageFailureGuard give way to bundled drawables.
 */
package com.pribenia.flix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

object StartupImageCache {
    @Volatile private var lastPreloadAt: Long = 0L
    /**
     * preload returns early unless more than this many milliseconds have passed since
     * lastPreloadAt; a call exactly 90,000 ms later is still skipped, one at 90,001 ms runs.
     */
    private const val PRELOAD_INTERVAL_MS = 90_000L

    private const val FAILURE_BACKOFF_MS = 120_000L
    private val failureMap = ConcurrentHashMap<String, Long>()

    // Latest QR request per view; results from older requests are ignored. Touched on the main thread only.
    private val qrLoadGeneration = WeakHashMap<ImageView, Int>()

    /**
     * Bumps and returns the view's counter, so the first call on a fresh view yields 1. Callbacks
     * holding an older number compare unequal and discard their result. Must run on the main
     * thread, as a WeakHashMap is not synchronized.
     */
    private fun nextQrGeneration(imageView: ImageView): Int {
        val next = (qrLoadGeneration[imageView] ?: 0) + 1
        qrLoadGeneration[imageView] = next
        return next
    }

    /**
     * Resetting to 0 lets the next preload pass the interval check, since now minus 0 far exceeds
     * 90 s.
     */
    fun invalidatePreload() { lastPreloadAt = 0L }

    /**
     * Fire-and-forget warming via downloadOnly().preload() on the application context, so the
     * requests are not tied to an Activity. The QR image is warmed only when includeQr is true,
     * each URL the guard flags is skipped, and exceptions raised while building a request are
     * swallowed.
     */
    fun preload(context: Context, includeQr: Boolean = false) {
        val now = System.currentTimeMillis()
        if (now - lastPreloadAt <= PRELOAD_INTERVAL_MS) return
        // The timestamp is set before any request starts, so a run whose requests fail still
        // blocks the next 90 s.
        lastPreloadAt = now

        val logoUrl = resolveLogoUrl(context)
        val qrUrl = resolveQrUrl(context)

        if (!shouldSkipRemote(logoUrl)) {
            try {
                Glide.with(context.applicationContext)
                    .downloadOnly()
                    .load(logoUrl)
                    .preload()
            } catch (_: Exception) { /* não propaga */ }
        }
        try {
            if (includeQr && !shouldSkipRemote(qrUrl)) {
                Glide.with(context.applicationContext)
                    .downloadOnly()
                    .load(qrUrl)
                    .preload()
            }
        } catch (_: Exception) { /* não propaga */ }
    }

    fun loadLogo(imageView: ImageView, fallbackRes: Int) {
        val logoUrl = resolveLogoUrl(imageView.context)
        // Decoded at most 420x180 with fitCenter so the whole logo stays visible; fallbackRes
        // covers blank, guarded or failed URLs.
        loadIntoView(imageView, logoUrl, fallbackRes, 420, 180, centerCrop = false)
    }

    /**
     * Two phases: the view is shown or hidden synchronously from the cached enabled flag, then
     * refreshed from the panel config on a background thread. Call it on the main thread, since it
     * touches the view and the generation map.
     */
    fun loadQr(imageView: ImageView, overrideUrl: String? = null) {
        // Clearing background and padding lets the white-on-transparent code sit directly on
        // whatever is behind the view.
        try { imageView.setBackgroundColor(Color.TRANSPARENT) } catch (_: Exception) {}
        try { imageView.setPadding(0, 0, 0, 0) } catch (_: Exception) {}

        val context = imageView.context
        val cachedEnabled = readCachedQrEnabled(context)
        // The last known flag from panel_qrcode, defaulting to true, keeps a disabled QR hidden
        // without waiting for the network.
        if (!cachedEnabled) {
            try { imageView.setImageDrawable(null) } catch (_: Exception) {}
            try { imageView.visibility = View.GONE } catch (_: Exception) {}
        } else {
            // The bundled drawable appears at once; loadQrImageFallback may replace it when the
            // remote image arrives.
            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            // A blank override counts as absent.
            val fallbackUrl = overrideUrl?.takeIf { it.isNotBlank() } ?: resolveQrUrl(context)
            loadQrImageFallback(imageView, fallbackUrl)
        }

        // Se vier link de imagem do painel, tratamos como fallback e leremos o payload do qrcode.php oficial.
        val configUrl = resolveQrConfigUrl(context, overrideUrl)
        // Blank when neither the override nor the QR asset URL names qrcode.php and no panel base
        // is set; the view then keeps what the first phase showed.
        if (configUrl.isBlank()) return

        // Network I/O stays off the main thread, and the daemon flag keeps this thread from
        // holding the process open. Every view change goes back through post.
        thread(start = true, isDaemon = true, name = "qr-config-loader") {
            // A null config (HTTP error, bad JSON, timeout) leaves the first-phase image and the
            // cached state untouched.
            val cfg = fetchQrConfig(configUrl) ?: return@thread
            saveCachedQrEnabled(context, cfg.enabled)
            if (!cfg.enabled) {
                // Only the per-owner payload key is removed.
                clearCachedQrPayload(context)
                imageView.post {
                    try { imageView.setImageDrawable(null) } catch (_: Exception) {}
                    try { imageView.visibility = View.GONE } catch (_: Exception) {}
                }
                return@thread
            }

            // An empty payload with a non-empty url uses the url as the payload.
            val effectivePayload = cfg.payload.ifBlank { cfg.url }
            if (effectivePayload.isNotBlank()) {
                saveCachedQrPayload(context, effectivePayload)
            }
            // A blank image URL falls back to the owner-tagged QR asset URL.
            val effectiveImageUrl = cfg.imageUrl.ifBlank { resolveQrUrl(context) }

            imageView.post {
                imageView.visibility = View.VISIBLE
                // A payload that is itself an image link (qrcode.php, .png...) is shown as an image.
                val qrPayload = qrPayloadFromValue(effectivePayload)
                // A usable payload is drawn locally. Bumping the generation first makes any Glide
                // load still running from the first phase ignore its result, so it cannot
                // overwrite the generated code.
                if (qrPayload.isNotBlank()) {
                    nextQrGeneration(imageView)
                    setGeneratedQr(imageView, qrPayload)
                } else {
                    loadQrImageFallback(imageView, effectiveImageUrl)
                }
            }
        }
    }

    /**
     * Parsed panel reply. The strings are never null but may be blank, and imageUrl is already
     * resolved against the config URL.
     */
    private data class QrPanelConfig(
        val enabled: Boolean,
        val payload: String,
        val url: String,
        val imageUrl: String
    )

    /**
     * Renders the normalized payload through QrCodeHelper at size 512. A blank payload, or an
     * exception while rendering, leaves the bundled drawable instead.
     */
    private fun setGeneratedQr(imageView: ImageView, rawPayload: String) {
        val payload = normalizeQrPayload(rawPayload)
        if (payload.isBlank()) {
            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            return
        }
        try {
            imageView.setImageBitmap(
                QrCodeHelper.createWhiteTransparentQr(payload, 512)
            )
            imageView.setBackgroundColor(Color.TRANSPARENT)
            imageView.visibility = View.VISIBLE
        } catch (_: Exception) {
            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
        }
    }

    /**
     * Returns empty for values that look like image links, so the caller loads them as images; the
     * test is case-insensitive, but the original text is returned. Other http(s) values pass
     * through. Text with at least 10 digits becomes a wa.me link of only those digits, e.g. "ab
     * 12-345-678-90" has 11 digits and gives wa.me/12345678890. Fewer digits return the trimmed
     * text.
     */
    private fun qrPayloadFromValue(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""
        val lower = raw.lowercase(Locale.ROOT)
        if (lower.contains("qrcode.php") || lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp")) return ""
        return if (lower.startsWith("http://") || lower.startsWith("https://")) raw else raw.filter { it.isDigit() }.takeIf { it.length >= 10 }?.let { "https://wa.me/$it" } ?: raw
    }

    /**
     * Uses the same digit rule without the image-link filter. It runs again in setGeneratedQr and
     * before caching, and a value that is already normalized passes through unchanged.
     */
    private fun normalizeQrPayload(rawPayload: String): String {
        val raw = rawPayload.trim()
        if (raw.isBlank()) return ""
        return if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) {
            raw
        } else {
            val digits = raw.filter { it.isDigit() }
            if (digits.length >= 10) "https://wa.me/$digits" else raw
        }
    }

    /**
     * Reuses an override or asset URL that already names qrcode.php. Otherwise it uses PANEL_BASE
     * without trailing slashes plus /qrcode.php, or returns blank.
     */
    private fun resolveQrConfigUrl(context: Context, overrideUrl: String?): String {
        // Initialization is attempted before PANEL_BASE is read, and a failure there is ignored.
        try { VxEndpointRuntime.init(context.applicationContext) } catch (_: Exception) {}
        val rawCandidate = overrideUrl?.trim().orEmpty().ifBlank { resolveQrUrl(context) }
        val candidate = when {
            rawCandidate.contains("qrcode.php", true) -> rawCandidate
            VxEndpointRuntime.PANEL_BASE.isNotBlank() -> VxEndpointRuntime.PANEL_BASE.trimEnd('/') + "/qrcode.php"
            else -> ""
        }.takeIf { it.isNotBlank() } ?: return ""

        val separator = if (candidate.contains("?")) "&" else "?"
        // app_image=1 is rewritten to app_config=1, and app_config=1 is appended if no app_config=
        // remains. For example, qrcode.php?app_image=1 becomes qrcode.php?app_config=1, and a bare
        // qrcode.php gains ?app_config=1.
        val config = candidate.replace("app_image=1", "app_config=1").let {
            if (it.contains("app_config=", true)) it else "$it${separator}app_config=1"
        }
        return withOwnerParam(context, config)
    }

    /**
     * A synchronous GET with a 6 s connect and 9 s read timeout, so it must stay off the main
     * thread. A non-2xx status, unparsable JSON or any exception yields null, and the connection
     * is disconnected in finally.
     */
    private fun fetchQrConfig(configUrl: String): QrPanelConfig? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(configUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 9000
                useCaches = false
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // A present enabled key wins. Otherwise qrcode_app_enabled must equal 1, and a missing
            // key counts as enabled; {"qrcode_app_enabled":0} gives false.
            val enabled = if (json.has("enabled")) {
                json.optBoolean("enabled", true)
            } else {
                json.optInt("qrcode_app_enabled", 1) == 1
            }
            val whatsapp = json.optString("whatsapp").ifBlank { json.optString("qrcode_whatsapp") }
            // Lookup order is qrcode_payload, then payload, then a wa.me link built from the
            // digits of whatsapp or qrcode_whatsapp.
            val payload = json.optString("qrcode_payload").ifBlank { json.optString("payload") }
                .ifBlank { if (whatsapp.isNotBlank()) "https://wa.me/${whatsapp.filter { it.isDigit() }}" else "" }
            val url = json.optString("qrcode_url").ifBlank { json.optString("url") }
            val image = json.optString("qrcode_image_url").ifBlank { json.optString("image_url") }
            QrPanelConfig(enabled, payload, url, resolveRelativeUrl(configUrl, image))
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Absolute http(s) values are kept; others resolve against the config URL, so img/qr.png
     * against a .../panel/qrcode.php URL gives .../panel/img/qr.png. A combination that cannot be
     * parsed returns the raw value.
     */
    private fun resolveRelativeUrl(baseUrl: String, value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) return ""
        return try {
            if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw
            else URL(URL(baseUrl), raw).toString()
        } catch (_: Exception) { raw }
    }

    /**
     * Gives a per-owner key, e.g. owner 7 gives payload_7; an unreadable id gives payload_0.
     */
    private fun qrOwnerKey(context: Context): String = "payload_" + try {
        context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).getInt("revendedor_id", 0)
    } catch (_: Exception) { 0 }

    /**
     * Gives a per-owner key like enabled_7, with enabled_0 when the id can't be read.
     */
    private fun qrEnabledKey(context: Context): String = "enabled_" + try {
        context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).getInt("revendedor_id", 0)
    } catch (_: Exception) { 0 }

    /**
     * The per-owner flag wins. Without one it falls back to the global enabled key, then to true.
     */
    private fun readCachedQrEnabled(context: Context): Boolean = try {
        val sp = context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE)
        sp.getBoolean(qrEnabledKey(context), sp.getBoolean("enabled", true))
    } catch (_: Exception) { true }

    /**
     * Writes both the global and per-owner flags. apply() persists asynchronously, but later reads
     * in the same process already see the new value.
     */
    private fun saveCachedQrEnabled(context: Context, enabled: Boolean) {
        try {
            context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", enabled)
                .putBoolean(qrEnabledKey(context), enabled)
                .apply()
        } catch (_: Exception) {}
    }

    private fun clearCachedQrPayload(context: Context) {
        try {
            context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE)
                .edit()
                .remove(qrOwnerKey(context))
                .apply()
        } catch (_: Exception) {}
    }

    private fun readCachedQrPayload(context: Context): String = try {
        val sp = context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE)
        (sp.getString(qrOwnerKey(context), "") ?: "").ifBlank { sp.getString("payload_0", "") ?: "" }
    } catch (_: Exception) {
        ""
    }

    /**
     * Only normalized, non-blank payloads are stored, under the owner key.
     */
    private fun saveCachedQrPayload(context: Context, payload: String) {
        val normalized = normalizeQrPayload(payload)
        if (normalized.isBlank()) return
        try {
            context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE)
                .edit()
                .putString(qrOwnerKey(context), normalized)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Each call takes a new generation before loading, so it supersedes earlier QR loads for the
     * same view. The image is decoded at 240x240 into a CustomTarget rather than the view, so it
     * can be recoloured before display.
     */
    private fun loadQrImageFallback(imageView: ImageView, urlValue: String?) {
        val generation = nextQrGeneration(imageView)
        // A null or blank URL falls back to the owner-tagged QR asset.
        val url = urlValue?.takeIf { it.isNotBlank() } ?: resolveQrUrl(imageView.context)
        if (shouldSkipRemote(url)) {
            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            return
        }
        try {
            Glide.with(imageView)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .override(240, 240)
                .into(object : CustomTarget<Bitmap>(240, 240) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // A stale result: a newer load or a generated code already owns the view.
                        if (qrLoadGeneration[imageView] != generation) return
                        try {
                            failureMap.remove(url)
                            imageView.setImageBitmap(toWhiteTransparentQr(resource))
                            imageView.setBackgroundColor(Color.TRANSPARENT)
                        } catch (_: Exception) {
                            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // The failure is recorded before the staleness check, so the guard learns
                        // about the URL whichever request is current.
                        recordFailure(url)
                        if (qrLoadGeneration[imageView] != generation) return
                        try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                    }

                    // Nothing to release here, because the view holds the recoloured copy, not
                    // Glide's bitmap.
                    override fun onLoadCleared(placeholder: Drawable?) = Unit
                })
        } catch (_: Exception) {
            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
        }
    }

    /**
     * Picks a stored logo URL that fits the current owner, or else the asset logo URL with the
     * owner parameter, then stamps a v= version. A failed preference read falls back to a default.
     */
    fun resolveLogoUrl(context: Context): String {
        val sp = try {
            context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
        } catch (_: Exception) {
            null
        }

        val ownerId = try {
            // Negative ids are clamped to 0, which withOwnerParam treats as no owner.
            sp?.getInt("revendedor_id", 0)?.coerceAtLeast(0) ?: 0
        } catch (_: Exception) {
            0
        }

        val globalLogoUrl = try {
            sp?.getString("logo_url", "")?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }

        val ownerLogoUrl = try {
            sp?.getString("logo_url_owner_$ownerId", "")?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }

        // The global logo_url is preferred if it fits the owner, then logo_url_owner_<id>; a URL
        // tagged for another owner is rejected.
        val validatedLogoUrl = when {
            logoUrlMatchesOwner(globalLogoUrl, ownerId) -> globalLogoUrl
            logoUrlMatchesOwner(ownerLogoUrl, ownerId) -> ownerLogoUrl
            else -> ""
        }

        val logoVersion = try {
            val global = sp?.getLong("logo_version", 0L)?.coerceAtLeast(0L) ?: 0L
            // A positive global logo_version wins; otherwise the owner-specific one is used.
            if (global > 0L) global else sp?.getLong("logo_version_owner_$ownerId", 0L)?.coerceAtLeast(0L) ?: 0L
        } catch (_: Exception) {
            0L
        }

        var logoUrl = validatedLogoUrl.ifBlank { withOwnerParam(context, VxEndpointRuntime.Assets.LOGO) }

        if (logoVersion > 0) {
            // Replaces an existing v= value or appends one. With version 5, logo.png?v=2 becomes
            // logo.png?v=5, logo.png becomes logo.png?v=5, and logo.png?a=1 becomes
            // logo.png?a=1&v=5.
            logoUrl = logoUrl.replace(Regex("([?&])v=[^&]*"), "$1v=$logoVersion")
            if (!Regex("([?&])v=[^&]*").containsMatchIn(logoUrl)) {
                logoUrl += if (logoUrl.contains("?")) "&v=$logoVersion" else "?v=$logoVersion"
            }
        }
        return logoUrl
    }

    // Aceita a URL se não indicar dono, ou se o primeiro dono não negativo indicado for o atual.
    private fun logoUrlMatchesOwner(url: String, ownerId: Int): Boolean {
        if (url.isBlank()) return false
        return try {
            val uri = Uri.parse(url)
            // owner_id is checked before revendedor_id, and non-numeric or negative values are
            // skipped. So with ?owner_id=-1&revendedor_id=3, current owner 3 matches.
            val embeddedOwner = listOf("owner_id", "revendedor_id")
                .mapNotNull { key -> uri.getQueryParameter(key)?.trim()?.toIntOrNull() }
                .firstOrNull { it >= 0 }
            embeddedOwner == null || embeddedOwner == ownerId
        } catch (_: Exception) {
            false
        }
    }
    /**
     * The QR asset URL, tagged with the current owner.
     */
    fun resolveQrUrl(context: Context): String = withOwnerParam(context, VxEndpointRuntime.Assets.QR_CODE)

    /**
     * Appends revendedor_id only for a positive id and a non-blank URL that names no owner yet.
     * With id 4, asset.png becomes asset.png?revendedor_id=4, and asset.png?x=1 becomes
     * asset.png?x=1&revendedor_id=4.
     */
    private fun withOwnerParam(context: Context, baseUrl: String): String {
        val ownerId = try {
            context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                .getInt("revendedor_id", 0)
        } catch (_: Exception) { 0 }
        val raw = baseUrl.trim()
        if (ownerId <= 0 || raw.isBlank() || raw.contains("revendedor_id=") || raw.contains("owner_id=")) return raw
        val separator = if (raw.contains("?")) "&" else "?"
        return "$raw${separator}revendedor_id=$ownerId"
    }
    private fun shouldSkipRemote(url: String): Boolean = RemoteImageFailureGuard.shouldSkip(url)

    private fun recordFailure(url: String) {
        RemoteImageFailureGuard.recordFailure(url)
    }

    /**
     * The URL passes through RemoteImageFailureGuard.sanitize first, and a blank result shows
     * fallbackRes without a request. fallbackRes serves as both placeholder and error image.
     */
    private fun loadIntoView(
        imageView: ImageView,
        url: String,
        fallbackRes: Int,
        width: Int,
        height: Int,
        centerCrop: Boolean
    ) {
        val safeUrl = RemoteImageFailureGuard.sanitize(url)
        if (safeUrl.isBlank()) {
            try { imageView.setImageResource(fallbackRes) } catch (_: Exception) {}
            return
        }

        try {
            Glide.with(imageView)
                .load(safeUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .listener(failureListener(safeUrl))
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .override(width, height)
                .let { if (centerCrop) it.centerCrop() else it.fitCenter() }
                .into(imageView)
        } catch (_: Exception) {
            // A throw while building the request is recorded as a load failure.
            recordFailure(safeUrl)
            try { imageView.setImageResource(fallbackRes) } catch (_: Exception) {}
        }
    }

    // Pixels opacos e escuros viram branco; o resto fica transparente.
    private fun toWhiteTransparentQr(source: Bitmap): Bitmap {
        // An ARGB_8888 copy gives getPixels a known format; if copying throws, the source is read
        // as it is.
        val src = try { source.copy(Bitmap.Config.ARGB_8888, false) } catch (_: Exception) { source }
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(src.width * src.height)
        src.getPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
        for (i in pixels.indices) {
            val c = pixels[i]
            val a = Color.alpha(c)
            // Integer luma with weights 299/587/114. Pure opaque red gives 76, below 210, so it
            // turns white. Opaque grey 220 stays transparent, as does any pixel with alpha 12 or
            // less.
            val lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
            pixels[i] = if (a > 12 && lum < 210) Color.argb(255, 255, 255, 255) else Color.TRANSPARENT
        }
        out.setPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
        return out
    }

    
    /**
     * Any remote source is ignored: the bundled fundo drawable is set with CENTER_CROP, and
     * fallbackRes is used only if that throws.
     */
    fun loadBackground(imageView: ImageView, fallbackRes: Int) {
        // O app usa sempre o fundo do drawable.
        try {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.setImageResource(R.drawable.fundo)
        } catch (_: Exception) {
            // fallback final
            try { imageView.setImageResource(fallbackRes) } catch (_: Exception) {}
        }
    }

    /**
     * Both callbacks return false, so Glide keeps its default handling and the view still gets the
     * image or the error drawable.
     */
    private fun failureListener(url: String): RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                // Reports the URL to RemoteImageFailureGuard, which preload and
                // loadQrImageFallback consult before requesting.
                recordFailure(url)
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                failureMap.remove(url)
                return false
            }
        }
    }
}
