/*
 * Builds the URLs the app uses to reach its panel API, Xtream hosts and panel images, and signs
 * panel requests. init resolves the panel base once from a seed (AppConfig first, then the native
 * library, then a built-in table) and restores a saved server-clock offset. endpoint and appRoute
 * then join PANEL_BASE with the API segment, add a route query parameter and, for signed routes,
 * append the token, protocol, timestamp, nonce and HMAC from requestSignature. NativeConfig
 * supplies strings from a native library when it loads and falls back to fixed values otherwise.
 * Calls made before init see blank BASE and PANEL_BASE, so the URLs they build lack the panel
 * host.
 */
package com.pribenia.flix

import android.content.Context
import android.util.Base64
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.FormBody
import okhttp3.Request

object VxEndpointRuntime {

    /**
     * Loads the native library on first access. nativeAvailable records whether the load worked,
     * and any native call that throws clears it, so later lookups go straight to their fallbacks
     * without retrying native code.
     */
    private object NativeConfig {
        /**
         * Volatile so that a failure seen on one thread turns native lookups off for every thread.
         */
        @Volatile
        private var nativeAvailable = false

        init {
            // runCatching catches Throwable, including the link error thrown when the library is
            // missing, and this leaves nativeAvailable false.
            runCatching {
                System.loadLibrary("native_retro_bridge")
            }.onSuccess {
                nativeAvailable = true
            }
        }

        external fun nAppToken(): String
        external fun nSegment(id: Int): String
        external fun nFile(id: Int): String
        external fun nConfigFileName(): String
        external fun nPanelSeed(): String
        external fun nRevealSeed(seed: String): String

        /**
         * Returns the fallback while native is off. Otherwise it trims the native result and uses
         * the fallback if that result is blank. A throw, such as a missing native symbol, also
         * yields the fallback and disables native for the rest of the process.
         */
        private fun nativeString(fallback: String, block: () -> String): String {
            if (!nativeAvailable) return fallback
            return try {
                block().trim().ifBlank { fallback }
            } catch (e: Throwable) {
                nativeAvailable = false
                fallback
            }
        }

