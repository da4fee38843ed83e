/*
 * Syncs this device with a remote panel by MAC address: a full mac_lookup, a quick device_pulse
 * check, and pending-device registration or credential clearing, then applies the answers locally.
 * Panel JSON is loosely shaped, so parsePanelJson, findPayloadObject and the first* readers take
 * each field from the best nested object or the root, trying several alias keys.
 * verifyCurrentSessionAsync is the usual path: snapshot the device, pulse, fall back to
 * lookupSync, then let enforcePanelState expire, log out, reactivate, block or refresh local data.
 * The logout paths share reactivationInProgress, which only clearPendingSnapshot resets.
 */
package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object MacPanelSync {

    /**
     * Preferences file holding the last device snapshot (mac, nome, whatsapp and device fields).
     * captureDeviceSnapshot reads it first, persistSnapshot and preferredDeviceMac write to it,
     * and clearPendingSnapshot empties it.
     */
    private const val PENDING_PREFS = "pending_device_snapshot"

    @Volatile
    private var sharedHttp: OkHttpClient? = null

    /**
     * Shorter-timeout client for the device_pulse call in fastSessionCheck, so a slow panel turns
     * into UNKNOWN within about 7 seconds instead of holding up the session guard.
     */
    @Volatile
    private var sharedQuickHttp: OkHttpClient? = null

    /**
     * Gate shared by forceReactivation, forcarLogout and clearPanelCredentialsOnLogout:
     * compareAndSet(false, true) lets one of them run. Only clearPendingSnapshot sets it back to
     * false, so after one teardown the others return early until that call.
     */
    private val reactivationInProgress = AtomicBoolean(false)

    /**
     * Outcome of fastSessionCheck. UNKNOWN covers network failures, unparsable bodies and statuses
     * that map to neither expiry, login nor ok, and verifyCurrentSessionAsync treats it as a
     * reason to run the full lookup.
     */
    enum class FastSessionState {
        ACTIVE,
        LOGIN_REQUIRED,
        EXPIRED,
        UNKNOWN
    }

    /**
     * Device identity and contact data sent with the pending registration and device_pulse forms;
     * persistSnapshot caches every field except deviceType in PENDING_PREFS.
     */
    internal data class DeviceSnapshot(
        val mac: String,
        val nome: String,
        val whatsapp: String,
        val deviceName: String,
        val deviceBrand: String,
        val deviceModel: String,
        val androidVersion: String,
        val appVersion: String,
        val androidId: String,
        val deviceType: String
    )

    /**
     * Flattened view of one mac_lookup reply. Missing strings are blank and missing numbers 0; raw
     * keeps the parsed root so forcarBloqueio and the branding update can read keys not copied
     * here, and lookupMac is the normalized MAC that was actually queried.
     */
    data class LookupResult(
        val status: String,
        val macRegistered: Boolean,
        val macPending: Boolean,
        val macHasCredentials: Boolean,
        val forceLogin: Boolean,
        val logout: Boolean,
        val reason: String,
        val message: String,
        val dns: String,
        val dnsList: List<String>,
        val servers: List<MultiServerManager.ServerProfile>,
        val username: String,
        val password: String,
        val vencimento: String,
        val nome: String,
        val whatsapp: String,
        val profileImageUrl: String,
        val profileUpdatedAt: Long,
        val blocked: Boolean,
        val blockReason: String,
        val blockTitle: String,
        val blockMessage: String,
        val blockQrUrl: String,
        val blockLogoUrl: String,
        val blockShowQr: Boolean,
        val revendedorId: Int,
        val logoUrl: String,
        val serverCount: Int,
        val serversUpdatedAt: Long,
        val credentialsSignature: String,
        val sessionToken: String,
        val lookupMac: String,
        val raw: JSONObject?
    )

    /**
     * A device counts as a TV when either the UI mode says television or the leanback feature is
     * present; everything else gets "mobile". An exception returns the same value as a TV.
     */
    private fun deviceType(context: Context): String {
        val app = context.applicationContext
        return try {
            val mode = app.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
            val tv = mode == Configuration.UI_MODE_TYPE_TELEVISION ||
                    app.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            if (tv) "" else "mobile"
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Double-checked lazy init: the volatile read skips locking once built, and the second check
     * inside synchronized(this) stops two threads from each building a client. The call timeout
     * caps one request at 20 seconds overall.
     */
    internal fun panelHttp(context: Context): OkHttpClient {
        sharedHttp?.let { return it }
        return synchronized(this) {
            sharedHttp ?: AppHttpClientFactory.newBuilder(context.applicationContext)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
                .also { sharedHttp = it }
        }
    }

    /**
     * Same lazy pattern as panelHttp, also locked on the object, with tighter limits: 3 s connect,
     * 5 s read, 7 s per call.
     */
    private fun quickPanelHttp(context: Context): OkHttpClient {
        sharedQuickHttp?.let { return it }
        return synchronized(this) {
            sharedQuickHttp ?: AppHttpClientFactory.newBuilder(context.applicationContext)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .callTimeout(7, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
                .also { sharedQuickHttp = it }
        }
    }

    /**
     * Digests the UTF-8 bytes and joins one formatted piece per byte; any exception yields an
     * empty string instead of propagating.
     */
    private fun md5Compat(value: String): String {
        return try {
            val digest = MessageDigest.getInstance("")
                .digest(value.toByteArray(Charsets.UTF_8))
            digest.joinToString("") { "".format(it) }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Queries the panel for one MAC: the given one when it normalizes to something non-blank,
     * otherwise the device's own MAC from DeviceIdentity. Returns null when neither exists or the
     * lookup fails, so callers must supply their own fallback result.
     */
    fun lookupSync(context: Context, mac: String): LookupResult? {
        val app = context.applicationContext
        // Failure of VxEndpointRuntime.init is ignored so the lookup still tries with whatever
        // endpoint state already exists.
        try { VxEndpointRuntime.init(app) } catch (_: Throwable) {}

        // normalizeLookupMac passes input without exactly 12 hex digits through uppercased, so a
        // malformed but non-blank value is sent as is rather than triggering the device fallback.
        val normalized = normalizeLookupMac(mac)
        if (normalized.isNotBlank()) return lookupSingle(app, normalized)

        val fallbackMac = try {
            normalizeLookupMac(DeviceIdentity.normalizedMac(app))
        } catch (_: Throwable) {
            ""
        }

        return if (fallbackMac.isBlank()) null else lookupSingle(app, fallbackMac)
    }

    /**
     * Posts a mac_lookup form and maps the reply into a LookupResult. A non-2xx status is only
     * logged because the body may still hold usable JSON; null comes back only for a blank route,
     * an unparsable body or an exception.
     */
    private fun lookupSingle(context: Context, mac: String): LookupResult? {
        return try {
            val form = FormBody.Builder()
                .add("api_action", "mac_lookup")
                .add("session_check", "1")
                .add("auto_trial_bridge", "1")
                .add("include_servers", "1")
                .add("multi_server", "1")
                .add("mac", mac)
                .add("mac_address", mac)
                .add("device_type", deviceType(context))
                .add("session_token", PanelSessionState.snapshot(context).token)
                .build()

            // multi_sync carries the panel epoch seconds, so the query string changes every second
            // alongside the no-cache request headers.
            val url = VxEndpointRuntime.appRoute(
                "users",
                mapOf(
                    "include_servers" to "1",
                    "multi_sync" to VxEndpointRuntime.currentPanelEpochSeconds().toString()
                )
            )
            if (url.isBlank()) return null

            val request = Request.Builder()
                .url(url)
                .post(form)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache")
                .apply {
                    // The app token header is added only when a token exists; its header name
                    // comes from VxEndpointRuntime.
                    val appToken = VxEndpointRuntime.getAppToken()
                    if (!appToken.isNullOrBlank()) {
                        header(VxEndpointRuntime.appTokenHeaderName(), appToken)
                    }
                }
                .build()

            // use closes the response even when parsing throws; string() reads the whole body into
            // memory at once.
            panelHttp(context).newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Log.w("MacPanelSync", "mac_lookup HTTP ${response.code}; resposta será interpretada")
                }

                // root feeds server and DNS list parsing, while payload is the nested object that
                // looks most like account data; every first* reader checks payload before root.
                val root = parsePanelJson(raw) ?: return null
                val payload = findPayloadObject(root)
                val servers = MultiServerManager.parseFromResponse(root)
                val dnsList = readStringList(root, "dns_list", "dnsList", "dns_urls")
                // Takes the larger of the advertised count and the parsed list size, e.g.
                // server_count 3 with 2 parsed servers gives 3, while a missing count (0) with 2
                // servers gives 2.
                val expectedServerCount = maxOf(
                    firstInt(root, payload, "server_count", "servers_count", "total_servers", "servidores_total"),
                    servers.size
                )
                // Aliases are folded, e.g. "Ativo" becomes "ok" and "pendente" becomes "waiting",
                // matching the comparisons used later.
                val status = normalizeStatus(firstString(root, payload, "status", "state"))
                var dns = firstString(root, payload, "dns", "dns_selected", "host").trim().trimEnd(*charArrayOf())
                var username = firstString(root, payload, "username", "user", "usuario").trim()
                var password = firstString(root, payload, "password", "pass", "senha").trim()
                // Credentials count as complete when any parsed server profile is complete, or
                // when dns, username and password are all non-blank in the flat fields.
                val firstCredentialsComplete = servers.any { it.isComplete() } || !(dns.isBlank() || username.isBlank() || password.isBlank())
                // An explicit flag from the panel wins; inference applies only when no alias is
                // present or readable. Example: has_credentials "0" gives false even when dns,
                // user and password are all filled.
                val hasCredentials = firstBoolean(root, payload, "mac_has_credentials", "has_credentials") ?: firstCredentialsComplete
                // Without an explicit flag, a MAC counts as registered when credentials are
                // complete or the normalized status is ok.
                val registered = firstBoolean(root, payload, "mac_registered", "registered", "cadastrado")
                    ?: (firstCredentialsComplete || status == "ok")
                // Used only in the log line, so a blank status still shows a visible marker there.
                val safeStatus = status.ifBlank { "sem_status" }

                // Some fields share alias keys: "reason" feeds both reason and blockReason,
                // "message" both message and blockMessage, so a reply with only generic keys fills
                // both. blockShowQr defaults to true and blockTitle to a fixed Portuguese title
                // when absent.
                LookupResult(
                    status = status,
                    macRegistered = registered,
                    macPending = firstBoolean(root, payload, "mac_pending", "pending", "pendente") ?: false,
                    macHasCredentials = hasCredentials,
                    forceLogin = firstBoolean(root, payload, "force_login", "login_required") ?: false,
                    logout = firstBoolean(root, payload, "logout", "force_logout") ?: false,
                    reason = firstString(root, payload, "reason", "logout_reason", "pending_reason"),
                    message = firstString(root, payload, "message", "mensagem"),
                    dns = dns,
                    dnsList = dnsList,
                    servers = servers,
                    username = username,
                    password = password,
                    vencimento = firstString(root, payload, "vencimento", "expiration", "expires_at"),
                    nome = firstString(root, payload, "nome_cliente", "name", "nome"),
                    whatsapp = firstString(root, payload, "whatsapp", "phone", "telefone"),
                    profileImageUrl = firstString(root, payload, "profile_image_url"),
                    profileUpdatedAt = firstLong(root, payload, "profile_updated_at").coerceAtLeast(0L),
                    blocked = firstBoolean(root, payload, "blocked", "bloqueado") ?: false,
                    blockReason = firstString(root, payload, "block_reason", "reason"),
                    blockTitle = firstString(root, payload, "block_title", "title").ifBlank { "Aparelho bloqueado" },
                    blockMessage = firstString(root, payload, "block_message", "message"),
                    blockQrUrl = firstString(root, payload, "block_qrcode_payload", "block_qrcode_url", "qrcode"),
                    blockLogoUrl = firstString(root, payload, "block_logo_url", "logo"),
                    blockShowQr = firstBoolean(root, payload, "block_show_qrcode", "show_qrcode") ?: true,
                    revendedorId = firstInt(root, payload, "revendedor_id", "owner_id").coerceAtLeast(0),
                    logoUrl = firstString(root, payload, "logo_url", "revenda_logo_url"),
                    serverCount = expectedServerCount,
                    serversUpdatedAt = firstLong(root, payload, "servers_updated_at", "server_updated_at"),
                    credentialsSignature = firstString(root, payload, "credentials_signature", "credential_signature", "credentials_hash"),
                    sessionToken = firstString(root, payload, "session_token"),
                    lookupMac = mac,
                    raw = root
                ).also {
                    // Logs status, flags and the server count only, not the credentials
                    // themselves.
                    Log.i(
                        "MacPanelSync",
                        "mac_lookup status=$safeStatus registered=${it.macRegistered} credentials=${it.macHasCredentials} servers=${it.servers.size}"
                    )
                }
            }
        } catch (e: Exception) {
            // Network, timeout and JSON exceptions are all logged and turned into null.
            Log.w("MacPanelSync", "Falha no mac_lookup: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }


    /**
     * Ranks a lookup result: ok and registered 4, ok 3, waiting 2, not_registered 0, any other
     * status 1.
     */
    private fun lookupStatusScore(result: LookupResult): Int = when {
        result.status == "ok" && result.macRegistered -> 4
        result.status == "ok" -> 3
        result.status == "waiting" -> 2
        result.status == "not_registered" -> 0
        else -> 1
    }

    /**
     * Trims and lowercases, then maps Portuguese and English success words to "ok" and pending
     * words to "waiting"; other values pass through lowercased, e.g. " EXPIRED " becomes
     * "expired".
     */
    private fun normalizeStatus(status: String): String = when (status.trim().lowercase()) {
        "active", "ativo", "sucesso", "success" -> "ok"
        "pending", "pendente", "aguardando" -> "waiting"
        else -> status.trim().lowercase()
    }

    /**
     * Dashes become colons and only hex digits are counted; exactly 12 of them are regrouped into
     * pairs, e.g. "aa-bb-cc-dd-ee-ff" gives "AA:BB:CC:DD:EE:FF". Any other count returns the
     * uppercased, dash-replaced text unchanged, so blank input stays blank.
     */
    private fun normalizeLookupMac(raw: String): String {
        val upper = raw.trim().uppercase().replace('-', ':')
        val clean = upper.filter { it in '0'..'9' || it in 'A'..'F' }
        return if (clean.length == 12) clean.chunked(2).joinToString(":") else upper
    }

    /**
     * Tries the whole trimmed text as JSON first; if that fails it parses the slice from the first
     * '{' to the last '}', so a body with stray text before or after the object still works.
     * Returns null for blank input or when both attempts fail.
     */
    private fun parsePanelJson(raw: String): JSONObject? {
        val text = raw.trim().removePrefix("")
        if (text.isBlank()) return null
        // The return inside runCatching leaves the function on success; a parse exception is
        // swallowed and the slice attempt follows.
        runCatching { return JSONObject(text) }

        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start >= 0 && end > start) {
            return runCatching { JSONObject(text.substring(start, end + 1)) }.getOrNull()
        }
        return null
    }

    /**
     * Breadth-first search through wrapper keys (data, result, user, ...) keeping the object with
     * the highest payloadScore. A deeper child that ties a positive best score wins, so
     * {"data":{same keys}} prefers the inner object. JSON text stored under those keys is parsed
     * as an object too. Falls back to root when nothing scores higher.
     */
    private fun findPayloadObject(root: JSONObject): JSONObject {
        val keys = arrayOf(
            "data", "result", "payload", "response",
            "user", "usuario", "credentials", "credenciais",
            "account", "conta", "client", "cliente"
        )
        var best = root
        var bestScore = payloadScore(root)
        var bestDepth = 0
        // Identity-based set, so one JSONObject instance reached through two keys is scored and
        // queued once; objects parsed from strings are new instances each time.
        val visited = Collections.newSetFromMap(IdentityHashMap<JSONObject, Boolean>())
        val queue = ArrayDeque<Pair<JSONObject, Int>>()
        queue.add(root to 0)
        visited.add(root)

        while (queue.isNotEmpty()) {
            val (current, depth) = queue.removeFirst()
            // Objects at depth 3 were already scored when found, but their children are not
            // explored.
            if (depth >= 3) continue
            for (key in keys) {
                val child = when (val value = current.opt(key)) {
                    is JSONObject -> value
                    is String -> runCatching { JSONObject(value) }.getOrNull()
                    else -> null
                }
                if (child != null && visited.add(child)) {
                    val nextDepth = depth + 1
                    val childScore = payloadScore(child)
                    if (childScore > bestScore || (childScore == bestScore && childScore > 0 && nextDepth > bestDepth)) {
                        best = child
                        bestScore = childScore
                        bestDepth = nextDepth
                    }
                    queue.add(child to nextDepth)
                }
            }
        }
        return best
    }

    /**
     * Weighted presence check of field groups; each group adds once however many of its aliases
     * appear. Example: username, password and status score 20+20+4 = 44, while servers plus dns
     * score 55, so a server-bearing object beats a bare login object.
     */
    private fun payloadScore(obj: JSONObject): Int {
        var score = 0
        if (obj.has("dns") || obj.has("dns_selected") || obj.has("host")) score += 25
        if (obj.has("username") || obj.has("user") || obj.has("usuario")) score += 20
        if (obj.has("password") || obj.has("pass") || obj.has("senha")) score += 20
        if (obj.has("servers") || obj.has("server_list") || obj.has("servidores") || obj.has("multi_servers")) score += 30
        if (obj.has("dns_list") || obj.has("dnsList") || obj.has("dns_urls")) score += 10
        if (obj.has("mac_registered") || obj.has("mac_pending") || obj.has("mac_has_credentials")) score += 18
        if (obj.has("blocked") || obj.has("block_reason") || obj.has("force_login") || obj.has("logout")) score += 12
        if (obj.has("vencimento") || obj.has("expiration") || obj.has("expires_at")) score += 8
        if (obj.has("status") || obj.has("state")) score += 4
        return score
    }

    /**
     * Searches payload before root and keys in the given order. Blank strings are skipped so a
     * later alias can supply a value; numbers and booleans are returned as text. Returns empty
     * when nothing fits.
     */
    private fun firstString(root: JSONObject, payload: JSONObject, vararg keys: String): String {
        for (obj in arrayOf(payload, root)) {
            for (key in keys) {
                if (!obj.has(key) || obj.isNull(key)) continue
                val value = obj.opt(key)
                if (value is String && value.isNotBlank()) return value
                if (value is Number || value is Boolean) return value.toString()
            }
        }
        return ""
    }

    /**
     * Returns on the first non-null key found even when its value cannot be read, so an
     * unrecognised string like "maybe" gives null without trying later aliases or root. Numbers
     * count as true when non-zero after toInt.
     */
    private fun firstBoolean(root: JSONObject, payload: JSONObject, vararg keys: String): Boolean? {
        for (obj in arrayOf(payload, root)) {
            for (key in keys) {
                if (!obj.has(key) || obj.isNull(key)) continue
                val value = obj.opt(key)
                return when (value) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    is String -> when (value.trim().lowercase()) {
                        "1", "true", "sim", "yes", "on" -> true
                        "0", "false", "nao", "não", "no", "off" -> false
                        else -> null
                    }
                    else -> null
                }
            }
        }
        return null
    }

    /**
     * Numbers are truncated with toInt; strings are trimmed and parsed, and an unparsable string
     * is skipped so the next key can be tried. Returns 0 when nothing parses, which callers treat
     * as absent.
     */
    private fun firstInt(root: JSONObject, payload: JSONObject, vararg keys: String): Int {
        for (obj in arrayOf(payload, root)) {
            for (key in keys) {
                if (!obj.has(key) || obj.isNull(key)) continue
                when (val value = obj.opt(key)) {
                    is Number -> return value.toInt()
                    is String -> value.trim().toIntOrNull()?.let { return it }
                }
            }
        }
        return 0
    }


    /**
     * Same rules as firstInt for Long values, with 0L as the not-found result.
     */
    private fun firstLong(root: JSONObject, payload: JSONObject, vararg keys: String): Long {
        for (obj in arrayOf(payload, root)) {
            for (key in keys) {
                if (!obj.has(key) || obj.isNull(key)) continue
                when (val value = obj.opt(key)) {
                    is Number -> return value.toLong()
                    is String -> value.trim().toLongOrNull()?.let { return it }
                }
            }
        }
        return 0L
    }

    /**
     * Collects strings from root first, then the payload object, in key order, deduplicating while
     * keeping first-seen order. A value may be a JSON array, text holding a JSON array, or text
     * split on comma, semicolon or newline, e.g. "a.com; b.com,a.com" gives [a.com, b.com]. When
     * payload is root itself, its repeats are dropped.
     */
    private fun readStringList(root: JSONObject, vararg keys: String): List<String> {
        val out = LinkedHashSet<String>()
        for (obj in arrayOf(root, findPayloadObject(root))) {
            for (key in keys) {
                when (val value = obj.opt(key)) {
                    is JSONArray -> {
                        for (i in 0 until value.length()) {
                            value.optString(i).trim().trimEnd(*charArrayOf()).takeIf { it.isNotBlank() }?.let(out::add)
                        }
                    }
                    is String -> {
                        val text = value.trim()
                        if (text.startsWith("[")) {
                            // continue skips this key when the text starts with '[' but is not
                            // valid JSON; other keys are still read.
                            val arr = runCatching { JSONArray(text) }.getOrNull() ?: continue
                            for (i in 0 until arr.length()) {
                                arr.optString(i).trim().trimEnd(*charArrayOf()).takeIf { it.isNotBlank() }?.let(out::add)
                            }
                        } else {
                            text.split(',', ';', '\n')
                                .map { it.trim().trimEnd(*charArrayOf()) }
                                .filter { it.isNotBlank() }
                                .forEach(out::add)
                        }
                    }
                }
            }
        }
        return out.toList()
    }

    /**
     * A null versionName and any lookup failure both become an empty string.
     */
    private fun appVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (_: Throwable) {
        ""
    }

    /**
     * Builds the snapshot from PENDING_PREFS first, then the local user record, then
     * DeviceIdentity for the MAC. nome and whatsapp also try a second preferences file before the
     * user record. The user record is consulted only when the pending MAC is blank.
     */
    private fun captureDeviceSnapshot(context: Context): DeviceSnapshot {
        val app = context.applicationContext
        val pending = app.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
        val panel = app.getSharedPreferences("", Context.MODE_PRIVATE)

        var rawMac = pending.getString("mac", "").orEmpty()
        var nome = pending.getString("nome", "").orEmpty().ifBlank {
            panel.getString("nome_cliente", "").orEmpty()
        }
        var whatsapp = pending.getString("whatsapp", "").orEmpty().ifBlank {
            panel.getString("whatsapp", "").orEmpty()
        }

        // Only when no pending MAC exists; nome and whatsapp from the user record fill only fields
        // that are still blank.
        if (rawMac.isBlank()) {
            val localUser = try { UserDB.getInstance(app).get() } catch (_: Throwable) { null }
            rawMac = localUser?.get("mac").orEmpty()
            if (nome.isBlank()) nome = localUser?.get("nome_cliente").orEmpty()
            if (whatsapp.isBlank()) whatsapp = localUser?.get("whatsapp").orEmpty()
        }

        if (rawMac.isBlank()) {
            rawMac = try { DeviceIdentity.normalizedMac(app) } catch (_: Throwable) { "" }
        }

        // Normalized once here so every form built from this snapshot sends the same MAC format.
        val mac = normalizeLookupMac(rawMac)
        val androidId = try {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Throwable) {
            ""
        }
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        // Joins only non-blank parts, e.g. manufacturer "Maker" and model "Box 4" give "Maker Box
        // 4"; both blank gives an empty name.
        val deviceName = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()

        return DeviceSnapshot(
            mac = mac,
            nome = nome,
            whatsapp = whatsapp,
            deviceName = deviceName,
            deviceBrand = Build.BRAND.orEmpty(),
            deviceModel = Build.MODEL.orEmpty(),
            androidVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            appVersion = appVersion(app),
            androidId = androidId,
            deviceType = deviceType(app)
        )
    }

    /**
     * Writes every field except deviceType with apply, so the disk write is asynchronous; failures
     * are ignored. This overwrites the pending MAC that captureDeviceSnapshot reads first next
     * time.
     */
    private fun persistSnapshot(context: Context, snapshot: DeviceSnapshot) {
        try {
            context.applicationContext
                .getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("mac", snapshot.mac)
                .putString("nome", snapshot.nome)
                .putString("whatsapp", snapshot.whatsapp)
                .putString("device_name", snapshot.deviceName)
                .putString("device_brand", snapshot.deviceBrand)
                .putString("device_model", snapshot.deviceModel)
                .putString("android_version", snapshot.androidVersion)
                .putString("app_version", snapshot.appVersion)
                .putString("android_id", snapshot.androidId)
                .apply()
        } catch (_: Throwable) {}
    }

    /**
     * Returns the pending MAC when present, otherwise the normalized fallback, which is then saved
     * into PENDING_PREFS so later snapshots reuse it. Nothing is written when both are blank or
     * the pending MAC already wins.
     */
    fun preferredDeviceMac(context: Context, fallback: String = ""): String {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
        val pendingMac = normalizeLookupMac(prefs.getString("mac", "").orEmpty())
        val fallbackMac = normalizeLookupMac(fallback)
        val mac = pendingMac.ifBlank { fallbackMac }
        if (mac.isNotBlank() && mac != pendingMac) {
            prefs.edit().putString("mac", mac).apply()
        }
        return mac
    }

    /**
     * Clears the cached snapshot and resets both logout guards, reactivationInProgress and the
     * PanelSessionState guard, which reopens forceReactivation, forcarLogout and
     * clearPanelCredentialsOnLogout for another run.
     */
    fun clearPendingSnapshot(context: Context) {
        try {
            context.applicationContext
                .getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Throwable) {}
        reactivationInProgress.set(false)
        PanelSessionState.resetLogoutGuard()
    }

    /**
     * Builds the register_pending_device form, or clear_mac_credentials when clearCredentials is
     * true. The expected session token and credential signature come from a session snapshot taken
     * by the caller, and each call gets a new logout event id. Returns null when the URL or the
     * snapshot MAC is blank.
     */
    internal fun pendingRequest(
        snapshot: DeviceSnapshot,
        clearCredentials: Boolean,
        reason: String,
        panelSession: PanelSessionState.Snapshot
    ): Request? {
        val url = buildString {
            append(VxEndpointRuntime.Api.USERS_PANEL_API)
        }
        if (url.isBlank() || snapshot.mac.isBlank()) return null

        val form = FormBody.Builder()
            .add("api_action", if (clearCredentials) "clear_mac_credentials" else "register_pending_device")
            .add("mac", snapshot.mac)
            .add("device_type", snapshot.deviceType)
            .add("nome_cliente", snapshot.nome)
            .add("whatsapp", snapshot.whatsapp)
            .add("device_name", snapshot.deviceName)
            .add("device_brand", snapshot.deviceBrand)
            .add("device_model", snapshot.deviceModel)
            .add("android_version", snapshot.androidVersion)
            .add("app_version", snapshot.appVersion)
            .add("android_id", snapshot.androidId)
            .add("reason", reason)
            .add("expected_session_token", panelSession.token)
            .add("expected_credentials_signature", panelSession.credentialsSignature)
            .add("logout_event_id", PanelSessionState.newLogoutEventId())
            .build()

        return Request.Builder()
            .url(url)
            .post(form)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache, no-store, max-age=0")
            .apply {
                val appToken = VxEndpointRuntime.getAppToken()
                if (!appToken.isNullOrBlank()) header(VxEndpointRuntime.appTokenHeaderName(), appToken)
            }
            .build()
    }

    /**
     * Captures and persists the snapshot, then posts the registration from a worker thread. When
     * onDone is given it runs once on the main thread, after the request ends or after 2.5
     * seconds, whichever comes first. The session snapshot is read here, before the logout callers
     * wipe local state.
     */
    fun ensurePendingRegistration(
        context: Context,
        clearCredentials: Boolean = false,
        reason: String = "login_screen",
        onDone: (() -> Unit)? = null
    ) {
        val app = context.applicationContext
        val snapshot = captureDeviceSnapshot(app)
        val panelSession = PanelSessionState.snapshot(app)
        persistSnapshot(app, snapshot)
        // Shared by the timeout and the finally block; finishCallback's compareAndSet lets only
        // the first of them through.
        val callbackLock = AtomicBoolean(false)

        if (onDone != null) {
            try {
                // If posting the timeout fails, only the worker's finally block delivers the
                // callback.
                Handler(Looper.getMainLooper()).postDelayed({ finishCallback(onDone, callbackLock) }, 2_500L)
            } catch (_: Throwable) {}
        }

        // Network I/O cannot run on the main thread, so the request goes on its own thread.
        thread(start = true, isDaemon = false, name = "pending-device-register") {
            try {
                val req = pendingRequest(snapshot, clearCredentials, reason, panelSession)
                if (req == null) {
                    Log.w("MacPanelSync", "Cadastro pendente em background ignorado: URL ou MAC ausentes")
                    return@thread
                }

                panelHttp(app).newCall(req).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    var code = ""
                    var message = ""
                    try {
                        val root = parsePanelJson(raw)
                        if (root != null) {
                            // Reads code, falling back to status, and message, falling back to
                            // mensagem, both trimmed.
                            code = root.optString("code", root.optString("status", "")).trim()
                            message = root.optString("message", root.optString("mensagem", "")).trim()
                        }
                    } catch (_: Throwable) {
                        code = ""
                    }
                    // Counts as accepted on any 2xx status or when the body code is one of the
                    // listed success codes, so a success code on a non-2xx reply still counts.
                    // This only selects the log line.
                    val ok = response.isSuccessful || code == "PENDING_CREATED" || code == "PENDING_UPDATED" || code == "OK" || code == "SUCCESS"
                    if (ok) {
                        Log.i("MacPanelSync", "Cadastro pendente registrado no painel em Android puro. code=${code.ifBlank { "HTTP_${response.code}" }}. Resposta será interpretada.")
                    } else {
                        Log.w("MacPanelSync", "Cadastro pendente recusado no painel. HTTP=${response.code} code=${code.ifBlank { "ND" }} message=${message.ifBlank { "ND" }}; resposta será interpretada.")
                    }
                }
            } catch (e: Exception) {
                Log.w("MacPanelSync", "Falha no cadastro pendente: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // finally runs the callback on every path, including the early return when no
                // request could be built and any exception.
                onDone?.let { finishCallback(it, callbackLock) }
            }
        }
    }

    /** Hands the pending-registration callback to the main thread once, whichever path gets there first. */
    internal fun finishCallback(onDone: () -> Unit, callbackDone: AtomicBoolean) {
        // If posting to the main looper throws, onDone runs directly on the calling thread
        // instead.
        if (callbackDone.compareAndSet(false, true)) {
            try { Handler(Looper.getMainLooper()).post { onDone() } } catch (_: Throwable) { onDone() }
        }
    }

    /**
     * True only when a parsed moment is at or before nowMillis; blank, "0", "-", "null" and
     * unparsable text count as not expired. Numbers below 100,000,000,000 are seconds and get
     * scaled, e.g. 1000 becomes 1,000,000 ms; larger numbers are already milliseconds. Text is
     * tried against each pattern strictly in America/Sao_Paulo time, so a date-only value means
     * the start of that day there.
     */
    fun isExpirationExpired(rawValue: String, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val value = rawValue.trim()
        if (value.isBlank() || value == "0" || value == "-" || value.equals("null", true)) return false

        val epoch = value.toLongOrNull()?.let {
            when {
                // Zero or negative maps to 0, which the final check treats as not expired.
                it <= 0L -> 0L
                it < 100_000_000_000L -> it * 1000L
                else -> it
            }
        } ?: run {
            val patterns = arrayOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssX",
                "dd/MM/yyyy HH:mm:ss",
                "dd/MM/yyyy HH:mm",
                "yyyy-MM-dd",
                "dd/MM/yyyy"
            )

            // The first pattern that parses to a positive time wins.
            // SimpleDateFormat.parse(String) may stop before the end of the text, so patterns with
            // a time part come before date-only ones; otherwise the time would be silently
            // dropped. Non-lenient parsing rejects out-of-range fields such as month 13.
            patterns.firstNotNullOfOrNull { pattern ->
                try {
                    SimpleDateFormat(pattern, Locale.US).apply {
                        isLenient = false
                        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                    }.parse(value)?.time?.takeIf { it > 0L }
                } catch (_: Throwable) {
                    null
                }
            } ?: 0L
        }

        return epoch > 0L && epoch <= nowMillis
    }

    /**
     * Pushes a new expiration to AuthSessionManager and rewrites the local user record with it,
     * keeping the record's other fields. Blank input does nothing, and the database write is
     * skipped when there is no record or the value is unchanged.
     */
    private fun syncLocalExpiration(context: Context, rawValue: String) {
        val vencimento = rawValue.trim()
        if (vencimento.isBlank()) return
        val app = context.applicationContext

        try { AuthSessionManager.updateExpiration(app, vencimento) } catch (_: Throwable) {}

        try {
            val db = UserDB.getInstance(app)
            val current = db.get() ?: return
            val currentVencimento = current["vencimento"].orEmpty().trim()
            if (currentVencimento == vencimento) return

            db.salvar(
                current["mac"].orEmpty(),
                current["dns"].orEmpty(),
                current["username"].orEmpty(),
                current["password"].orEmpty(),
                vencimento,
                current["nome_cliente"].orEmpty(),
                current["whatsapp"].orEmpty()
            )
        } catch (_: Throwable) {}
    }

    /**
     * Sends a light device_pulse and classifies the reply: expired first, then any login-required
     * signal, then status ok as ACTIVE, else UNKNOWN. Along the way it stores any returned session
     * token, syncs the expiration locally and refreshes available servers when the active one is
     * allowed. No MAC gives LOGIN_REQUIRED without a request; any failure gives UNKNOWN.
     */
    fun fastSessionCheck(context: Context, macHint: String = ""): FastSessionState {
        val app = context.applicationContext
        try { VxEndpointRuntime.init(app) } catch (_: Throwable) {}

        return try {
            val snapshot = captureDeviceSnapshot(app)
            // The snapshot MAC wins; macHint is used only when the snapshot has none.
            val mac = snapshot.mac.ifBlank { normalizeLookupMac(macHint) }
            if (mac.isBlank()) return FastSessionState.LOGIN_REQUIRED

            val form = FormBody.Builder()
                .add("api_action", "device_pulse")
                .add("mac", mac)
                .add("device_type", snapshot.deviceType)
                .add("session_token", PanelSessionState.snapshot(app).token)
                .add("device_name", snapshot.deviceName)
                .add("device_brand", snapshot.deviceBrand)
                .add("device_model", snapshot.deviceModel)
                .add("android_version", snapshot.androidVersion)
                .add("app_version", snapshot.appVersion)
                .add("android_id", snapshot.androidId)
                .add("nome_cliente", snapshot.nome)
                .add("whatsapp", snapshot.whatsapp)
                .build()

            val request = Request.Builder()
                .url(VxEndpointRuntime.Api.USERS_PANEL_API)
                .post(form)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .apply {
                    val appToken = VxEndpointRuntime.getAppToken()
                    if (!appToken.isNullOrBlank()) header(VxEndpointRuntime.appTokenHeaderName(), appToken)
                }
                .build()

            quickPanelHttp(app).newCall(request).execute().use { response ->
                val raw = response.body?.string()
                // An empty or non-JSON body yields UNKNOWN rather than a login demand.
                val root = parsePanelJson(raw.orEmpty()) ?: return FastSessionState.UNKNOWN
                val payload = findPayloadObject(root)
                // updateToken receives whatever the reply carries, which may be blank.
                PanelSessionState.updateToken(app, firstString(root, payload, "session_token"))
                val status = normalizeStatus(firstString(root, payload, "status", "state"))
                val registered = firstBoolean(root, payload, "mac_registered", "registered", "cadastrado")
                val hasCredentials = firstBoolean(root, payload, "mac_has_credentials", "has_credentials")
                val pending = firstBoolean(root, payload, "mac_pending", "pending", "pendente")
                val awaitingActivation = pending != true && hasCredentials != false && hasCredentials == null && status == "waiting"
                val blockReason = firstString(root, payload, "block_reason", "reason").trim().lowercase()
                val servers = try { MultiServerManager.parseFromResponse(root) } catch (_: Throwable) { emptyList() }
                // A missing or zero count falls back to the parsed list size, so the completeness
                // check below then passes whenever servers parse.
                val expectedServerCount = firstInt(root, payload, "server_count", "servers_count", "total_servers", "servidores_total")
                    .takeIf { it > 0 }
                    ?: servers.size
                // The list is trusted only when non-empty and at least as long as advertised, e.g.
                // 2 parsed of an advertised 3 is not trusted: no sync happens and it never counts
                // as a credential mismatch.
                val serverListOk = servers.isNotEmpty() && (expectedServerCount <= 0 || servers.size >= expectedServerCount)
                val switchingNow = MultiServerManager.isServerSwitchSettling(app)
                // activeCredentialsAreAllowed is consulted only for a trusted list, and only then
                // are the panel's servers synced as available.
                val activeServerOk = serverListOk && MultiServerManager.activeCredentialsAreAllowed(app, servers)
                if (activeServerOk) {
                    MultiServerManager.syncAvailableFromPanel(app, servers)
                }
                // With a trusted list, a mismatch means the active credentials are not allowed and
                // no server switch is settling. A partial list never counts. With no servers, the
                // panel and stored signatures are compared case-insensitively, only when both are
                // non-blank and no switch is settling.
                val credentialsDiffer = when {
                    serverListOk -> !activeServerOk && !switchingNow
                    servers.isNotEmpty() -> false
                    else -> {
                        val panelCredentialSignature = firstString(root, payload, "credentials_signature", "credential_signature", "credentials_hash").trim()
                        val storedCredentialSignature = MultiServerManager.credentialsSignature(app)
                        !switchingNow && panelCredentialSignature.isNotBlank() && storedCredentialSignature.isNotBlank() &&
                            !panelCredentialSignature.equals(storedCredentialSignature, ignoreCase = true)
                    }
                }
                val expiration = firstString(root, payload, "vencimento", "expiration", "expires_at").trim()
                // Any one of: status expired, block reason expired, or an expiration value already
                // in the past.
                val expired = status == "expired" || blockReason == "expired" || isExpirationExpired(expiration)
                if (expiration.isNotBlank()) syncLocalExpiration(app, expiration)

                // && binds tighter than ||, so the registered/hasCredentials pair triggers login
                // only when both are explicitly false; a null for either one does not.
                val loginRequired = firstBoolean(root, payload, "logout", "force_logout") == true ||
                        firstBoolean(root, payload, "force_login", "login_required") == true ||
                        blockReason in setOf("user_deleted", "credentials_removed", "mac_not_registered", "device_removed", "account_removed") ||
                        registered == false && hasCredentials == false || credentialsDiffer

                // Order matters: an expired account reports EXPIRED even when the panel also asks
                // for logout.
                when {
                    expired -> FastSessionState.EXPIRED
                    loginRequired -> FastSessionState.LOGIN_REQUIRED
                    status == "ok" -> FastSessionState.ACTIVE
                    else -> FastSessionState.UNKNOWN
                }
            }
        } catch (e: Throwable) {
            Log.w("MacPanelSync", "Falha no device_pulse: ${e.javaClass.simpleName}: ${e.message}")
            FastSessionState.UNKNOWN
        }
    }

    /**
     * Tears down the local session and opens LoginActivity flagged for reactivation; only the
     * caller that wins reactivationInProgress proceeds. The clear_mac_credentials registration is
     * started before local stores are wiped, so its form still carries the old session token and
     * signature. Each cleanup step has its own try so one failure does not stop the rest.
     */
    fun forceReactivation(
        context: Context,
        mensagem: String,
        reason: String,
        clearRemoteCredentials: Boolean = true
    ) {
        val app = context.applicationContext
        if (!reactivationInProgress.compareAndSet(false, true)) return

        val snapshot = captureDeviceSnapshot(app)
        persistSnapshot(app, snapshot)
        ensurePendingRegistration(app, clearCredentials = true, reason = reason)

        // Marked logged out before the local stores are cleared below.
        PanelSessionState.markLoggedOut(app)
        try { SharedPlayerManager.release() } catch (_: Throwable) {}
        try { UserDB.getInstance(app).limpar() } catch (_: Throwable) {}
        try { MultiServerManager.clearAll(app) } catch (_: Throwable) {}
        try { AuthSessionManager.clearSession(app, true) } catch (_: Throwable) {}
        try { app.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Throwable) {}
        try { PanelProfileManager.clearAccountCache(app) } catch (_: Throwable) {}

        // NEW_TASK is needed to start an activity from the application context, and with
        // CLEAR_TASK it drops the existing back stack.
        val intent = Intent(app, LoginActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            putExtra("mensagem", mensagem)
            putExtra("force_clean_login", true)
            putExtra("reactivation_pending", true)
            putExtra("pending_reason", reason)
        }
        try {
            // Started from the main thread through a posted runnable; if the handler cannot be
            // created, the start is attempted directly on this thread.
            Handler(Looper.getMainLooper()).post {
                try {
                    app.startActivity(intent)
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {
            try { app.startActivity(intent) } catch (_: Throwable) {}
        }
    }

    /**
     * Uses the complete profiles when the reply parsed any servers (incomplete ones are dropped,
     * possibly leaving none); otherwise builds one primary profile from the flat dns, username and
     * password when all three exist; otherwise empty.
     */
    private fun panelServers(result: LookupResult): List<MultiServerManager.ServerProfile> {
        return when {
            result.servers.isNotEmpty() -> result.servers.filter { it.isComplete() }
            result.dns.isNotBlank() && result.username.isNotBlank() && result.password.isNotBlank() -> listOf(
                MultiServerManager.ServerProfile(
                    "panel_primary",
                    "Servidor principal",
                    result.dns,
                    result.username,
                    result.password,
                    true
                )
            )
            else -> emptyList()
        }
    }

    /**
     * True when the panel's credentials no longer match this device. A trusted server list gives
     * true only when the active credentials are not allowed and no switch is settling, else it
     * syncs servers and gives false; a partial list gives false. Without servers, stored and
     * remote signatures are compared when both exist, then the local user record's fields. No
     * local record gives true; incomplete remote fields give false.
     */
    fun panelCredentialsChanged(context: Context, result: LookupResult): Boolean {
        val app = context.applicationContext
        val serverList = panelServers(result)
        val expectedServerCount = result.serverCount

        if (serverList.isNotEmpty() && (expectedServerCount <= 0 || serverList.size >= expectedServerCount)) {
            val activeServerOk = MultiServerManager.activeCredentialsAreAllowed(app, serverList)
            if (activeServerOk) {
                MultiServerManager.syncAvailableFromPanel(app, serverList)
                return false
            }
            return !MultiServerManager.isServerSwitchSettling(app)
        }

        // A partial list is too little to judge, so no change is reported.
        if (serverList.isNotEmpty()) return false

        val panelSignature = MultiServerManager.credentialsSignature(app)
        val remoteSignature = result.credentialsSignature.trim()
        if (!MultiServerManager.isServerSwitchSettling(app) && panelSignature.isNotBlank() && remoteSignature.isNotBlank()) {
            return !panelSignature.equals(remoteSignature, ignoreCase = true)
        }

        val local = try { UserDB.getInstance(app).get() } catch (_: Exception) { null } ?: return true
        val localDns = local["dns"].orEmpty().trim().trimEnd(*charArrayOf())
        val localUsername = local["username"].orEmpty().trim()
        val localPassword = local["password"].orEmpty()
        if (result.dns.isBlank() || result.username.isBlank() || result.password.isBlank()) return false
        // DNS is compared trimmed and case-insensitively, username trimmed, password exactly.
        return result.dns.trim().trimEnd(*charArrayOf()).equals(localDns, ignoreCase = true) == false ||
            result.username.trim() != localUsername || result.password != localPassword
    }

    /**
     * Applies a LookupResult locally and returns true when it redirected the user, false when the
     * session stays. Checks run in a fixed order: no usable local session, expiry, strong remote
     * logout, block, then credential change; only status ok reaches the branding, profile and
     * user-record refresh.
     */
    fun enforcePanelState(context: Context, result: LookupResult): Boolean {
        val app = context.applicationContext
        val hasSavedAccess = try {
            SessionPersistenceGuard.hasUsableSession(app)
        } catch (_: Throwable) {
            false
        }

        // Read before any teardown so the ok branch can compare against it; it may be null.
        val local = try { UserDB.getInstance(app).get() } catch (_: Exception) { null }

        if (!hasSavedAccess) {
            forcarLogout(app, "Acesso local incompleto. Faça login novamente.")
            return true
        }

        // Only an ok reply carrying a token updates it, unlike fastSessionCheck, which stores
        // whatever comes back.
        if (result.status == "ok" && result.sessionToken.isNotBlank()) {
            PanelSessionState.updateToken(app, result.sessionToken)
        }

        val expired =
            result.status == "expired" ||
            result.blockReason == "expired" ||
            isExpirationExpired(result.vencimento)

        if (expired) {
            syncLocalExpiration(app, result.vencimento)
            forcarLogout(
                app,
                result.message.ifBlank { "Sua conta está vencida. Faça login após a renovação." },
                sessionExpired = true
            )
            return true
        }

        // Same reason set as the login check in fastSessionCheck, but matched here against reason
        // rather than blockReason.
        val strongRemoteLogout =
            result.logout || result.forceLogin ||
                result.reason.trim().lowercase() in setOf("user_deleted", "credentials_removed", "mac_not_registered", "device_removed", "account_removed")

        if (strongRemoteLogout) {
            forceReactivation(
                app,
                mensagem = result.message.ifBlank { "DNS, usuário ou senha removidos. Aguarde uma nova ativação." },
                reason = result.reason.ifBlank { if (result.logout) "user_deleted" else "panel_logout" },
                clearRemoteCredentials = true
            )
            return true
        }

        // Blocking is checked after the logout checks, so a blocked reply that also sets logout or
        // force_login goes to reactivation instead.
        if (
            result.status == "inactive" ||
            result.blocked ||
            result.blockReason == "tv_blocked" ||
            result.blockReason == "inactive"
        ) {
            forcarBloqueio(
                app,
                mensagem = result.blockMessage.ifBlank { "Acesso bloqueado pelo painel." },
                raw = result.raw
            )
            return true
        }

        if (result.status == "ok") {
            if (panelCredentialsChanged(app, result)) {
                forceReactivation(
                    app,
                    mensagem = "DNS, usuário ou senha foram alterados no painel. Entrando novamente com os dados atualizados.",
                    reason = "credentials_changed",
                    clearRemoteCredentials = true
                )
                return true
            }
            try {
                // The logo version is raw logo_version, falling back to logo_updated_at, and 0
                // when raw is null.
                PanelBrandingManager.updateRemoteBranding(
                    app,
                    result.revendedorId,
                    result.logoUrl,
                    result.raw?.optLong("logo_version", result.raw.optLong("logo_updated_at", 0L)) ?: 0L
                )
            } catch (_: Exception) {}

            try {
                PanelProfileManager.applyRemoteProfile(
                    app,
                    result.lookupMac,
                    result.nome,
                    result.whatsapp,
                    result.profileImageUrl,
                    result.profileUpdatedAt
                )
            } catch (_: Exception) {}
            if (local != null) {
                val localVencimento = local["vencimento"].orEmpty().trim()
                // Blank remote values keep the local ones, so a sparse reply never erases the
                // stored name, WhatsApp or expiration; the record is rewritten, with its local
                // credentials unchanged, only when one of the three differs.
                val remoteVencimento = result.vencimento.trim().ifBlank { localVencimento }
                val remoteNome = result.nome.ifBlank { local["nome_cliente"].orEmpty() }
                val remoteWhatsapp = result.whatsapp.ifBlank { local["whatsapp"].orEmpty() }

                if (
                    remoteVencimento != localVencimento ||
                    remoteNome != local["nome_cliente"].orEmpty() ||
                    remoteWhatsapp != local["whatsapp"].orEmpty()
                ) {
                    try {
                        val db = UserDB.getInstance(app)
                        db.salvar(
                            local["mac"].orEmpty(),
                            local["dns"].orEmpty(),
                            local["username"].orEmpty(),
                            local["password"].orEmpty(),
                            remoteVencimento,
                            remoteNome,
                            remoteWhatsapp
                        )

                        if (remoteVencimento.isNotBlank()) {
                            AuthSessionManager.updateExpiration(app, remoteVencimento)
                        }
                    } catch (_: Exception) {}
                }
            }
            return false
        }

        return false
    }

    /**
     * Background session guard. Without usable saved access it enforces a synthetic result, which
     * logs out, and reports false. An ACTIVE pulse reports true at once without a full lookup.
     * Otherwise lookupSync runs, with a synthetic fallback on failure, and enforcePanelState
     * decides. onComplete, always posted to the main thread, gets true only when the session was
     * left in place.
     */
    fun verifyCurrentSessionAsync(context: Context, onComplete: ((Boolean) -> Unit)? = null) {
        val app = context.applicationContext
        thread(start = true, isDaemon = true, name = "panel-session-guard") {
            try {
                val snapshot = captureDeviceSnapshot(app)
                persistSnapshot(app, snapshot)

                val hasSavedAccess = try {
                    SessionPersistenceGuard.hasUsableSession(app)
                } catch (_: Throwable) {
                    false
                }

                if (!hasSavedAccess) {
                    // enforcePanelState sees no usable session and calls forcarLogout with this
                    // message before reading any other field.
                    enforcePanelState(app, LookupResult(
                        status = "waiting",
                        macRegistered = false,
                        macPending = false,
                        macHasCredentials = false,
                        forceLogin = false,
                        logout = false,
                        reason = "local_identity_incomplete",
                        message = "Acesso local incompleto. Faça login novamente.",
                        dns = "",
                        dnsList = emptyList(),
                        servers = emptyList(),
                        username = "",
                        password = "",
                        vencimento = "",
                        nome = snapshot.nome,
                        whatsapp = snapshot.whatsapp,
                        profileImageUrl = "",
                        profileUpdatedAt = 0L,
                        blocked = false,
                        blockReason = "",
                        blockTitle = "",
                        blockMessage = "",
                        blockQrUrl = "",
                        blockLogoUrl = "",
                        blockShowQr = false,
                        revendedorId = 0,
                        logoUrl = "",
                        serverCount = 0,
                        serversUpdatedAt = 0L,
                        credentialsSignature = "",
                        sessionToken = "",
                        lookupMac = snapshot.mac,
                        raw = null
                    ))
                    Handler(Looper.getMainLooper()).post { onComplete?.invoke(false) }
                    return@thread
                }

                // snapshot.mac is only a hint; fastSessionCheck captures its own snapshot, which
                // normally yields the same MAC.
                val pulseState = fastSessionCheck(app, snapshot.mac)
                val result = when (pulseState) {
                    FastSessionState.ACTIVE -> {
                        Handler(Looper.getMainLooper()).post { onComplete?.invoke(true) }
                        return@thread
                    }
                    // If the lookup fails, status expired sends enforcePanelState down the expiry
                    // branch; vencimento is blank, so syncLocalExpiration leaves local data alone.
                    FastSessionState.EXPIRED -> lookupSync(app, snapshot.mac) ?: LookupResult(
                        status = "expired",
                        macRegistered = false,
                        macPending = false,
                        macHasCredentials = false,
                        forceLogin = false,
                        logout = false,
                        reason = "device_pulse_expired",
                        message = "Sua conta está vencida. Faça login após a renovação.",
                        dns = "",
                        dnsList = emptyList(),
                        servers = emptyList(),
                        username = "",
                        password = "",
                        vencimento = "",
                        nome = snapshot.nome,
                        whatsapp = snapshot.whatsapp,
                        profileImageUrl = "",
                        profileUpdatedAt = 0L,
                        blocked = false,
                        blockReason = "expired",
                        blockTitle = "Acesso expirado",
                        blockMessage = "Sua conta está vencida. Faça login após a renovação.",
                        blockQrUrl = "",
                        blockLogoUrl = "",
                        blockShowQr = false,
                        revendedorId = 0,
                        logoUrl = "",
                        serverCount = 0,
                        serversUpdatedAt = 0L,
                        credentialsSignature = "",
                        sessionToken = "",
                        lookupMac = snapshot.mac,
                        raw = null
                    )
                    // If the lookup fails, LOGIN_REQUIRED still ends in reactivation because
                    // forceLogin is set in the fallback, while UNKNOWN keeps the session, since a
                    // waiting status with no flags passes every check.
                    FastSessionState.LOGIN_REQUIRED,
                    FastSessionState.UNKNOWN -> lookupSync(app, snapshot.mac) ?: LookupResult(
                        status = "waiting",
                        macRegistered = false,
                        macPending = false,
                        macHasCredentials = false,
                        forceLogin = pulseState == FastSessionState.LOGIN_REQUIRED,
                        logout = false,
                        reason = "session_guard_inconclusive",
                        message = "Sessão local mantida. Aguardando validação do painel.",
                        dns = "",
                        dnsList = emptyList(),
                        servers = emptyList(),
                        username = "",
                        password = "",
                        vencimento = "",
                        nome = snapshot.nome,
                        whatsapp = snapshot.whatsapp,
                        profileImageUrl = "",
                        profileUpdatedAt = 0L,
                        blocked = false,
                        blockReason = "",
                        blockTitle = "",
                        blockMessage = "",
                        blockQrUrl = "",
                        blockLogoUrl = "",
                        blockShowQr = false,
                        revendedorId = 0,
                        logoUrl = "",
                        serverCount = 0,
                        serversUpdatedAt = 0L,
                        credentialsSignature = "",
                        sessionToken = "",
                        lookupMac = snapshot.mac,
                        raw = null
                    )
                }

                val enforced = enforcePanelState(app, result)
                // enforced is true when the user was redirected, so the callback receives false in
                // that case.
                Handler(Looper.getMainLooper()).post { onComplete?.invoke(!enforced) }
            } catch (e: Exception) {
                Log.w("MacPanelSync", "Falha ao validar sessão: ${e.message}")
                Handler(Looper.getMainLooper()).post { onComplete?.invoke(false) }
            }
        }
    }

    /**
     * Runs the session guard without a completion callback.
     */
    fun syncFromPanel(context: Context) {
        verifyCurrentSessionAsync(context)
    }

    /**
     * User-initiated logout. onDone is always called: at once on this thread when another teardown
     * already holds a guard, otherwise once after the clear request finishes or 2.5 s pass. The
     * clear request reads the session before the local wipe below, and markLoggedOut runs last.
     */
    fun clearPanelCredentialsOnLogout(context: Context, onDone: (() -> Unit)? = null) {
        val app = context.applicationContext
        if (!reactivationInProgress.compareAndSet(false, true)) {
            onDone?.invoke()
            return
        }
        // Proceeds only when PanelSessionState also grants a logout.
        if (!PanelSessionState.beginLogout()) {
            onDone?.invoke()
            return
        }

        ensurePendingRegistration(
            app,
            clearCredentials = true,
            reason = "app_logout",
            onDone = {
                onDone?.invoke()
            }
        )

        try { SharedPlayerManager.release() } catch (_: Throwable) {}
        try { UserDB.getInstance(app).limpar() } catch (_: Throwable) {}
        try { MultiServerManager.clearAll(app) } catch (_: Throwable) {}
        try { AuthSessionManager.clearSession(app, true) } catch (_: Throwable) {}
        try { app.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Throwable) {}
        try { PanelProfileManager.clearAccountCache(app) } catch (_: Throwable) {}
        try { VxCoreStartupPreloader.clear() } catch (_: Throwable) {}
        PanelSessionState.markLoggedOut(app)
    }

    /**
     * Logout for expired or unusable sessions, guarded like the other teardowns. It queues a clear
     * request tagged expired or panel_logout, wipes local stores, marks the session logged out and
     * opens LoginActivity with session_expired set. Unlike forceReactivation it starts the
     * activity on the calling thread and does not release the shared player.
     */
    fun forcarLogout(context: Context, mensagem: String, sessionExpired: Boolean = false) {
        val app = context.applicationContext
        if (!reactivationInProgress.compareAndSet(false, true)) return

        if (!PanelSessionState.beginLogout()) return

        try { persistSnapshot(app, captureDeviceSnapshot(app)) } catch (_: Throwable) {}
        ensurePendingRegistration(app, true, if (sessionExpired) "expired" else "panel_logout")
        try { UserDB.getInstance(app).limpar() } catch (_: Exception) {}
        try { MultiServerManager.clearAll(app) } catch (_: Exception) {}
        try { AuthSessionManager.clearSession(app, true) } catch (_: Exception) {}
        try { app.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try { PanelProfileManager.clearAccountCache(app) } catch (_: Exception) {}
        try { VxCoreStartupPreloader.clear() } catch (_: Exception) {}
        PanelSessionState.markLoggedOut(app)
        val intent = Intent(app, LoginActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            putExtra("mensagem", mensagem)
            putExtra("session_expired", sessionExpired)
            putExtra("force_clean_login", true)
        }
        try { app.startActivity(intent) } catch (_: Exception) {}
    }

    /**
     * Opens DeviceBlockedActivity with fields from raw, each with a fallback: block_message to
     * mensagem, block_background to maintenance_background, block_logo_url to logo,
     * block_qrcode_payload to block_qrcode_url. If the activity cannot start, it falls back to a
     * forced logout with the same message.
     */
    fun forcarBloqueio(context: Context, mensagem: String, raw: JSONObject? = null) {
        val app = context.applicationContext
        val intent = Intent(app, DeviceBlockedActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            // optString returns an empty string for a missing key, so ifBlank { null } turns both
            // absent and blank values into null for the elvis fallback.
            putExtra("block_title", raw?.optString("block_title")?.ifBlank { null } ?: "Acesso bloqueado")
            putExtra("block_message", raw?.optString("block_message")?.ifBlank { null } ?: mensagem)
            putExtra("background", raw?.optString("block_background")?.ifBlank { null } ?: raw?.optString("maintenance_background").orEmpty())
            putExtra("logo", raw?.optString("block_logo_url")?.ifBlank { null } ?: raw?.optString("logo").orEmpty())
            putExtra("block_qrcode_url", raw?.optString("block_qrcode_payload")?.ifBlank { null } ?: raw?.optString("block_qrcode_url").orEmpty())
            putExtra("block_show_qrcode", raw?.optBoolean("block_show_qrcode", true) ?: true)
            putExtra("block_reason", raw?.optString("block_reason").orEmpty())
        }
        try {
            app.startActivity(intent)
        } catch (_: Exception) {
            forcarLogout(app, mensagem)
        }
    }

    /**
     * Passes the lookup's raw JSON on; a null result opens the screen with defaults and the given
     * message.
     */
    fun abrirTelaBloqueio(context: Context, mensagem: String, result: LookupResult? = null) {
        forcarBloqueio(context, mensagem, result?.raw)
    }
}
