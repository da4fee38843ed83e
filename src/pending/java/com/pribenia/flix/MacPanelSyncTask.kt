/*
 * Reads the persisted device data, fetches the panel account for the stored MAC and acts on the
 * returned status. Inactive accounts get the inactive notice, and legacy accounts are handed to
 * applyLegacyAccount. Otherwise the stored DNS, user and password are compared with the panel's
 * values. When only the expiration differs, the store and the "iptv" preferences are refreshed.
 * When the credentials differ, the store, device hash and account are rewritten and cache
 * rebuilding is started. Failures in each external call are caught and ignored.
 */
package com.pribenia.flix

import android.content.Context
import android.content.Intent
import common.AccountStorage
import common.DeviceDataStore
import org.json.JSONArray

/** Compara os dados persistidos com os do painel; se DNS/user/senha mudaram, atualiza o persistido e refaz o cache. */
class MacPanelSyncTask(private val context: Context) : () -> Unit {
    override fun invoke() {
        // A missing or unreadable store aborts the sync before the panel is contacted.
        val prefs = try { DeviceDataStore.getInstance(context).readAll() } catch (_: Exception) { null } ?: return
        // ifBlank returns from invoke, so an absent or blank MAC ends the sync here.
        val mac = (prefs["mac"] as? String ?: "").trim().ifBlank { return }
        val userInfo = try {
            PanelClient.fetchAccount(context, mac)
        } catch (_: Exception) { null } ?: return
        val dnsNow = userInfo.dns
        val userNow = userInfo.username
        val passNow = userInfo.password
        val statusNow = userInfo.status
        val whatsNow = userInfo.whatsapp
        val nameNow = userInfo.customerName
        val dnsSaved = (prefs["dns"] as? String)?.trim()?.trimEnd('/')
        val userSaved = prefs["username"] as? String
        val passSaved = prefs["password"] as? String
        val expSaved = (prefs["vencimento"] as? String ?: "").trim()
        val expNow = userInfo.expiration.trim()
        // The inactive flag wins even when the status is "ok".
        val inactive = userInfo.inactive || statusNow == "not_registered" || statusNow == "inactive"

        if (inactive) {
            try {
                PanelClient.showInactiveAccount(context, "Sua conta não está mais ativa no painel.")
            } catch (_: Exception) {
            }
            return
        }

        // Any other non-"ok" status, such as an error, leaves the stored data untouched.
        if (statusNow != "ok") return

        if (userInfo.legacy) {
            try {
                PanelClient.applyLegacyAccount(
                    context,
                    userInfo.legacyDns,
                    userInfo.legacyUser,
                    userInfo.legacyPass,
                    userInfo.legacyName,
                    userInfo.legacyWhatsapp
                )
            } catch (_: Exception) {
            }
            return
        }

        val changed = dnsSaved != dnsNow.trim().trimEnd('/') || userSaved != userNow || passSaved != passNow
        // This branch runs only when the credentials match. Blank panel values fall back to the
        // stored ones, so a partial response keeps the existing name, WhatsApp and credentials.
        if (!changed && expNow != expSaved && expNow.isNotBlank()) {
            try {
                val prefsObj = DeviceDataStore.getInstance(context)
                prefsObj.save(
                    mac,
                    if (dnsNow.isNotBlank()) dnsNow else (prefs["dns"] as? String ?: ""),
                    if (userNow.isNotBlank()) userNow else (prefs["username"] as? String ?: ""),
                    if (passNow.isNotBlank()) passNow else (prefs["password"] as? String ?: ""),
                    expNow,
                    if (nameNow.isNotBlank()) nameNow else (prefs["nome_cliente"] as? String ?: ""),
                    if (whatsNow.isNotBlank()) whatsNow else (prefs["whatsapp"] as? String ?: "")
                )
                val safeExpiration = expNow.trim()
                if (safeExpiration.isNotBlank()) {
                    context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
                        .putString("last_expiration_text", safeExpiration)
                        .putLong("last_validated_at", System.currentTimeMillis())
                        .apply()
                }
            } catch (_: Exception) {
            }
        }

        // Here the panel values are stored as they came, except for the name and WhatsApp, which
        // keep their stored values when blank.
        if (changed) {
            // DNS/user/senha mudaram -> atualiza persistido e refaz cache
            try {
                DeviceDataStore.getInstance(context).save(
                    mac,
                    dnsNow,
                    userNow,
                    passNow,
                    userInfo.expiration,
                    nameNow.ifBlank { prefs["nome_cliente"] as? String ?: "" },
                    whatsNow.ifBlank { prefs["whatsapp"] as? String ?: "" }
                )
                // A new device hash and cache_pronto=false mark the cache as stale. If persisting
                // fails, the method returns before any rebuild is started.
                context.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
                    .putString("device_hash", PanelClient.hashDevice("$mac|$dnsNow|$userNow|$passNow"))
                    .putBoolean("cache_pronto", false)
                    .apply()
            } catch (_: Exception) {
                return
            }

            // The channel list is serialized to a JSON string. A failure here does not stop the
            // rebuild below.
            try { AccountStorage.saveAccount(context, userInfo.dns, userInfo.username, userInfo.password, JSONArray(userInfo.channels).toString(), userInfo.customerName, userInfo.whatsapp, userInfo.expiration) } catch (_: Exception) {}
            try {
                // These are set before start because SavedCredentialsExtras is passed as
                // configureIntent, and its invoke copies these fields into the intent.
                SavedCredentialsExtras.savedDns = dnsNow
                SavedCredentialsExtras.savedUser = userNow
                SavedCredentialsExtras.savedPass = passNow
                M3UCacheService.start(context, startIfRunning = true, configureIntent = SavedCredentialsExtras)
            } catch (_: Exception) {}
            // The index service is started separately, whether or not the cache service start
            // succeeded.
            try { context.startService(Intent(context, M3UIndexForegroundService::class.java)) } catch (_: Exception) {}
        }
    }
}