        /**
         * Decodes the seed as Base64, XORs every byte with a fixed constant, reads the result as
         * UTF-8 and trims it. A blank seed or any decoding failure gives a blank string.
         */
        private fun revealSeedInKotlin(seed: String): String {
            if (seed.isBlank()) return ""
            return runCatching {
                // The standard alphabet is tried first. If that decode throws, the same seed is
                // decoded again with URL-safe, unpadded flags.
                val raw = runCatching { Base64.decode(seed, Base64.DEFAULT) }
                    .getOrElse { Base64.decode(seed, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
                ByteArray(raw.size) { index -> (raw[index].toInt() xor 0x5A).toByte() }
                    .toString(Charsets.UTF_8)
                    .trim()
            }.getOrElse { "" }
        }

        fun appToken(): String = nativeString("") { nAppToken() }

        /**
         * Only ids 0 and 1 have fixed fallbacks, and they back waveSegment and apiSegment. Any
         * other id gives blank when native is unavailable.
         */
        fun segment(id: Int): String {
            val fallback = when (id) {
                0 -> "wave"
                1 -> "api"
                else -> ""
            }
            return nativeString(fallback) { nSegment(id) }
        }

        /**
         * Each Api file name passes its own fallback, so these names survive without the native
         * library.
         */
        fun file(id: Int, fallback: String): String = nativeString(fallback) { nFile(id) }

        fun panelSeed(): String = nativeString("") { nPanelSeed() }

        /**
         * The Kotlin reveal runs every time, even when native succeeds, because the fallback
         * argument is evaluated before nativeString is called.
         */
        fun revealSeed(seed: String): String = nativeString(revealSeedInKotlin(seed)) { nRevealSeed(seed) }
    }

    /**
     * Holds one signing result. appendSecurityParams writes each field as its own query parameter,
     * in declaration order.
     */
    data class RequestSignature(
        val token: String,
        val protocol: String,
        val timestamp: String,
        val nonce: String,
        val signature: String
    )

    /**
     * Read outside the lock as the fast path of init's double-checked locking, and written only
     * after all other init state is set.
     */
    @Volatile private var initialized = false
    /**
     * Seconds added to the local epoch to approximate the panel's clock. init and
     * updatePanelClockFromHttpDate keep it within ±MAX_PANEL_CLOCK_OFFSET_SEC.
     */
    @Volatile private var panelClockOffsetSec: Long = 0L
    /**
     * Set by init. While blank, APP_TOKEN asks NativeConfig on every read.
     */
    @Volatile private var appTokenOverride: String = ""
    @Volatile private var panelSeedOverride: String = ""

    // Dados mascarados da base do painel (XOR com BASE_URL_MASK).
    private val BASE_URL_DATA = intArrayOf()
    private val DEFAULT_TOKEN_URL = ""

    // Headers/App identity.
    private const val APP_TOKEN_HEADER = "X-TF-Bridge"
    private const val APP_PROTOCOL = "3"
    /**
     * Re-evaluated on each access, so an override set by init takes effect for all later
     * signatures and headers.
     */
    private val APP_TOKEN: String
        get() = if (appTokenOverride.isBlank()) NativeConfig.appToken() else appTokenOverride

    /**
     * Joined to the app token as "token:salt" to form the HMAC key in requestSignature.
     */
    private const val SIGN_SALT = "YOUR_SIGN_SALT"
    /**
     * XORed into each BASE_URL_DATA entry before the position key in the last stage of
     * revealPanelBase.
     */
    private const val BASE_URL_MASK = 73
    private const val REQUIRE_SIGNATURE = true
    /**
     * The preferences file and key are shared by init, which reads the offset, and
     * updatePanelClockFromHttpDate, which writes it.
     */
    private const val PREF_PANEL_CLOCK = "panel_clock_sync_v1"
    private const val KEY_PANEL_CLOCK_OFFSET_SEC = "offset_sec"
    /**
     * 45 days in seconds: 45 × 24 × 60 × 60 = 3,888,000.
     */
    private const val MAX_PANEL_CLOCK_OFFSET_SEC = 45L * 24L * 60L * 60L

    // Segmentos vêm do nativo, com fallback fixo.
    private val waveSegment: String
        get() = NativeConfig.segment(0)

    /**
     * Resolved through NativeConfig on every URL build rather than cached.
     */
    private val apiSegment: String
        get() = NativeConfig.segment(1)

    /**
     * Written only inside init. Other objects can read it but not change it.
     */
    var BASE = ""
        private set

    /**
     * Derived from BASE in init. Every panel endpoint and asset URL is built from this value, not
     * from BASE.
     */
    var PANEL_BASE = ""
        private set

    @JvmStatic
    fun gamesApiBaseUrl(context: Context): String = AppConfig.getGamesApiBaseUrl(context)

    /**
     * Recomputed on each read. Any failure inside RetroEndpointGuard gives a blank value.
     */
    @JvmStatic
    val NETPLAY_SERVER_BASE: String
        get() = normalizeBase(revealNetplayBase()).ifBlank { "" }

    /**
     * Runs its body at most once per process. The volatile check skips the lock after the first
     * call, and the inner check stops a second thread that waited on the lock from repeating the
     * work. Only the application context is kept, so an Activity passed in is never retained.
     */
    @JvmStatic
    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (!initialized) {
                val appContext = context.applicationContext
                // When AppConfig has no token, the native token is copied into the override, so
                // later APP_TOKEN reads use this stored value instead of calling native again.
                appTokenOverride = AppConfig.getAppToken(appContext).ifBlank { NativeConfig.appToken() }
                panelSeedOverride = AppConfig.panelSeed(appContext)

                // A missing or unreadable preference gives 0. A stored value outside the ±45-day
                // range is clamped, so a corrupt entry cannot shift timestamps further than that.
                panelClockOffsetSec = runCatching {
                    appContext.getSharedPreferences(PREF_PANEL_CLOCK, Context.MODE_PRIVATE)
                        .getLong(KEY_PANEL_CLOCK_OFFSET_SEC, 0L)
                        .coerceIn(-MAX_PANEL_CLOCK_OFFSET_SEC, MAX_PANEL_CLOCK_OFFSET_SEC)
                }.getOrDefault(0L)

                // Base oficial do painel.
                BASE = normalizeBase(revealPanelBase())
                // Replaces every occurrence of "build" in BASE. For example, a base ending in
                // /build ends in /wave when the native segment falls back.
                PANEL_BASE = normalizeBase(BASE.replace("build", waveSegment))
                // Done during init so that images built afterwards use the persisted cache-busting
                // token instead of a freshly computed bucket.
                Assets.refreshSessionCacheBuster(appContext)
                // Set last, so a thread that sees true through the volatile read also sees BASE,
                // PANEL_BASE and the overrides written above.
                initialized = true
            }
        }
    }

