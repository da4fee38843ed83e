/*
 * Stores an IPTV account login in the private "iptv" SharedPreferences and checks it against the
 * server's player_api endpoint. Stored host, user and password are passed through
 * XtreamEndpoint.resolve on every read and write, so callers always see the same normalized form
 * that saveSession writes. validateWithPlayerApi tries each base from
 * XtreamEndpoint.candidateBases, finds the user_info block in several JSON layouts and returns a
 * ValidationResult. validateSavedSession chains getSavedCredentials, that check and saveSession,
 * so a successful check refreshes the stored host and the last-validated timestamp that
 * hasRecentValidatedSession reads. Validation uses OkHttp's blocking execute, so it holds the
 * calling thread for the whole request.
 */
package com.pribenia.flix

import android.content.Context
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable fields of its own; all session state lives in the SharedPreferences file, so
 * every method rereads it and concurrent callers see whatever was last applied.
 */
object AuthSessionManager {
    private const val PREFS_NAME = "iptv"
    private const val KEY_HOST = "host"
    private const val KEY_USER = "user"
    private const val KEY_PASS = "pass"
    private const val KEY_DNS_LIST = "dns_list"
    private const val KEY_NOME = "nome_cliente"
    private const val KEY_WHATSAPP = "whatsapp"
    /**
     * The expiration text and validated-at timestamp are written by saveSession and
     * updateExpiration and removed by clearSession with the other session keys.
     */
    private const val KEY_LAST_EXPIRATION_TEXT = "last_expiration_text"
    private const val KEY_LAST_VALIDATED_AT = "last_validated_at"

    data class Credentials(
        val dns: String,
        val username: String,
        val password: String,
        val dnsListJson: String = "[]",
        val nome: String = "",
        val whatsapp: String = "",
        val vencimento: String = ""
    ) {
        /**
         * Recomputed from dnsListJson on every access. A blank string is read as an empty array,
         * and malformed JSON yields an empty list instead of throwing.
         */
        val dnsList: ArrayList<String>
            get() = try {
                val list = ArrayList<String>()
                val arr = JSONArray(if (dnsListJson.isBlank()) "[]" else dnsListJson)
                for (i in 0 until arr.length()) {
                    list.add(arr.optString(i))
                }
                XtreamEndpoint.normalizeDnsList(list).let { ArrayList(it) }
            } catch (_: Exception) {
                ArrayList()
            }

        /**
         * Only the three connection fields count; an empty DNS list, name or whatsapp still makes
         * the credentials complete.
         */
        fun isComplete(): Boolean {
            return dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()
        }
    }

    /**
     * Every result built in this object sets isExpired to false, so an expiry reaches callers only
     * through expirationText.
     */
    data class ValidationResult(
        val isAuthenticated: Boolean,
        val isExpired: Boolean,
        val expirationText: String = "",
        val message: String = "",
        val resolvedDns: String = "",
        /** Falha sem rejeição explícita das credenciais (HTTP 401/403 ou auth recusado). */
        val isTransientFailure: Boolean = false
    )

