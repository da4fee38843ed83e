/*
 * Runs a device pairing flow against a panel over HTTP: create, status, cancel and complete all go
 * through call, which posts a form with the action, the normalized MAC and an optional code.
 * Candidate endpoints are tried in order. A network failure, an unparsable body or an
 * unknown-route reply moves on to the next one, and the first usable JSON reply is mapped to a
 * Pairing. The request uses execute, so each call blocks the calling thread.
 */
package com.pribenia.flix

import android.content.Context
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object ResellerPairingManager {
    /**
     * Result of one action: failures carry status "error" and a message, and payload keeps the
     * whole reply JSON for fields not mapped here.
     */
    data class Pairing(
        val status: String,
        val code: String = "",
        val expiresIn: Int = 0,
        val claimed: Boolean = false,
        val message: String = "",
        val revendedorId: Int = 0,
        val accessReady: Boolean = false,
        val payload: JSONObject = JSONObject()
    )

    /**
     * Built on first use from AppHttp.newBuilder() with its own connect, read and write timeouts,
     * then shared by every call.
     */
    private val http: OkHttpClient by lazy {
        AppHttp.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    fun create(context: Context, mac: String): Pairing {
        // The empty code means no code field is sent when creating.
        return call(context, mac, "pairing_create", "")
    }

    fun status(context: Context, mac: String, code: String): Pairing {
        return call(context, mac, "pairing_status", code)
    }

    fun cancel(context: Context, mac: String, code: String): Pairing {
        return call(context, mac, "pairing_cancel", code)
    }

    fun complete(context: Context, mac: String, code: String): Pairing {
        return call(context, mac, "pairing_complete", code)
    }

    private fun call(context: Context, mac: String, action: String, code: String): Pairing {
        val normalizedMac = DeviceIdentity.normalizeMac(mac)
        // A MAC that normalizes to blank returns an error without any network request.
        if (normalizedMac.isBlank()) {
            return Pairing(status = "error", message = "MAC inválido")
        }
        // Init failures are swallowed; the lookups below are guarded too, and a failed lookup
        // yields an empty string that the filter drops.
        runCatching { VxEndpointRuntime.init(context.applicationContext) }

        // The pairing route comes first and USERS_PANEL_API second, and distinct avoids posting
        // twice when both resolve to the same URL. If both are empty, the loop never runs and the
        // default lastError is returned.
        val candidates = listOf(
            runCatching { VxEndpointRuntime.appRoute("pairing") }.getOrDefault(""),
            runCatching { VxEndpointRuntime.Api.USERS_PANEL_API }.getOrDefault("")
        ).filter { it.isNotBlank() }.distinct()

        var lastError = "Falha de conexão com o painel"
        for ((index, base) in candidates.withIndex()) {
            try {
                val form = FormBody.Builder()
                    .add("api_action", action)
                    .add("mac", normalizedMac)
                    .add("device_type", "tv")
                // The code is added only when it is non-blank.
                if (code.isNotBlank()) {
                    form.add("code", code)
                }
                val request = Request.Builder()
                    .url(base)
                    .post(form.build())
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache, no-store")
                    .header("Pragma", "no-cache")
                    .build()

                // use closes the response on every exit, including the continue and return paths
                // inside it.
                http.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty().trim()
                    val json = parseJson(raw)
                    if (json == null) {
                        // For example, a 500 with an HTML body gives "Painel respondeu HTTP 500",
                        // while a 200 with non-JSON text gives "Resposta inválida do painel".
                        lastError = if (!response.isSuccessful) "Painel respondeu HTTP ${response.code}" else "Resposta inválida do painel"
                        if (index < candidates.lastIndex) {
                            continue
                        }
                        return Pairing(status = "error", message = lastError)
                    }

                    val status = json.optString("status").trim().lowercase()
                    // The message is read from message, then mensagem, then error, keeping the
                    // first non-blank one.
                    var message = json.optString("message").trim()
                    if (message.isBlank()) {
                        message = json.optString("mensagem").trim()
                    }
                    if (message.isBlank()) {
                        message = json.optString("error").trim()
                    }
                    // Unknown route on this endpoint: fall through to the next candidate if there is one
                    if (response.code == 404 || message.equals("rota_invalida", ignoreCase = true) || json.optString("error_code").equals("route_not_found", ignoreCase = true)) {
                        // On the last candidate there is nowhere left to try, so the route error
                        // falls through and is returned as a normal Pairing.
                        if (index < candidates.lastIndex) {
                            continue
                        }
                    }

                    // A blank status becomes "ok" for a 2xx reply and "error" otherwise. claimed
                    // defaults to true when the status is "claimed", and revendedorId falls back
                    // to owner_id, then to 0.
                    return Pairing(
                        status = status.ifBlank { if (response.isSuccessful) "ok" else "error" },
                        code = json.optString("code").trim(),
                        expiresIn = json.optInt("expires_in", 0),
                        claimed = json.optBoolean("claimed", status == "claimed"),
                        message = message,
                        revendedorId = json.optInt("revendedor_id", json.optInt("owner_id", 0)),
                        accessReady = json.optBoolean("access_ready", false),
                        payload = json
                    )
                }
            } catch (e: Exception) {
                // Only the latest failure is kept, and after the catch the loop goes on to the
                // next candidate.
                lastError = when {
                    e.message?.contains("Unable to resolve host", ignoreCase = true) == true -> "Não foi possível localizar o endereço do painel"
                    e.message?.contains("timeout", ignoreCase = true) == true -> "O painel demorou para responder"
                    else -> e.message?.trim().orEmpty().ifBlank { "Falha de conexão com o painel" }
                }
            }
        }

        // Reached when every candidate threw or route-failed without returning, or when there were
        // no candidates.
        return Pairing(status = "error", message = lastError)
    }

    private fun parseJson(raw: String): JSONObject? {
        // A blank body counts as unparsable, so call reports an HTTP or invalid-response error.
        if (raw.isBlank()) return null
        return runCatching { JSONObject(raw) }.getOrElse {
            // Retry with the outermost {...} block in case the body has surrounding noise
            val start = raw.indexOf('{')
            val end = raw.lastIndexOf('}')
            // For example, noise {"status":"ok"} trailer is cut from the first { to the last }
            // before the second parse attempt.
            if (start >= 0 && end > start) {
                runCatching { JSONObject(raw.substring(start, end + 1)) }.getOrNull()
            } else {
                null
            }
        }
    }
}