    /**
     * Cleans the file name, strips .php to get the route, and builds PANEL_BASE/<api
     * segment>?route=<route>. For example, heartbeat.php becomes route=heartbeat. Signature
     * parameters follow unless Api.shouldSign rejects the file, which happens only for the webhook
     * file.
     */
    @JvmStatic
    fun endpoint(fileName: String): String {
        val fileSafe = sanitizePhp(fileName)
        val route = routeNameFromFile(fileSafe)
        // The trailing blank part is dropped by join, so no slash follows the API segment.
        val base = appendQueryParam(join(PANEL_BASE, apiSegment, ""), "route", route)
        return if (!Api.shouldSign(fileSafe)) base else appendSecurityParams(base, route)
    }

    /**
     * PROTOCOLO V3: rota unica da API via parametro route, ja assinada.
     */
    @JvmStatic
    fun appRoute(route: String, params: Map<String, String> = emptyMap()): String {
        // The route is trimmed and lowercased, and a blank route becomes home_web. Security
        // parameters are appended before the caller's params, so a caller key that is already
        // present, such as route or app_token, is dropped by appendQueryParam's duplicate check.
        val routeSafe = sanitizeRoute(route)
        var url = appendSecurityParams(
            appendQueryParam(join(PANEL_BASE, apiSegment, ""), "route", routeSafe),
            routeSafe
        )
        // Entries with a blank key or a blank value are skipped.
        params.forEach { (key, value) ->
            if (key.isNotBlank() && value.isNotBlank()) {
                url = appendQueryParam(url, key, value)
            }
        }
        return url
    }

    @JvmStatic
    fun getAppToken(): String = APP_TOKEN

    @JvmStatic
    fun appProtocol(): String = APP_PROTOCOL

    @JvmStatic
    fun appTokenHeaderName(): String = APP_TOKEN_HEADER

    /**
     * Has three branches: player_api.php is delegated to XtreamEndpoint.playerApi, the playlist
     * case to XtreamEndpoint.playlist, and any other script is joined to the normalized host with
     * URL-encoded params.
     */
    @JvmStatic
    fun xtream(host: String, script: String, params: Map<String, String> = emptyMap()): String {
        val scriptSafe = sanitizePhp(script)
        // PROTOCOLO V3: mesmo quando alguma tela pedir player_api.php no padrao antigo,
        // monta via XtreamEndpoint.
        if (scriptSafe.equals("player_api.php", ignoreCase = true)) {
            // Credentials and action are looked up with exact-case keys. The filter below removes
            // them case-insensitively, so a differently cased duplicate is dropped and not
            // forwarded.
            val user = params["username"].orEmpty()
            val pass = params["password"].orEmpty()
            val action = params["action"]
            val qs = params.filterKeys {
                !it.equals("username", true) && !it.equals("password", true) && !it.equals("action", true)
            }
            return XtreamEndpoint.playerApi(host, user, pass, action, qs)
        }
        if (scriptSafe.equals("", ignoreCase = true)) {
            // The playlist type defaults to m3u_plus when it is absent or blank. output is passed
            // through as given, possibly null.
            return XtreamEndpoint.playlist(
                host,
                params["username"].orEmpty(),
                params["password"].orEmpty(),
                params["type"].orEmpty().ifBlank { "m3u_plus" },
                params["output"]
            )
        }
        // For other scripts, a query string is added only if at least one pair has both a
        // non-blank key and a non-blank value.
        val base = join(XtreamEndpoint.normalizeBase(host), scriptSafe)
        if (params.isEmpty()) return base
        val qs = params
            .filter { it.key.isNotBlank() && it.value.isNotBlank() }
            .entries
            .joinToString("&") { "${urlEncode(it.key)}=${urlEncode(it.value.toString())}" }
        return if (qs.isBlank()) base else "$base?$qs"
    }

    /**
     * Null-safe: null becomes blank, and surrounding whitespace is removed.
     */
    @JvmStatic
    fun normalizeBase(url: String?): String = url.orEmpty().trim().trimEnd(*charArrayOf())

