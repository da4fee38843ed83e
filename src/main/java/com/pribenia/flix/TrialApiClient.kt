/*
 * Posts a trial-account request as JSON and turns the reply into a Result. create runs the call
 * synchronously, then passes the body through parseJson, normalizeStatus and readMessage. Other
 * fields come from a nested "dados" or "data" object with top-level fallbacks, each picked by
 * firstNotBlank over a fixed key order. readDnsList merges every DNS form into one ordered list,
 * and isRetryable flags transient states. Any Exception becomes an error Result marked retryable.
 */
package com.pribenia.flix

import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object TrialApiClient {
    data class Result(
        val status: String,
        val message: String = "",
        val username: String = "",
        val password: String = "",
        val provider: String = "",
        val dns: String = "",
        val dnsList: List<String> = emptyList(),
        val expiration: String = "",
        val warning: String = "",
        val dnsValidated: Boolean = false,
        val retryable: Boolean = false,
    ) {
        /**
         * Needs the exact status "success" and non-blank credentials; a status such as "ok" passes
         * through normalizeStatus unchanged and so does not count here.
         */
        val isSuccess: Boolean get() = status == "success" && username.isNotBlank() && password.isNotBlank()
    }

    private val SUCCESS_VALUES = setOf("true", "1", "ok", "success", "sucesso", "created", "criado")
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    fun create(client: OkHttpClient, url: String, mac: String, deviceType: String, name: String, whatsapp: String, automatic: Boolean = false): Result {
        return try {
            val payload = JSONObject()
                .put("mac", mac)
                .put("device_type", deviceType)
                .put("nome", name)
                .put("whatsapp", whatsapp)
                .put("automatic", automatic)
                .put("notify_whatsapp", false)
            val request = Request.Builder()
                .url(url)
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Cache-Control", "no-cache")
                .build()
            // execute() blocks the calling thread; use closes the response even when parsing
            // throws.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val json = parseJson(raw)
                // A non-2xx HTTP code forces "error" even if the body claims success.
                val status = normalizeStatus(json, response.isSuccessful)
                val message = readMessage(json)
                // "dados" wins over "data"; with neither, every dados lookup yields "" and
                // top-level keys decide.
                val dados = json.optJSONObject("dados") ?: json.optJSONObject("data") ?: JSONObject()
                val username = firstNotBlank(dados.optString("username"), dados.optString("user"), dados.optString("login"), json.optString("username"))
                val password = firstNotBlank(dados.optString("senha"), dados.optString("password"), dados.optString("pass"), json.optString("password"))
                val provider = firstNotBlank(dados.optString("provider"), json.optString("provider")).lowercase(Locale.US)
                // dados "dns" is taken here only when it is a plain string, because it may also be
                // an array handled by readDnsList.
                val dns = firstNotBlank(json.optString("dns_salva"), dados.optString("dns_salva"), (dados.opt("dns") as? String).orEmpty())
                val dnsList = readDnsList(json, dados, dns)
                val expiration = firstNotBlank(dados.optString("vencimento"), dados.optString("expiration"), dados.optString("exp_date"), json.optString("vencimento"))
                val warning = firstNotBlank(dados.optString("warning"), json.optString("warning"))
                // A top-level flag beats one inside dados; without either, validation is inferred
                // from provider "sigma", a non-blank dns and no warning.
                val dnsValidated = when {
                    json.has("dns_validated") -> json.optBoolean("dns_validated", false)
                    dados.has("dns_validated") -> dados.optBoolean("dns_validated", false)
                    else -> provider == "sigma" && dns.isNotBlank() && warning.isBlank()
                }
                Result(
                    status = status,
                    message = message,
                    username = username,
                    password = password,
                    provider = provider,
                    dns = dns,
                    dnsList = dnsList,
                    expiration = expiration,
                    warning = warning,
                    dnsValidated = dnsValidated,
                    retryable = isRetryable(status, message, warning),
                )
            }
        } catch (e: Exception) {
            // Message falls back to network_error when the exception carries none; retryable is
            // set directly rather than through isRetryable.
            Result(status = "error", message = e.message.orEmpty().ifBlank { "network_error" }, retryable = true)
        }
    }

    private fun readDnsList(json: JSONObject, dados: JSONObject, primary: String): List<String> {
        val set = linkedSetOf<String>()
        if (primary.isNotBlank()) addDns(set, primary)
        json.opt("dns").let {
            when (it) {
                is JSONArray -> addDnsArray(set, it)
                is String -> addDns(set, it)
            }
        }
        addDnsArray(set, json.optJSONArray("dns_list"))
        addDnsArray(set, dados.optJSONArray("dns"))
        addDnsArray(set, dados.optJSONArray("dns_list"))
        addDns(set, (dados.opt("dns") as? String).orEmpty())
        return set.toList()
    }

    private fun addDns(set: MutableSet<String>, value: String) {
        val clean = value.trim().trimEnd('/')
        if (clean.isNotBlank()) set.add(clean)
    }

    private fun addDnsArray(set: MutableSet<String>, array: JSONArray?) {
        if (array == null) return
        for (i in 0 until array.length()) {
            // Items that are neither strings nor objects are skipped; an object contributes its
            // first non-blank of dns, url or host.
            when (val item = array.opt(i)) {
                is String -> addDns(set, item)
                is JSONObject -> addDns(set, firstNotBlank(item.optString("dns"), item.optString("url"), item.optString("host")))
            }
        }
    }

    private fun parseJson(raw: String): JSONObject {
        val text = raw.trim()
        if (text.isBlank()) return JSONObject().put("status", "error").put("message", "empty_response")
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            // Try the outermost {...} block, otherwise report the response as plain text without markup
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            // Recovers JSON wrapped in extra text, e.g. a notice printed before the object.
            if (start >= 0 && end > start) {
                try {
                    return JSONObject(text.substring(start, end + 1))
                } catch (ignored: Exception) {
                }
            }
            // Tags become spaces before whitespace collapses, so "<h1>502 Bad Gateway</h1>" yields
            // "502 Bad Gateway"; capped at 220 characters.
            JSONObject().put("status", "error").put("message", text.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(220))
        }
    }

    /**
     * Precedence: HTTP failure, then any non-blank "status" (kept as given, lowercased), then
     * "result" as boolean, number equal to 1 after toInt, or string in SUCCESS_VALUES, and last a
     * statusCode in 200..299; with none of these the result is "error".
     */
    private fun normalizeStatus(json: JSONObject, httpSuccess: Boolean): String {
        if (!httpSuccess) return "error"
        val status = json.optString("status").trim().lowercase(Locale.US)
        if (status.isNotBlank()) return status
        if (json.has("result")) {
            val result = when (val value = json.opt("result")) {
                is Boolean -> value
                is Number -> value.toInt() == 1
                is String -> value.trim().lowercase(Locale.US) in SUCCESS_VALUES
                else -> false
            }
            return if (result) "success" else "error"
        }
        val statusCode = json.optInt("statusCode", 0)
        return if (statusCode in 200..299) "success" else "error"
    }

    private fun readMessage(json: JSONObject): String = firstNotBlank(
        json.optString("message"),
        json.optString("mens"),
        json.optString("mensagem"),
        json.optString("erro"),
        json.optString("error"),
        json.optString("detail")
    )

    private fun isRetryable(status: String, message: String, warning: String = ""): Boolean {
        if (status in setOf("creating", "busy")) return true
        // Matching is by substring over message and warning together, so text containing "timeout"
        // or "network" anywhere is retryable.
        val joined = "$message $warning".lowercase(Locale.US)
        return joined.contains("database_busy") ||
            joined.contains("database is locked") ||
            joined.contains("busy") ||
            joined.contains("criacao") ||
            joined.contains("criação") ||
            joined.contains("aguarde") ||
            joined.contains("propagat") ||
            joined.contains("timeout") ||
            joined.contains("network")
    }

    /**
     * Returns the first value that is non-blank after trimming, itself trimmed: ("  ", " bob ")
     * gives "bob"; "" if none qualifies.
     */
    private fun firstNotBlank(vararg values: String): String = values.firstOrNull { it.trim().isNotBlank() }?.trim().orEmpty()
}
