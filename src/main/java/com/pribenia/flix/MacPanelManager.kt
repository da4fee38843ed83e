/*
 * Finds a device identifier and asks a panel over HTTP for settings and account status tied to it.
 * getMacAddress tries network interfaces first and falls back to a value built from the Android
 * ID. fetchPanelConfig and checkMac each run a blocking OkHttp call on a new thread and parse the
 * JSON reply. Both may push DNS entries into the given DnsManager and post the result, or null, to
 * the main looper. Both use buildClient, and both give null when the panel base is blank, the body
 * is empty or anything throws.
 */
package com.pribenia.flix

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

object MacPanelManager {

    /**
     * dnsList keeps insertion order without duplicates. When fetchPanelConfig builds this,
     * loginType is only ever USER or MAC.
     */
    data class PanelConfig(
        val dnsList: List<String> = emptyList(),
        val loginType: String = "MAC"
    )

    /**
     * When checkMac builds this, username, password and dns are null rather than blank.
     */
    data class MacCheckResult(
        val active: Boolean,
        val username: String?,
        val password: String?,
        val dns: String?
    )

    /**
     * Retorna o MAC de uma interface de rede, se disponível.
     * Se não existir (bloqueio Android), gera a partir do Android ID.
     */
    @JvmStatic
    fun getMacAddress(context: Context): String {
        // 1) tenta pegar MAC real (quando permitido pelo OS/HW)
        try {
            // Any exception while listing or reading interfaces is swallowed here, and control
            // moves on to the second pass.
            val networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in networkInterfaces) {
                // A null interface name becomes an empty string, so the name filter below compares
                // plain strings.
                val name = networkInterface.name?.lowercase(Locale.US) ?: ""
                if (name != "wlan0" && name != "") continue
                // Interfaces without a readable hardware address, null or empty, are skipped
                // rather than ending the pass.
                val mac = networkInterface.hardwareAddress ?: continue
                if (mac.isEmpty()) continue
                val formatted = mac
                    .joinToString(":") { String.format("", it) }
                // Only a non-blank result is returned; otherwise the loop keeps trying later
                // interfaces.
                if (formatted.isNotBlank()) return formatted
            }
        } catch (_: Exception) {
            // ignora — vamos cair no próximo passo
        }