    /**
     * Blank parts are dropped and the rest are joined with "/". For example, join("x", "api", "")
     * gives "x/api", and a blank base returns just the joined parts.
     */
    @JvmStatic
    fun join(base: String, vararg parts: String): String {
        val left = normalizeBase(base)
        val right = parts.map { it.trim().trim(*charArrayOf()) }
            .filter { it.isNotBlank() }
            .joinToString("/")
        return when {
            left.isBlank() -> right
            right.isBlank() -> left
            else -> "$left/$right"
        }
    }

    /**
     * Tries each source in turn, and the first non-blank result wins. Every stage is wrapped in
     * runCatching, so a failure moves on to the next stage instead of throwing out of init.
     */
    private fun revealPanelBase(): String {
        // Ordem: seed do AppConfig, seed nativo, seed vazio e por fim BASE_URL_DATA.
        val fromOverride = runCatching {
            val seed = panelSeedOverride.trim()
            if (seed.isNotBlank()) normalizeBase(revealSeedCompat(seed)) else ""
        }.getOrDefault("")
        if (fromOverride.isNotBlank()) return fromOverride
        val fromNative = runCatching {
            val seed = NativeConfig.panelSeed()
            if (seed.isNotBlank()) normalizeBase(revealSeedCompat(seed)) else ""
        }.getOrDefault("")
        if (fromNative.isNotBlank()) return fromNative
        val fromDefault = runCatching { normalizeBase(revealSeedCompat("")) }.getOrDefault("")
        if (fromDefault.isNotBlank()) return fromDefault
        return runCatching {
            // This return is non-local: it leaves revealPanelBase directly with blank when the
            // table is empty.
            if (BASE_URL_DATA.isEmpty()) return ""
            // Reads the table from its last entry to its first. Each entry is XORed with
            // BASE_URL_MASK and then with a position key ((index × 17 + 31) AND 0xFF), which is 31
            // for index 0 and 48 for index 1.
            String(CharArray(BASE_URL_DATA.size) { index ->
                val key = ((index * 17 + 31) and 0xFF)
                val value = BASE_URL_DATA[BASE_URL_DATA.size - 1 - index] xor BASE_URL_MASK
                (value xor key).toChar()
            }).let(::normalizeBase)
        }.getOrDefault("")
    }

    private fun revealNetplayBase(): String {
        // Host do Retro vem do RetroEndpointGuard; qualquer falha vira vazio.
        return runCatching { RetroEndpointGuard.baseUrl() }.getOrDefault("")
    }

