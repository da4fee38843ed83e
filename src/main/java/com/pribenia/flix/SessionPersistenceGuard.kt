/*
 * Checks whether the credentials saved by AuthSessionManager are complete and, when they are,
 * copies them into UserDB if its stored record lacks dns, username or password. Both public entry
 * points read the saved credentials and turn any read failure into false. Both then hand off to
 * the private overload, which performs the UserDB write.
 */
package com.pribenia.flix

import android.content.Context
import android.provider.Settings

/**
 * Considera a sessão utilizável com base nas credenciais salvas pelo AuthSessionManager
 * e, quando o UserDB estiver incompleto, regrava nele essas credenciais.
 */
object SessionPersistenceGuard {

    fun hasUsableSession(context: Context): Boolean {
        val appContext = context.applicationContext
        // The session is reported usable even if the UserDB repair fails, since the repair's
        // result is ignored and its errors are caught inside.
        val creds = runCatching { AuthSessionManager.getSavedCredentials(appContext) }.getOrNull() ?: return false
        if (!creds.isComplete()) return false
        repairUserDbFromPrefs(appContext, creds)
        return true
    }

    fun repairUserDbFromPrefs(context: Context): Boolean {
        val creds = runCatching { AuthSessionManager.getSavedCredentials(context.applicationContext) }.getOrNull() ?: return false
        return repairUserDbFromPrefs(context.applicationContext, creds)
    }

    private fun repairUserDbFromPrefs(context: Context, creds: AuthSessionManager.Credentials): Boolean {
        if (!creds.isComplete()) return false
        runCatching {
            val db = UserDB.getInstance(context)
            val current = db.get()
            // A record counts as filled only when dns and username are non-blank after trimming
            // and password is non-blank; password is not trimmed.
            val hasCredentials = current != null &&
                (current["dns"] ?: "").trim().isNotBlank() &&
                (current["username"] ?: "").trim().isNotBlank() &&
                (current["password"] ?: "").isNotBlank()

            if (!hasCredentials) {
                // Keeps the stored MAC, else falls back to DeviceIdentity's normalized MAC, else
                // ANDROID_ID, else an empty string; an exception in any lookup counts as blank.
                val mac = current?.get("mac")?.trim().orEmpty()
                    .ifBlank { runCatching { DeviceIdentity.normalizedMac(context).trim() }.getOrDefault("") }
                    .ifBlank {
                        runCatching {
                            Settings.Secure.getString(
                                context.contentResolver,
                                Settings.Secure.ANDROID_ID
                            ).orEmpty().trim()
                        }.getOrDefault("")
                    }
                db.salvar(
                    mac = mac,
                    dns = creds.dns,
                    username = creds.username,
                    password = creds.password,
                    vencimento = creds.vencimento,
                    nome = creds.nome,
                    whatsapp = creds.whatsapp
                )
            }
        }
        // Returns true once the credentials are complete, whether the write was skipped, succeeded
        // or threw.
        return true
    }
}