    /**
     * With a context, the app's Xtream builder from AppHttpClientFactory is used; without one, a
     * plain OkHttp builder. The timeouts below are applied afterwards and replace any the factory
     * set. callTimeout caps each candidate request at 25 seconds, so a full validation can take up
     * to 25 seconds per candidate base.
     */
    private fun buildClient(context: Context?): OkHttpClient {
        val builder = if (context != null) {
            AppHttpClientFactory.newXtreamBuilder(context.applicationContext)
        } else {
            OkHttpClient.Builder()
        }
        return builder
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Missing keys read as empty strings and the DNS list defaults to "[]". Name, whatsapp and
     * expiration text are trimmed here.
     */
    fun getSavedCredentials(context: Context): Credentials {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val connection = XtreamEndpoint.resolve(
            prefs.getString(KEY_HOST, "").orEmpty(),
            prefs.getString(KEY_USER, "").orEmpty(),
            prefs.getString(KEY_PASS, "").orEmpty()
        )
        return Credentials(
            dns = connection.baseUrl,
            username = connection.username,
            password = connection.password,
            dnsListJson = prefs.getString(KEY_DNS_LIST, "[]").orEmpty(),
            nome = prefs.getString(KEY_NOME, "").orEmpty().trim(),
            whatsapp = prefs.getString(KEY_WHATSAPP, "").orEmpty().trim(),
            vencimento = prefs.getString(KEY_LAST_EXPIRATION_TEXT, "").orEmpty().trim()
        )
    }

    fun hasValidSavedCredentials(context: Context): Boolean {
        return getSavedCredentials(context).isComplete()
    }

    /** Timestamp da última validação bem-sucedida na Xtream ou salvamento de sessão. */
    fun getLastValidatedAt(context: Context): Long {
        // Returns 0 when no session was ever saved or after clearSession;
        // hasRecentValidatedSession treats 0 as never validated.
        return context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_VALIDATED_AT, 0L)
    }

    /** Credenciais completas com validação recente (por padrão até 30 dias). */
    fun hasRecentValidatedSession(context: Context, maxAgeMs: Long = 30L * 24L * 60L * 60L * 1000L): Boolean {
        // The default age is 30 days, 2,592,000,000 ms; the literals are Long because the same
        // product in Int overflows past 2,147,483,647. A session stamped 31 days ago differs by
        // 2,678,400,000 ms and fails the check.
        if (!hasValidSavedCredentials(context)) return false
        val last = getLastValidatedAt(context)
        if (last <= 0L) return false
        return System.currentTimeMillis() - last <= maxAgeMs
    }

    /**
     * Every save stamps the current time as the last validation, even when the caller has not run
     * validateWithPlayerApi.
     */
    fun saveSession(
        context: Context,
        dns: String,
        username: String,
        password: String,
        dnsListJson: String = "[]",
        nome: String = "",
        whatsapp: String = "",
        expirationText: String = ""
    ) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val resolved = XtreamEndpoint.resolve(dns, username, password)
        val nDns = resolved.baseUrl
        val nUser = resolved.username
        val nPass = resolved.password
        val previous = XtreamEndpoint.resolve(
            prefs.getString(KEY_HOST, "").orEmpty(),
            prefs.getString(KEY_USER, "").orEmpty(),
            prefs.getString(KEY_PASS, "").orEmpty()
        )

        // Any change of account base, user or password clears the EPG cache before the new values
        // are written, so guide data from the previous account is not reused.
        if (
            !XtreamEndpoint.sameAccountBase(previous.baseUrl, nDns) ||
            previous.username != nUser ||
            previous.password != nPass
        ) {
            EpgManager.clearCache()
        }