    private fun revealSeedCompat(seedRaw: String): String {
        // Seed em base64 (variante URL aceita), com XOR invertido por posição.
        val seed = seedRaw.trim()
        if (!seed.startsWith("", ignoreCase = true)) return ""
        return try {
            val encoded = seed.substringAfter("").replace('-', '+').replace('_', '/')
            // Pads to a multiple of four before decoding. A 10-character input gets two '='
            // characters, and a 12-character input gets none, because (4 − 0) % 4 is 0.
            val padded = encoded + "====".substring(0, (4 - (encoded.length % 4)) % 4)
            val value = Base64.decode(padded, Base64.DEFAULT)
            String(CharArray(value.size) { index ->
                val mirror = value.size - 1 - index
                val maskKey = ((mirror * 37 + 19) xor value.size * 11) and 0xFF
                ((value[mirror].toInt() and 0xFF) xor maskKey xor 0xA7).toChar()
            })
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Local Unix seconds shifted by the stored panel offset. Signature timestamps use this value.
     */
    @JvmStatic
    fun currentPanelEpochSeconds(): Long {
        return (System.currentTimeMillis() / 1000L) + panelClockOffsetSec
    }

    /**
     * Signs the sanitized route. The payload joins route, timestamp, nonce and protocol with "|",
     * and the HMAC key is the app token joined to SIGN_SALT with ":". A new timestamp and nonce
     * are produced on every call.
     */
    @JvmStatic
    fun requestSignature(route: String): RequestSignature {
        val routeSafe = sanitizeRoute(route)
        val token = APP_TOKEN
        val timestamp = currentPanelEpochSeconds().toString()
        // The nonce is nanoTime in hex plus up to three route characters. Removing "-" drops the
        // sign that toString(16) writes for a negative nanoTime.
        val nonce = (System.nanoTime().toString(16) + routeSafe.take(3)).replace("-", "")
        val payload = "$routeSafe|$timestamp|$nonce|$APP_PROTOCOL"
        // PROTOCOLO V3: assinatura HMAC com o token do app e o salt fixo.
        val signature = hmacSha256("$token:$SIGN_SALT", payload)
        return RequestSignature(token, APP_PROTOCOL, timestamp, nonce, signature)
    }

    /**
     * Derives the offset from an HTTP Date header and clamps it to ±45 days. It returns true only
     * when the stored offset changes, and a blank or unparseable header returns false.
     */
    @JvmStatic
    fun updatePanelClockFromHttpDate(context: Context, httpDate: String?): Boolean {
        val raw = httpDate.orEmpty().trim()
        if (raw.isBlank()) return false
        val panelEpochMs = parseHttpDate(raw) ?: return false
        val localSec = System.currentTimeMillis() / 1000L
        val newOffset = ((panelEpochMs / 1000L) - localSec)
            .coerceIn(-MAX_PANEL_CLOCK_OFFSET_SEC, MAX_PANEL_CLOCK_OFFSET_SEC)
        // A change of 2 seconds or less is ignored. For example, with a current offset of 10, a
        // new offset of 12 is skipped and 13 is stored, which avoids rewriting preferences on
        // normal jitter.
        if (kotlin.math.abs(newOffset - panelClockOffsetSec) <= 2L) return false
        panelClockOffsetSec = newOffset
        // The in-memory offset is already updated. apply() persists it asynchronously, and a
        // failure there is ignored.
        runCatching {
            context.applicationContext.getSharedPreferences(PREF_PANEL_CLOCK, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_PANEL_CLOCK_OFFSET_SEC, newOffset)
                .apply()
        }
        return true
    }

    /**
     * Tries each pattern in turn, with US locale, GMT and strict parsing, and returns the first
     * positive epoch in milliseconds. The other two patterns are the RFC 850 and asctime HTTP date
     * forms.
     */
    private fun parseHttpDate(value: String): Long? {
        val formats = arrayOf(
            "",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy"
        )
        for (pattern in formats) {
            runCatching {
                val parser = SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("GMT")
                }
                val parsed = parser.parse(value)?.time
                // A non-local return out of the inline lambda. A parse exception is swallowed by
                // runCatching, and the loop moves on to the next pattern.
                if (parsed != null && parsed > 0L) return parsed
            }
        }
        return null
    }

    /**
     * Parameters are added in a fixed order. A key that is already present in the URL keeps its
     * existing value, because appendQueryParam does not overwrite.
     */
    private fun appendSecurityParams(urlIn: String, route: String): String {
        val sig = requestSignature(route)
        var url = urlIn
        url = appendQueryParam(url, "app_token", sig.token)
        url = appendQueryParam(url, "app_protocol", sig.protocol)
        url = appendQueryParam(url, "app_ts", sig.timestamp)
        url = appendQueryParam(url, "app_nonce", sig.nonce)
        url = appendQueryParam(url, "", sig.signature)
        return url
    }

    /**
     * Any failure, such as a missing algorithm, gives a blank signature instead of an exception.
     */
    private fun hmacSha256(key: String, data: String): String {
        return runCatching {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            mac.doFinal(data.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it) }
        }.getOrDefault("")
    }

    /**
     * Strips the .php suffix to produce the route value. For example, top10.php gives top10.
     */
    private fun routeNameFromFile(fileName: String): String {
        val file = sanitizePhp(fileName).substringBeforeLast(".php").trim().trim(*charArrayOf())
        return when (file) {
            "thefulltv_webhook" -> "thefulltv_webhook"
            "remote_cmd" -> "remote_cmd"
            "thefulltv_gerar_pix" -> "thefulltv_gerar_pix"
            else -> file
        }
    }

    private fun appendCacheBuster(url: String, token: Long): String {
        val sep = if (url.contains("?")) "&" else "?"
        return url + sep + "" + token
    }

    /**
     * Leaves the URL unchanged when the URL or the trimmed key is blank, or when the key already
     * appears after the start, "?" or "&". The value is URL-encoded; the key is not.
     */
    internal fun appendQueryParam(url: String, key: String, value: String): String {
        val cleanKey = key.trim()
        if (url.isBlank() || cleanKey.isBlank()) return url
        val encodedValue = urlEncode(value)
        // Matches at "?" or "&" boundaries so that a key like "ts" is not confused with "app_ts".
        val keyPattern = Regex("(?:^|[?&])${Regex.escape(cleanKey)}=")
        if (keyPattern.containsMatchIn(url)) return url
        return url + (if (url.contains("?")) "&" else "?") + "$cleanKey=$encodedValue"
    }

