/*
 * Keeps a per-device profile (name, WhatsApp digits and a picture) in sync with a remote panel,
 * caching the panel's answer in SharedPreferences and in one local JPEG per MAC. save records an
 * edit as pending in preferences, stages any image in cacheDir and then posts it; fetch first
 * replays a pending edit and only then issues a GET. Both paths end in executeProfileRequest,
 * which on a status "ok" reply calls cacheProfile to store the URL and timestamp and refresh the
 * local picture, either from the confirmed staged upload or by download. fetch, save and
 * applyRemoteProfile serialize on syncLock, and failures are kept as a per-account last_error
 * message read through lastError.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

object PanelProfileManager {
    /**
     * Size cap of 5,242,880 bytes, enforced on images chosen for upload, staged copies, downloads
     * and every isValidImage check.
     */
    private const val MAX_IMAGE_BYTES = 5L * 1024L * 1024L
    private const val PREFS = "panel_profile_sync_v3"
    private val syncLock = Any()
    /**
     * True only while the response of a successful POST is being cached. Guarded by syncLock.
     */
    private var uploadConfirmed = false
    /**
     * Built on first use from the builder AppHttp.newBuilder returns, with longer write and read
     * timeouts so multipart image uploads can finish.
     */
    private val http by lazy {
        AppHttp.newBuilder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Parsed from a panel reply or supplied to applyRemoteProfile; updatedAt is compared against
     * the stored local_version to decide whether the local picture is current.
     */
    data class Profile(
        val name: String,
        val whatsapp: String,
        val imageUrl: String,
        val updatedAt: Long
    )

    private fun normalized(mac: String): String = DeviceIdentity.normalizeMac(mac)
    /**
     * For example, a normalized "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", which names both the
     * preference keys and the image files of that account.
     */
    private fun suffix(mac: String): String = normalized(mac).replace(":", "").lowercase(Locale.ROOT)
    /**
     * key("pending", mac) then yields "pending_aabbccddeeff", so each account's state lives under
     * its own keys in one preferences file.
     */
    private fun key(name: String, mac: String): String = "${name}_${suffix(mac)}"
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun localFile(context: Context, mac: String): File =
        File(context.filesDir, "profile_${suffix(mac)}.jpg")

    private fun pendingFile(context: Context, mac: String): File =
        File(context.cacheDir, "profile_pending_${suffix(mac)}.jpg")

    /**
     * Single, unscoped image path that cachedLocalFile moves into the first account file it is
     * asked for.
     */
    private fun legacyFile(context: Context): File = File(context.filesDir, "profile.jpg")

    /**
     * A blank mac falls back to the last account written; while a delete is pending the URL is
     * hidden so the picture being removed isn't shown.
     */
    fun cachedImageUrl(context: Context, mac: String = ""): String {
        val p = prefs(context)
        val account = normalized(mac).ifBlank { p.getString("last_mac", "").orEmpty() }
        if (account.isBlank() || p.getBoolean(key("pending_delete", account), false)) return ""
        return p.getString(key("image_url", account), "").orEmpty()
    }

    fun cachedLocalFile(context: Context, mac: String = ""): File? {
        val p = prefs(context)
        val account = normalized(mac).ifBlank { p.getString("last_mac", "").orEmpty() }
        if (account.isBlank() || p.getBoolean(key("pending_delete", account), false)) return null
        val accountFile = localFile(context, account)
        if (!accountFile.exists()) {
            val legacy = legacyFile(context)
            // Migration runs only when the account file is missing; a valid legacy image is copied
            // and then deleted, and any failure is swallowed so this read never throws.
            if (legacy.isFile && legacy.length() in 1..MAX_IMAGE_BYTES && isValidImage(legacy)) {
                runCatching { atomicCopy(legacy, accountFile); legacy.delete() }
            }
        }
        // The file is returned only if it passes the same size and decode checks as uploads,
        // otherwise null.
        return accountFile.takeIf { it.isFile && it.length() in 1..MAX_IMAGE_BYTES && isValidImage(it) }
    }

    fun fetch(context: Context, mac: String): Profile? {
        val account = normalized(mac)
        if (account.isBlank()) return null
        synchronized(syncLock) {
            // A successful replay already returns the panel's newest profile, so the GET is
            // skipped; if the replay fails the pending flags stay set and a GET is still
            // attempted.
            if (hasPending(context, account)) syncPending(context, account)?.let { return it }
            // A blank route means no profile endpoint is configured, which is recorded as the
            // account error.
            val endpoint = VxEndpointRuntime.appRoute("get_profile", mapOf("mac" to account))
            if (endpoint.isBlank()) {
                setError(context, account, "Endpoint de perfil não configurado")
                return null
            }
            return executeProfileRequest(
                context,
                account,
                Request.Builder().url(endpoint).get()
                    .header("Cache-Control", "no-cache, no-store")
                    .build()
            )
        }
    }

    fun save(
        context: Context,
        mac: String,
        name: String?,
        whatsapp: String?,
        image: File?,
        deleteImage: Boolean
    ): Profile? {
        val account = normalized(mac)
        if (account.isBlank()) return null
        // The image is checked before taking the lock, and a rejected one leaves no pending state
        // behind.
        if (image != null && (!image.isFile || image.length() !in 1..MAX_IMAGE_BYTES || !isValidImage(image))) {
            setError(context, account, "Imagem inválida ou maior que 5 MB")
            return null
        }
        return synchronized(syncLock) {
            // The image is copied into the staging file so it can be replayed later; if the copy
            // fails, save itself returns null via a non-local return out of the inline
            // synchronized block.
            val pendingImage = image?.let {
                runCatching { pendingFile(context, account).also { target -> atomicCopy(it, target) } }
                    .getOrElse {
                        setError(context, account, "Não foi possível preparar a imagem para envio")
                        return null
                    }
            }
            // Pending state is written before the network call, so if the post fails or the
            // process dies, the next fetch replays it through syncPending.
            prefs(context).edit()
                .putString("last_mac", account)
                .putBoolean(key("pending", account), true)
                .putBoolean(key("pending_delete", account), deleteImage)
                .putBoolean(key("pending_image", account), pendingImage != null)
                .apply {
                    // A null name or WhatsApp leaves any earlier pending value stored under that
                    // key untouched, and syncPending will send it.
                    if (name != null) putString(key("pending_name", account), name.trim())
                    if (whatsapp != null) putString(key("pending_whatsapp", account), whatsapp.filter(Char::isDigit))
                }
                .apply()

            // Pending state is cleared only after the panel accepts the edit; on failure it stays
            // for a later fetch.
            saveRemote(context, account, name, whatsapp, pendingImage, deleteImage)
                ?.also { clearPending(context, account, deleteImage) }
        }
    }

    private fun syncPending(context: Context, account: String): Profile? {
        val p = prefs(context)
        val deleteImage = p.getBoolean(key("pending_delete", account), false)
        val hasImage = p.getBoolean(key("pending_image", account), false)
        // The staged image counts only while its flag is set and the file still passes validation.
        val pending = pendingFile(context, account).takeIf {
            hasImage && it.isFile && it.length() in 1..MAX_IMAGE_BYTES && isValidImage(it)
        }
        // Clearing the flag for a missing or broken staged file stops cacheProfile from treating
        // it as a confirmed local copy.
        if (hasImage && pending == null) p.edit().putBoolean(key("pending_image", account), false).apply()
        return saveRemote(
            context,
            account,
            p.getString(key("pending_name", account), null),
            p.getString(key("pending_whatsapp", account), null),
            pending,
            deleteImage
        )?.also { clearPending(context, account, deleteImage) }
    }

    private fun saveRemote(
        context: Context,
        account: String,
        name: String?,
        whatsapp: String?,
        image: File?,
        deleteImage: Boolean
    ): Profile? {
        // The body is built once, so all retries of one call share the same request_id; a new UUID
        // is drawn only per save or replay.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("mac", account)
            .addFormDataPart("request_id", UUID.randomUUID().toString())
            .apply {
                if (name != null) addFormDataPart("nome_cliente", name.trim())
                if (whatsapp != null) addFormDataPart("whatsapp", whatsapp.filter(Char::isDigit))
                if (deleteImage) addFormDataPart("delete_profile_image", "1")
                // Sent as a multipart file named profile.jpg with an image/jpeg media type.
                if (image != null) addFormDataPart("profile_image", "profile.jpg", image.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            }
            .build()
        val endpoint = VxEndpointRuntime.Api.UPDATE_PROFILE
        if (endpoint.isBlank()) {
            setError(context, account, "Endpoint de atualização não configurado")
            return null
        }
        return executeProfileRequest(
            context,
            account,
            Request.Builder().url(endpoint).post(body)
                .header("Cache-Control", "no-cache, no-store")
                .build()
        )
    }

    // Up to three attempts; only network errors and 5xx/408/429 responses are retried.
    private fun executeProfileRequest(context: Context, account: String, request: Request): Profile? {
        // Kept if every attempt fails without producing a more specific message.
        var lastError = "Falha de comunicação com o painel"
        for (attempt in 0..2) {
            // Defaults to true so that an IOException leads to another attempt.
            var shouldRetry = true
            try {
                http.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty().trim()
                    if (response.isSuccessful) {
                        // A 2xx reply that isn't JSON or whose status isn't "ok" uses the panel's
                        // msg, or a fallback, and is not retried.
                        val root = runCatching { JSONObject(text) }.getOrNull()
                        if (root == null || !root.optString("status").equals("ok", true)) {
                            lastError = root?.optString("msg").orEmpty().ifBlank { "Resposta inválida do painel" }
                            shouldRetry = false
                        } else {
                            // Fields are read from a nested "data" object when present, otherwise
                            // from the root.
                            val data = root.optJSONObject("data") ?: root
                            return Profile(
                                name = data.optString("nome_cliente"),
                                whatsapp = data.optString("whatsapp"),
                                imageUrl = data.optString("profile_image_url"),
                                updatedAt = data.optLong("profile_updated_at", 0L)
                            ).also {
                                // cacheProfile reads this flag to trust the staged upload; the
                                // finally resets it even if caching throws, and that throw lands
                                // in the generic catch below, so the call returns null without
                                // retrying.
                                uploadConfirmed = request.method == "POST"
                                try { cacheProfile(context, account, it) } finally { uploadConfirmed = false }
                            }
                        }
                    } else {
                        // Error bodies may carry a JSON msg; otherwise the status is shown, for
                        // example "HTTP 503".
                        lastError = runCatching { JSONObject(text).optString("msg") }.getOrNull()
                            .orEmpty().ifBlank { "HTTP ${response.code}" }
                        // Only server errors, 408 and 429 are retried; other 4xx replies stop at
                        // once.
                        shouldRetry = response.code >= 500 || response.code == 408 || response.code == 429
                    }
                }
            } catch (error: IOException) {
                lastError = error.message ?: "Falha de rede"
            } catch (error: Exception) {
                lastError = error.message ?: "Falha ao sincronizar perfil"
                shouldRetry = false
            }
            // With attempts 0, 1 and 2, the loop makes at most three requests.
            if (!shouldRetry || attempt == 2) break
            // Backoff is 350 ms after the first attempt and 700 ms after the second; an interrupt
            // restores the flag and ends retries.
            try { Thread.sleep(350L * (attempt + 1)) } catch (error: InterruptedException) { Thread.currentThread().interrupt(); break }
        }
        // Reached only when no attempt produced a profile.
        setError(context, account, lastError)
        return null
    }

    private fun cacheProfile(context: Context, account: String, profile: Profile) {
        val p = prefs(context)
        // A successful reply also clears the account's last_error.
        p.edit().putString("last_mac", account)
            .putString(key("image_url", account), profile.imageUrl)
            .putLong(key("updated_at", account), profile.updatedAt)
            .remove(key("last_error", account))
            .apply()
        val file = localFile(context, account)
        val pending = pendingFile(context, account)
        // True only while caching a POST reply whose edit included an image, so a GET never copies
        // a stale staged file.
        val hasConfirmedLocal = uploadConfirmed && p.getBoolean(key("pending_image", account), false)
        // Read before the copy below; with a stored version of 100 and a reply of 200, an uploaded
        // image is still copied and then downloaded as well.
        val sameLocal = p.getLong(key("local_version", account), 0L) == profile.updatedAt
        // Copying the confirmed upload makes the new picture available locally even if the
        // download below fails; copy failures are ignored.
        if (hasConfirmedLocal && pending.isFile && isValidImage(pending)) {
            runCatching {
                atomicCopy(pending, file)
                p.edit().putLong(key("local_version", account), profile.updatedAt).apply()
            }
        }
        // A blank URL means the panel holds no picture, so the local copy is dropped unless it was
        // just uploaded.
        if (profile.imageUrl.isBlank()) {
            if (!hasConfirmedLocal) {
                file.delete()
                p.edit().remove(key("local_version", account)).apply()
            }
        } else if ((!isValidImage(file) || !sameLocal) && cacheRemoteImage(context, account, profile.imageUrl)) {
            p.edit().putLong(key("local_version", account), profile.updatedAt).apply()
        }
    }

    /**
     * Returns true only when a valid image has replaced the local file; any exception yields
     * false.
     */
    private fun cacheRemoteImage(context: Context, account: String, url: String): Boolean = runCatching {
        http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val body = response.body ?: return false
            // An unknown length, reported as -1, passes this check and is bounded while streaming
            // instead.
            if (!response.isSuccessful || body.contentLength() > MAX_IMAGE_BYTES) return false
            // Streamed into a per-account .part file so a partial download never overwrites the
            // local image.
            val temp = File(context.cacheDir, "profile_download_${suffix(account)}.part")
            var total = 0L
            body.byteStream().use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is checked per buffer, so an oversized body is cut off after
                        // at most one extra 16 KB read.
                        if (total > MAX_IMAGE_BYTES) {
                            temp.delete()
                            return false
                        }
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            }
            if (!temp.isFile || temp.length() !in 1..MAX_IMAGE_BYTES || !isValidImage(temp)) {
                temp.delete()
                return false
            }
            // Only a downloaded file that passes validation replaces the cached image.
            atomicMove(temp, localFile(context, account))
            true
        }
    }.getOrDefault(false)

    private fun atomicCopy(source: File, target: File) {
        target.parentFile?.mkdirs()
        // Staged next to the target so the final rename stays inside one directory.
        val staged = File(target.parentFile, "${target.name}.tmp")
        FileInputStream(source).use { input -> FileOutputStream(staged).use { output ->
            input.copyTo(output, 16 * 1024)
            output.flush()
        } }
        // An invalid copy throws, which callers either catch in runCatching or turn into an error
        // message.
        if (!isValidImage(staged) || staged.length() !in 1..MAX_IMAGE_BYTES) {
            staged.delete()
            throw IOException("Imagem temporária inválida")
        }
        atomicMove(staged, target)
    }

    private fun atomicMove(source: File, target: File) {
        target.parentFile?.mkdirs()
        // The old target is kept as .bak so it can be restored if installing the new file fails.
        val backup = File(target.parentFile, "${target.name}.bak")
        backup.delete()
        val hadPrevious = target.exists()
        // If the old file can't be moved aside, the method throws and leaves it in place.
        if (hadPrevious && !target.renameTo(backup)) throw IOException("Não foi possível proteger o cache anterior")
        try {
            // When renaming fails, for example across the separate cache and files directories, it
            // falls back to copying and deleting the source.
            if (!source.renameTo(target)) {
                source.copyTo(target, overwrite = true)
                source.delete()
            }
            if (!target.isFile || target.length() <= 0L) throw IOException("Cache novo inválido")
            backup.delete()
        } catch (error: Exception) {
            target.delete()
            if (hadPrevious && backup.exists()) backup.renameTo(target)
            throw error
        }
    }

    /**
     * Only the header is decoded, so no pixels are loaded; a failed decode leaves outWidth at -1
     * and the check fails.
     */
    private fun isValidImage(file: File): Boolean = file.isFile && file.length() in 1..MAX_IMAGE_BYTES &&
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // Both sides must be between 16 and 12000, and their product at most 40,000,000, so
            // 8000×6000 (48,000,000) is rejected.
            bounds.outWidth in 16..12000 && bounds.outHeight in 16..12000 &&
                bounds.outWidth.toLong() * bounds.outHeight <= 40_000_000L
        }.getOrDefault(false)

    fun applyRemoteProfile(
        context: Context,
        mac: String,
        name: String,
        whatsapp: String,
        imageUrl: String,
        updatedAt: Long
    ): Profile? {
        val account = normalized(mac)
        // Returns null while an edit is pending so panel data can't overwrite unsynced local
        // changes.
        if (account.isBlank() || hasPending(context, account)) return null
        return Profile(
            name.trim(),
            whatsapp.filter(Char::isDigit),
            imageUrl.trim(),
            updatedAt.coerceAtLeast(0L)
        ).also {
            // uploadConfirmed is false here, so only the URL path runs and no staged image is
            // copied.
            synchronized(syncLock) { cacheProfile(context.applicationContext, account, it) }
        }
    }

    private fun hasPending(context: Context, account: String): Boolean =
        prefs(context).getBoolean(key("pending", account), false)

    private fun clearPending(context: Context, account: String, deleteImage: Boolean) {
        prefs(context).edit()
            .putBoolean(key("pending", account), false)
            .putBoolean(key("pending_delete", account), false)
            .putBoolean(key("pending_image", account), false)
            .remove(key("pending_name", account))
            .remove(key("pending_whatsapp", account))
            .remove(key("last_error", account))
            .apply()
        pendingFile(context, account).delete()
        // A confirmed delete also removes the local picture.
        if (deleteImage) localFile(context, account).delete()
    }

    private fun setError(context: Context, account: String, message: String) {
        // Messages are cut to 180 characters.
        prefs(context).edit().putString(key("last_error", account), message.take(180)).apply()
    }

    /**
     * Unlike the cache readers, a blank mac doesn't fall back to the last account.
     */
    fun lastError(context: Context, mac: String): String =
        prefs(context).getString(key("last_error", mac), "").orEmpty()

    fun clearCachedImage(context: Context, mac: String = "") {
        val p = prefs(context)
        val account = normalized(mac).ifBlank { p.getString("last_mac", "").orEmpty() }
        if (account.isBlank()) return
        // Removes only the cached picture and its version; pending edits and last_mac stay.
        p.edit().remove(key("image_url", account)).remove(key("updated_at", account))
            .remove(key("local_version", account)).apply()
        localFile(context, account).delete()
    }

    fun clearAccountCache(context: Context, mac: String = "") {
        val p = prefs(context)
        val account = normalized(mac).ifBlank { p.getString("last_mac", "").orEmpty() }
        if (account.isNotBlank()) {
            localFile(context, account).delete()
            pendingFile(context, account).delete()
        }
        // Clears every key in the preferences file, covering all accounts and their pending edits,
        // not just this one.
        p.edit().clear().apply()
        // Also deletes the image files and staging leftovers of every account.
        context.filesDir.listFiles { file ->
            file.name.startsWith("profile_") && file.name.endsWith(".jpg")
        }?.forEach { runCatching { it.delete() } }
        context.cacheDir.listFiles { file ->
            file.name.startsWith("profile_pending_") ||
                file.name.startsWith("profile_download_") ||
                file.name.startsWith("profile_upload_")
        }?.forEach { runCatching { it.delete() } }
        legacyFile(context).delete()
    }
}