        // 2) percorre as demais interfaces (ignorando as filtradas por nome) e aceita MAC de 6 bytes
        try {
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                val name = networkInterface.name?.lowercase(Locale.US) ?: ""
                if (name.startsWith("") || name.startsWith("dummy")) continue
                val mac = networkInterface.hardwareAddress ?: continue
                // The size check accepts only 6-byte addresses and rejects hardware identifiers of
                // any other length.
                if (mac.isEmpty() || mac.size != 6) continue
                val formatted = mac.joinToString(":") { String.format("", it) }
                if (formatted.isNotBlank() && formatted != "") return formatted
            }
        } catch (_: Exception) {
            // ignora — vamos cair no fallback
        }

        // 3) fallback: gera um MAC-like a partir do Android ID
        return generateFakeMac(context)
    }

    /**
     * A null Android ID becomes empty through orEmpty and goes on to padding; any exception while
     * reading it returns an empty string.
     */
    private fun generateFakeMac(context: Context): String {
        return try {
            // Trimming and uppercasing give the pairs below a stable upper-case form.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.trim()
                ?.uppercase(Locale.US)
                .orEmpty()

            val clean = androidId.replace(Regex(""), "")
            // Longer input keeps its first 12 characters, and shorter input is left-padded with
            // '0'. For example, ABC123 becomes 000000ABC123, which the join below renders as
            // 00:00:00:AB:C1:23.
            val hex = if (clean.length >= 12) clean.take(12) else clean.padStart(12, '0').take(12)

            // Monta no formato AA:BB:CC:DD:EE:FF
            hex.chunked(2).joinToString(":")
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Busca a configuração do painel para o MAC:
     * fetchPanelConfig(context, mac, dnsManager) { config -> ... }
     */
    @JvmStatic
    fun fetchPanelConfig(
        context: Context,
        mac: String,
        dnsManager: DnsManager,
        callback: (PanelConfig?) -> Unit
    ) {
        // execute blocks, so the work runs on a fresh thread. Each path ends with one post to the
        // main looper, so the callback runs on the UI thread.
        Thread {
            try {
                // A blank panel base means no panel is set, so the callback gets null without any
                // network call.
                if (VxEndpointRuntime.PANEL_BASE.trim().trimEnd(*charArrayOf()).isBlank()) {
                    Handler(Looper.getMainLooper()).post { callback(null) }
                    return@Thread
                }
                val url = VxEndpointRuntime.appRoute("get_config", mapOf("mac" to mac))
                val req = Request.Builder().url(url).build()
                val resp = buildClient(context).newCall(req).execute()
                // The body is read fully before the response is closed, and a missing body is
                // treated as empty.
                val body = resp.body?.string().orEmpty()
                resp.close()

                // An empty reply yields null rather than an empty config.
                if (body.isBlank()) {
                    Handler(Looper.getMainLooper()).post { callback(null) }
                    return@Thread
                }

                // Malformed JSON throws here and is reported as null by the catch below.
                val json = JSONObject(body)

                // DNS: aceita array e/ou string; a string vai para o início da lista.
                val dnsList = ArrayList<String>()
                val dnsArr = json.optJSONArray("dns")
                if (dnsArr != null) {
                    for (i in 0 until dnsArr.length()) {
                        val d = XtreamEndpoint.normalizeBase(dnsArr.optString(i, ""))
                        // Normalization runs before the blank and duplicate checks, so entries
                        // that normalize to the same base are kept once.
                        if (d.isNotBlank() && !dnsList.contains(d)) dnsList.add(d)
                    }
                }
                val dnsSingle = XtreamEndpoint.normalizeBase(json.optString("dns", ""))
                // The string form goes in at index 0 so it comes first, and it is skipped if the
                // list already contains it.
                if (dnsSingle.isNotBlank() && !dnsList.contains(dnsSingle)) dnsList.add(0, dnsSingle)

                // After trimming and uppercasing, only USER stays USER. For example, " user " maps
                // to USER, while a missing or unknown value maps to MAC.
                val loginType = json.optString("login_type", "MAC").trim().uppercase(Locale.US).let {
                    if (it == "USER") "USER" else "MAC"
                }

                // atualiza o DnsManager com a lista recebida
                if (dnsList.isNotEmpty()) {
                    // This is skipped for an empty list, so a reply without usable DNS leaves the
                    // DnsManager's existing entries in place.
                    dnsManager.setDnsList(dnsList)
                }

                val config = PanelConfig(dnsList = dnsList, loginType = loginType)
                Handler(Looper.getMainLooper()).post { callback(config) }
            } catch (_: Exception) {
                // Network timeouts, HTTP read errors and JSON errors all end in a null callback,
                // and the cause is not passed on.
                Handler(Looper.getMainLooper()).post { callback(null) }
            }
        }.start()
    }

    /**
     * checkMac(context, mac, dnsManager) { r -> ... }
     *
     * Retorna:
     * - active
     * - username/password
     * - dns final
     */
    @JvmStatic
    fun checkMac(
        context: Context,
        mac: String,
        dnsManager: DnsManager,
        callback: (MacCheckResult?) -> Unit
    ) {
        // This follows the same threading, blank-base and empty-body rules as fetchPanelConfig,
        // but uses the check_mac route.
        Thread {
            try {
                if (VxEndpointRuntime.PANEL_BASE.trim().trimEnd(*charArrayOf()).isBlank()) {
                    Handler(Looper.getMainLooper()).post { callback(null) }
                    return@Thread
                }
                val url = VxEndpointRuntime.appRoute("check_mac", mapOf("mac" to mac))
                val req = Request.Builder().url(url).build()
                val resp = buildClient(context).newCall(req).execute()
                val body = resp.body?.string().orEmpty()
                resp.close()

                if (body.isBlank()) {
                    Handler(Looper.getMainLooper()).post { callback(null) }
                    return@Thread
                }

                val json = JSONObject(body)
                // A missing active field counts as false.
                val active = json.optBoolean("active", false)
                // resolve takes the raw dns, username and password and returns the base URL and
                // credentials used below.
                val endpoint = XtreamEndpoint.resolve(
                    json.optString("dns", ""),
                    json.optString("username", ""),
                    json.optString("password", "")
                )
                // Blank values become null, so the result never carries empty strings in these
                // three fields.
                val finalDns = endpoint.baseUrl?.takeIf { it.isNotBlank() }
                val u = endpoint.username?.takeIf { it.isNotBlank() }
                val p = endpoint.password?.takeIf { it.isNotBlank() }

                // se vier DNS final e ainda não houver DNS atual, registra no DnsManager
                if (finalDns != null && dnsManager.currentDns == null) {
                    // A list already set, for example by fetchPanelConfig, is not overwritten by
                    // this single value.
                    dnsManager.setDnsList(listOf(finalDns))
                }

                // active is reported as received even when credentials are missing, so callers
                // must check the nullable fields themselves.
                val out = MacCheckResult(active = active, username = u, password = p, dns = finalDns)
                Handler(Looper.getMainLooper()).post { callback(out) }
            } catch (_: Exception) {
                Handler(Looper.getMainLooper()).post { callback(null) }
            }
        }.start()
    }

    /**
     * Each call builds a new client on top of AppHttpClientFactory, with 12s connect, 15s read and
     * 12s write timeouts and retry on connection failure. If the factory throws, a plain OkHttp
     * client with only the same connect and read timeouts is used instead.
     */
    private fun buildClient(context: Context): OkHttpClient {
        return try {
            AppHttpClientFactory.newBuilder(context.applicationContext)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        } catch (e: Exception) {
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        }
    }
}