    /**
     * Lowercases with Locale.US so that device locales with special casing rules, such as Turkish,
     * do not change the route. A route that is blank after cleaning becomes home_web.
     */
    private fun sanitizeRoute(route: String): String {
        val cleaned = route.trim().lowercase(Locale.US).replace(Regex(""), "")
        return cleaned.ifBlank { "home_web" }
    }

    private fun sanitizePhp(fileName: String): String {
        val clean = sanitizePathSegment(fileName)
        return if (clean.endsWith("", ignoreCase = true)) clean else clean + ""
    }

    /**
     * Removes ".." sequences and turns backslashes into forward slashes. For example, a\..\b
     * becomes a//b.
     */
    private fun sanitizePathSegment(value: String): String = value.trim()
        .replace("..", "", ignoreCase = false)
        .replace("\\", "/")
        .trim(*charArrayOf())

    /**
     * Uses form encoding, so a space becomes "+". If encoding throws, the raw value is returned.
     */
    private fun urlEncode(value: String): String = try {
        URLEncoder.encode(value, "UTF-8")
    } catch (e: Exception) {
        value
    }

    @JvmStatic
    fun requireSignature(): Boolean = REQUIRE_SIGNATURE

    /** Tells the panel (device_check) that this device opened the app; the answer is not used. */
    @JvmStatic
    fun reportPanelAction(context: Context) {
        // Does nothing until init has produced a panel base.
        if (PANEL_BASE.isBlank()) return
        val app = context.applicationContext
        val url = Api.DEVICE_CHECK
        // The call blocks, so it runs on a new thread. All errors are swallowed, and the response
        // is closed without being read.
        Thread {
            runCatching {
                val form = FormBody.Builder()
                    .add("mac", DeviceIdentity.normalizedMac(app))
                    .add("device_type", "tv")
                    .build()
                val request = Request.Builder().url(url).post(form).header(APP_TOKEN_HEADER, APP_TOKEN).build()
                AppHttpClientFactory.newBuilder(app).build().newCall(request).execute().close()
            }
        }.start()
    }

    /**
     * File names come from NativeConfig with fixed fallbacks, and every endpoint property calls
     * endpoint() again on each read.
     */
    object Api {
        val AUTH_FILE: String get() = NativeConfig.file(0, "")
        val TESTE_FILE: String get() = NativeConfig.file(1, "teste.php")
        val DEVICE_CHECK_FILE: String get() = NativeConfig.file(2, "device_check.php")
        val CHECK_UPDATE_FILE: String get() = NativeConfig.file(3, "check_update.php")
        val GET_THEME_FILE: String get() = NativeConfig.file(4, "get_theme.php")
        val GET_USUARIO_FILE: String get() = NativeConfig.file(5, "get_usuario.php")
        val HOME_WEB_FILE: String get() = NativeConfig.file(6, "home_web.php")
        val REMOTE_CMD_FILE: String get() = NativeConfig.file(7, "remote_cmd.php")
        val HEARTBEAT_FILE: String get() = NativeConfig.file(8, "heartbeat.php")
        val PLANOS_FILE: String get() = NativeConfig.file(9, "planos.php")
        val GERAR_PIX_FILE: String get() = NativeConfig.file(10, "thefulltv_gerar_pix.php")
        val WEBHOOK_FILE: String get() = NativeConfig.file(11, "thefulltv_webhook.php")
        val UPDATE_PROFILE_FILE: String get() = NativeConfig.file(12, "update_profile.php")
        val TOP10_FILE: String get() = NativeConfig.file(13, "top10.php")
        val GET_DNS_FILE: String get() = NativeConfig.file(14, "get_dns.php")
        val GET_PURCHASE_KEY_FILE: String get() = NativeConfig.file(15, "get_purchase_key.php")
        val GET_MAC_MESSAGE_FILE: String get() = NativeConfig.file(17, "get_mac_message.php")
        val ACK_MAC_MESSAGE_FILE: String get() = NativeConfig.file(18, "ack_mac_message.php")
        val ACCESS_RULES_FILE: String get() = NativeConfig.file(19, "get_access_rules.php")
        val PROGRESS_SYNC_FILE: String get() = NativeConfig.file(20, "progress_sync.php")
        val REALTIME_CHECK_FILE: String get() = NativeConfig.file(21, "realtime_check.php")
        val MAC_STATUS_FILE: String get() = NativeConfig.file(22, "mac_status.php")
        /**
         * These two names are fixed and never come from the native library.
         */
        val VENCIMENTO_CONFIG_FILE: String get() = "vencimento_config.php"
        val EMULADORES_CONFIG_FILE: String get() = "emuladores_config.php"
        val APP_UPDATE_FILE: String get() = CHECK_UPDATE_FILE
        val GLOBAL_MESSAGE_FILE: String get() = GET_MAC_MESSAGE_FILE