        prefs.edit()
            .putString(KEY_HOST, nDns)
            .putString(KEY_USER, nUser)
            .putString(KEY_PASS, nPass)
            .putString(KEY_DNS_LIST, normalizeDnsJson(dnsListJson, nDns))
            .putString(KEY_NOME, nome.trim())
            .putString(KEY_WHATSAPP, whatsapp.trim())
            .putString(KEY_LAST_EXPIRATION_TEXT, expirationText)
            .putLong(KEY_LAST_VALIDATED_AT, System.currentTimeMillis())
            .apply()
    }

    fun updateExpiration(context: Context, expirationText: String) {
        val value = expirationText.trim()
        // Blank input changes nothing, including the timestamp.
        if (value.isBlank()) return
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_EXPIRATION_TEXT, value)
            .putLong(KEY_LAST_VALIDATED_AT, System.currentTimeMillis())
            .apply()
    }

    fun clearSession(context: Context, clearCacheFlags: Boolean = false) {
        // The EPG cache is cleared on every call, whether or not a session was stored.
        EpgManager.clearCache()
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.remove(KEY_HOST)
        editor.remove(KEY_USER)
        editor.remove(KEY_PASS)
        editor.remove(KEY_DNS_LIST)
        editor.remove(KEY_NOME)
        editor.remove(KEY_WHATSAPP)
        editor.remove(KEY_LAST_EXPIRATION_TEXT)
        editor.remove(KEY_LAST_VALIDATED_AT)
        // These download and cache status keys share the same preferences file, so they are reset
        // in the same apply as the session keys.
        if (clearCacheFlags) {
            editor.putBoolean("cache_pronto", false)
            editor.putBoolean("download_running", false)
            editor.putString("download_phase", "")
            editor.putInt("download_percent", 0)
            editor.remove("download_error")
        }
        editor.apply()
    }

    /**
     * Incomplete credentials return without any network call. A failed validation leaves the
     * stored session and its timestamp untouched.
     */
    fun validateSavedSession(context: Context): ValidationResult {
        val creds = getSavedCredentials(context)
        if (!creds.isComplete()) {
            return ValidationResult(
                isAuthenticated = false,
                isExpired = false,
                message = "Credenciais incompletas"
            )
        }
        val baseResult = validateWithPlayerApi(
            context,
            creds.dns,
            creds.username,
            creds.password
        )
        if (baseResult.isAuthenticated && !baseResult.isExpired) {
            // On success the server-reported base from resolvedDns replaces the stored host,
            // falling back to the saved one when it is blank.
            saveSession(
                context = context,
                dns = baseResult.resolvedDns.ifBlank { creds.dns },
                username = creds.username,
                password = creds.password,
                dnsListJson = creds.dnsListJson,
                nome = creds.nome,
                whatsapp = creds.whatsapp,
                expirationText = baseResult.expirationText
            )
        }
        return baseResult
    }

    /**
     * Without a context the request uses a plain OkHttp client instead of the app's Xtream
     * builder.
     */
    fun validateWithPlayerApi(dns: String, username: String, password: String): ValidationResult {
        return validateWithPlayerApi(null, dns, username, password)
    }

    fun validateWithPlayerApi(
        context: Context?,
        dns: String,
        username: String,
        password: String
    ): ValidationResult {
        val resolved = XtreamEndpoint.resolve(dns, username, password)
        val cleanUser = resolved.username
        val cleanPass = resolved.password
        val cleanDns = resolved.baseUrl
        // Incomplete input is rejected before any client is built.
        if (!resolved.isComplete) {
            return ValidationResult(
                isAuthenticated = false,
                isExpired = false,
                message = "Credenciais incompletas"
            )
        }

        val client = buildClient(context)

        // These three values carry state across candidates. A success returns directly from inside
        // the loop, while 401/403 or a refused auth marks a credential rejection but still lets
        // the next base be tried, so a later success wins.
        var lastError = "Falha na player_api"
        var lastBase = cleanDns
        var hasStrongAuthRejection = false
        val baseCandidates = XtreamEndpoint.candidateBases(cleanDns)
        for (baseCandidate in baseCandidates) {
            lastBase = baseCandidate
            try {
                val apiUrl = XtreamEndpoint.playerApi(baseCandidate, cleanUser, cleanPass)
                val request = Request.Builder()
                    .url(apiUrl)
                    .get()
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120 Safari/537.36")
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Cache-Control", "no-cache")
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        lastError = "Falha HTTP ${response.code}"
                        if (response.code == 401 || response.code == 403) {
                            hasStrongAuthRejection = true
                        }
                        // return@use leaves only the lambda; use closes the response and the loop
                        // moves on to the next candidate.
                        return@use
                    }
                    val raw = response.body?.string().orEmpty()
                    // A leading BOM is removed and the text from the first '{' to the last '}' is
                    // kept, so "cb({...})" becomes "{...}".
                    val body = extractJsonObject(raw.removePrefix("\uFEFF").trim())
                    if (body.isBlank()) {
                        lastError = "Resposta inválida da player_api"
                        return@use
                    }

                    val root = JSONObject(body)
                    val data = jsonObjectValue(root.opt("data"))
                    val result = jsonObjectValue(root.opt("result"))
                    val payload = jsonObjectValue(root.opt("payload"))
                    // Nested containers are searched in this order, and the root itself is the
                    // last resort, so a flat response without user_info still works.
                    val userInfo =
                        jsonObjectValue(root.opt("user_info"))
                            ?: jsonObjectValue(root.opt("userInfo"))
                            ?: jsonObjectValue(data?.opt("user_info"))
                            ?: jsonObjectValue(data?.opt("userInfo"))
                            ?: data
                            ?: jsonObjectValue(result?.opt("user_info"))
                            ?: result
                            ?: jsonObjectValue(payload?.opt("user_info"))
                            ?: payload
                            ?: root

                    // Numbers are truncated with toInt, so 1.0 counts as 1 but 2 does not. Strings
                    // are compared lowercased, and a missing or null node gives 0.
                    val authFlag = when (val authNode = userInfo.opt("auth")) {
                        is Number -> authNode.toInt()
                        is Boolean -> if (authNode) 1 else 0
                        else -> {
                            when (authNode?.toString()?.trim()?.lowercase(Locale.US)) {
                                "1", "true", "on", "sim", "yes", "enabled", "active" -> 1
                                else -> 0
                            }
                        }
                    }
                    val statusText = userInfo.optString("status", "").trim().lowercase(Locale.US)
                    // Either signal is enough: auth 0 with status "Active" still authenticates.
                    val isAuthenticated =
                        authFlag == 1 ||
                            statusText == "active" ||
                            statusText == "enabled" ||
                            statusText == "on" ||
                            statusText == "1" ||
                            statusText == "true"
                    val expRaw = userInfo.optString("exp_date", "")
                        .ifBlank { userInfo.optString("expiration", "") }
                        .trim()
                    // exp_date is read as seconds: "1700000000" becomes 1,700,000,000,000 ms and
                    // is formatted dd/MM/yyyy in the default locale and time zone. Non-numeric
                    // text containing '/' or '-' is kept verbatim, and anything else gives "".
                    val expDateMillis = expRaw.toLongOrNull()?.times(1000L) ?: 0L
                    val expirationText = when {
                        expDateMillis > 0L -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(expDateMillis))
                        expRaw.contains('/') || expRaw.contains('-') -> expRaw
                        else -> ""
                    }

                    // A server-supplied message replaces the generic text, and the rejection flag
                    // keeps later network errors from overwriting it.
                    if (!isAuthenticated) {
                        val message = userInfo.optString("message", "")
                        lastError = if (message.isBlank()) "Usuário ou senha não aceitos" else message
                        hasStrongAuthRejection = true
                        return@use
                    }

                    val serverInfo = jsonObjectValue(root.opt("server_info"))
                        ?: jsonObjectValue(data?.opt("server_info"))
                        ?: jsonObjectValue(result?.opt("server_info"))
                        ?: jsonObjectValue(payload?.opt("server_info"))
                    // The returned base comes from server_info when present, otherwise the
                    // candidate that succeeded.
                    val resolvedDns = resolveServerInfoBase(serverInfo, baseCandidate)
                    return ValidationResult(
                        isAuthenticated = true,
                        isExpired = false,
                        expirationText = expirationText,
                        resolvedDns = resolvedDns
                    )
                }
            } catch (e: Exception) {
                // Network and parse errors on one candidate are recorded and the next base is
                // tried. They never count as a credential rejection, nor replace the message of one.
                if (!hasStrongAuthRejection) lastError = e.message.orEmpty().ifBlank { e.javaClass.simpleName }
            }
        }

        // Reached only when no candidate authenticated; resolvedDns reports the last base tried.
        return ValidationResult(
            isAuthenticated = false,
            isExpired = false,
            message = lastError,
            resolvedDns = lastBase,
            isTransientFailure = !hasStrongAuthRejection
        )
    }

    /**
     * Blank input, or input with no '{' before a '}', gives "", which the caller reports as an
     * invalid response.
     */
    private fun extractJsonObject(raw: String): String {
        if (raw.isBlank()) return ""

        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')

        return if (start >= 0 && end > start) raw.substring(start, end + 1) else ""
    }

    /**
     * Accepts a nested object or a string holding JSON; an unparseable string or any other type
     * gives null, so the caller's elvis chain moves on.
     */
    private fun jsonObjectValue(value: Any?): JSONObject? {
        return when (value) {
            is JSONObject -> value
            is String -> runCatching { JSONObject(value.trim()) }.getOrNull()
            else -> null
        }
    }

    private fun resolveServerInfoBase(serverInfo: JSONObject?, fallbackBase: String): String {
        if (serverInfo == null) return XtreamEndpoint.normalizeBase(fallbackBase)

        // server_protocol is used only when it is http or https; otherwise the fallback base's
        // scheme is used, and plain http is the final default.
        val protocol = serverInfo.optString("server_protocol", "")
            .trim()
            .lowercase(Locale.US)
            .takeIf { it == "http" || it == "https" }
            ?: runCatching {
                URI(XtreamEndpoint.normalizeBase(fallbackBase)).scheme?.lowercase(Locale.US)
            }.getOrNull().takeIf { it == "http" || it == "https" }
            ?: "http"
        // The first non-blank of url, host, hostname and server wins; if all are blank the
        // fallback base is returned unchanged apart from normalization.
        val host = listOf(
            serverInfo.optString("url", ""),
            serverInfo.optString("host", ""),
            serverInfo.optString("hostname", ""),
            serverInfo.optString("server", "")
        ).map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()

        if (host.isBlank()) return XtreamEndpoint.normalizeBase(fallbackBase)

        // https reads https_port and anything else reads port; values outside 1..65535 or
        // non-numeric become null and no port is appended.
        val port = when (protocol) {
            "https" -> serverInfo.optString("https_port", "")
            else -> serverInfo.optString("port", "")
        }.trim().toIntOrNull()?.takeIf { it in 1..65535 }

        val hostWithoutScheme = host
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd('/')
        val hostWithoutPort = if (hostWithoutScheme.startsWith("[")) {
            hostWithoutScheme
        } else {
            hostWithoutScheme.substringBefore('/').replace(Regex(":\\d+$"), "")
        }
        val omitDefaultPort = (protocol == "http" && port == 80) || (protocol == "https" && port == 443)
        val authority = buildString {
            append(hostWithoutPort)
            if (port != null && !omitDefaultPort) {
                append(':')
                append(port)
            }
        }
        val candidate = "$protocol://$authority"
        // If normalizing the built URL yields blank, the fallback base is used instead.
        return XtreamEndpoint.normalizeBase(candidate).ifBlank {
            XtreamEndpoint.normalizeBase(fallbackBase)
        }
    }

    /**
     * The primary host is always added first. Input that is not a JSON array is split on commas,
     * semicolons and newlines, so "a.test;b.test" gives two entries after the primary, and the
     * whole list then goes through XtreamEndpoint.normalizeDnsList.
     */
    private fun normalizeDnsJson(rawJson: String, primary: String): String {
        val values = mutableListOf<String>()
        values.add(primary)

        try {
            val arr = JSONArray(if (rawJson.isBlank()) "[]" else rawJson)
            for (i in 0 until arr.length()) {
                values.add(arr.optString(i))
            }
        } catch (_: Exception) {
            // fallback: tenta tratar como texto simples separado por vírgula, ponto e vírgula ou linha
            rawJson.split(',', ';', '\n').forEach { values.add(it) }
        }

        return JSONArray(XtreamEndpoint.normalizeDnsList(values)).toString()
    }
}