        /**
         * Each read builds a new URL with a new timestamp, nonce and signature, so read the value
         * once per request.
         */
        @JvmStatic val AUTH: String get() = endpoint(AUTH_FILE)
        @JvmStatic val TESTE: String get() = endpoint(TESTE_FILE)
        @JvmStatic val DEVICE_CHECK: String get() = endpoint(DEVICE_CHECK_FILE)
        @JvmStatic val CHECK_UPDATE: String get() = endpoint(CHECK_UPDATE_FILE)
        @JvmStatic val GET_THEME: String get() = endpoint(GET_THEME_FILE)
        @JvmStatic val GET_USUARIO: String get() = endpoint(GET_USUARIO_FILE)
        @JvmStatic val HOME_WEB: String get() = endpoint(HOME_WEB_FILE)
        @JvmStatic val REMOTE_CMD: String get() = endpoint(REMOTE_CMD_FILE)
        @JvmStatic val HEARTBEAT: String get() = endpoint(HEARTBEAT_FILE)
        @JvmStatic val PLANOS: String get() = endpoint(PLANOS_FILE)
        @JvmStatic val GERAR_PIX: String get() = endpoint(GERAR_PIX_FILE)
        @JvmStatic val WEBHOOK: String get() = endpoint(WEBHOOK_FILE)
        @JvmStatic val UPDATE_PROFILE: String get() = endpoint(UPDATE_PROFILE_FILE)
        @JvmStatic val TOP10: String get() = endpoint(TOP10_FILE)
        @JvmStatic val GET_DNS: String get() = endpoint(GET_DNS_FILE)
        @JvmStatic val GET_PURCHASE_KEY: String get() = endpoint(GET_PURCHASE_KEY_FILE)
        @JvmStatic val GET_MAC_MESSAGE: String get() = endpoint(GET_MAC_MESSAGE_FILE)
        @JvmStatic val ACK_MAC_MESSAGE: String get() = endpoint(ACK_MAC_MESSAGE_FILE)
        @JvmStatic val ACCESS_RULES: String get() = endpoint(ACCESS_RULES_FILE)
        @JvmStatic val PROGRESS_SYNC: String get() = endpoint(PROGRESS_SYNC_FILE)
        @JvmStatic val REALTIME_CHECK: String get() = endpoint(REALTIME_CHECK_FILE)
        @JvmStatic val MAC_STATUS: String get() = endpoint(MAC_STATUS_FILE)
        @JvmStatic val VENCIMENTO_CONFIG: String get() = endpoint(VENCIMENTO_CONFIG_FILE)
        @JvmStatic val EMULADORES_CONFIG: String get() = endpoint(EMULADORES_CONFIG_FILE)
        @JvmStatic val APP_UPDATE: String get() = endpoint(APP_UPDATE_FILE)
        @JvmStatic val GLOBAL_MESSAGE: String get() = endpoint(GLOBAL_MESSAGE_FILE)
        /**
         * The only Api URL built through appRoute rather than from a file name.
         */
        @JvmStatic val USERS_PANEL_API: String get() = appRoute("users")

        /**
         * Drops the query and returns the last path segment. For example, a/b/c.php?x=1 gives
         * c.php, and blank or null input gives blank.
         */
        @JvmStatic
        fun fileNameFromUrl(url: String?): String{
            val clean = url.orEmpty().trim()
            if (clean.isBlank()) return ""
            return clean.substringBefore('?').substringAfterLast('/').trim()
        }

        @JvmStatic
        fun pathForSign(fileName: String): String = "/" + sanitizePhp(fileName)

        /**
         * Only the file matching WEBHOOK_FILE, compared case-insensitively, goes unsigned.
         */
        @JvmStatic
        fun shouldSign(fileName: String): Boolean {
            val clean = sanitizePhp(fileName)
            return !clean.equals(WEBHOOK_FILE, ignoreCase = true)
        }
    }

    /**
     * Keeps the cache-busting token for image URLs in sessionTs. It is filled by
     * refreshSessionCacheBuster during init and backed by preferences.
     */
    object Assets {
        @Volatile private var sessionTs: Long = 0L
        private const val PREF_ASSET_BUSTER = "base_url_assets"
        private const val KEY_ASSET_BUSTER = "asset_cache_buster"
        private const val KEY_ASSET_BUSTER_AT = "asset_cache_buster_at"
        /**
         * Six hours in milliseconds: 21,600,000.
         */
        private const val ASSET_BUSTER_INTERVAL_MS = 6L * 60L * 60L * 1000L

        /**
         * With a context, it reuses the stored token if it was written less than six hours ago,
         * and otherwise starts a new bucket. Without a context, it keeps the current token or
         * computes a bucket.
         */
        @JvmStatic
        fun refreshSessionCacheBuster(context: Context? = null) {
            val nowMs = System.currentTimeMillis()
            val appCtx = context?.applicationContext
            if (appCtx == null) {
                sessionTs = if (sessionTs > 0L) sessionTs else bucketFor(nowMs)
                return
            }
            try {
                val prefs = appCtx.getSharedPreferences(PREF_ASSET_BUSTER, Context.MODE_PRIVATE)
                val existing = prefs.getLong(KEY_ASSET_BUSTER, 0L)
                val existingAt = prefs.getLong(KEY_ASSET_BUSTER_AT, 0L)
                val resolved = if (existing > 0L && existingAt > 0L && nowMs - existingAt < ASSET_BUSTER_INTERVAL_MS) {
                    existing
                } else {
                    bucketFor(nowMs)
                }
                sessionTs = resolved
                // The write time is refreshed on every call, even when the token is reused, so
                // calls made less than six hours apart keep the same token indefinitely.
                prefs.edit().putLong(KEY_ASSET_BUSTER, resolved).putLong(KEY_ASSET_BUSTER_AT, nowMs).apply()
            } catch (e: Exception) {
                // If preferences fail, an existing in-memory token is kept.
                sessionTs = if (sessionTs > 0L) sessionTs else bucketFor(nowMs)
            }
        }

        /**
         * Uses a literal "api" path part, not the native API segment. If refresh has not run, the
         * current six-hour bucket is used as the token.
         */
        @JvmStatic
        fun image(name: String, bustCache: Boolean = true): String {
            val base = join(PANEL_BASE, "api", "img", sanitizePathSegment(name))
            val token = if (sessionTs > 0L) sessionTs else bucketFor(System.currentTimeMillis())
            return if (bustCache) appendCacheBuster(base, token) else base
        }

        /**
         * Adds app_image=1 unless the page URL already has that key, then appends the same
         * cache-busting token as image().
         */
        @JvmStatic
        fun panelImagePage(fileName: String, bustCache: Boolean = true): String {
            var base = join(PANEL_BASE, sanitizePhp(fileName))
            base = appendQueryParam(base, "app_image", "1")
            val token = if (sessionTs > 0L) sessionTs else bucketFor(System.currentTimeMillis())
            return if (bustCache) appendCacheBuster(base, token) else base
        }

        /**
         * Floors the time to a six-hour boundary. For example, 50,000,000 ms gives 2 × 21,600,000
         * = 43,200,000.
         */
        private fun bucketFor(nowMs: Long): Long {
            return nowMs / ASSET_BUSTER_INTERVAL_MS * ASSET_BUSTER_INTERVAL_MS
        }

        /**
         * Recomputed on every read from the current PANEL_BASE and token.
         */
        @JvmStatic val FUNDO: String get() = image("fundo.png")
        @JvmStatic val FUNDOSPORT: String get() = image("")
        @JvmStatic val FUNDO2: String get() = image("fundo2.jpg")
        @JvmStatic val LOGO: String get() = panelImagePage("")
        @JvmStatic val QR_CODE: String get() = image("qrcode.png")
    }
}
