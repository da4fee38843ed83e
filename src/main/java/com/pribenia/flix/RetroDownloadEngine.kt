/*
 * Downloads a file over HTTP into a per-key .part file in app storage, retries transient failures,
 * and then moves the result to a final file named by key and a chosen extension. download checks
 * the URL and calls downloadAttempt up to four times. Each attempt sends a ranged request starting
 * at the current .part size, streams the bytes while reporting throttled Progress, and validates
 * the result. The .part file is the only state carried between attempts, so bytes written by a
 * failed attempt are resumed by the next one. A shared, lazily built client adds the API token
 * only to URLs that RetroApiSmartCache recognises.
 */
package com.pribenia.flix

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloader de ROM para o app cliente.
 *
 *  - Retoma downloads parciais mandando o header Range com o tamanho do .part existente.
 *  - Usa o total do Content-Range quando presente; senão soma o Content-Length ao ponto de retomada.
 *  - Se o servidor recusa a retomada (416 sem total coerente) ou responde 200 sem Range,
 *    o .part é apagado e o download recomeça do zero.
 *  - Rejeita HTML/JSON salvo como ROM, copia fisicamente se o rename falhar e escolhe a extensão
 *    final pelo nome sugerido, Content-Disposition, URL, conteúdo ou núcleo da plataforma.
 */
object RetroDownloadEngine {
    /**
     * Snapshot passed to onProgress. When no length is known, total is -1, indeterminate is true
     * and percent stays 0. bytesPerSecond is the last one-second average and stays 0 until a full
     * second has passed.
     */
    data class Progress(
        val downloaded: Long,
        val total: Long,
        val percent: Int,
        val indeterminate: Boolean,
        val bytesPerSecond: Long,
    )

    /**
     * file is the placed file, finalUrl is the request URL after redirects, and contentType is the
     * body's media type or an empty string.
     */
    data class Result(
        val file: File,
        val finalUrl: String,
        val contentType: String,
    )

    /**
     * Built on first use and shared by every attempt. A callTimeout of 0 means OkHttp sets no
     * overall limit, so long downloads are bounded only by the connect, read and write timeouts.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addNetworkInterceptor(Interceptor { chain ->
                val requestUrl = chain.request().url.toString()
                // As a network interceptor it runs once per network hop, including each redirect,
                // so the token decision is made again for every host reached.
                val builder = chain.request().newBuilder()
                if (RetroApiSmartCache.isRetroApiUrl(requestUrl)) {
                    val token = RetroApiSmartCache.apiToken()
                    builder.header("X-API-Token", token)
                    builder.header("Authorization", "Bearer $token")
                } else {
                    // Requests to other URLs get any X-API-Token header removed.
                    builder.removeHeader("X-API-Token")
                }
                chain.proceed(builder.build())
            })
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Prefers the app-specific external directory and falls back to internal filesDir when that is
     * null or throws. mkdirs runs on every call, so callers can write straight away.
     */
    fun storageDir(context: Context): File {
        val external = try { context.getExternalFilesDir("retro_roms") } catch (e: Throwable) { null }
        return (external ?: File(context.filesDir, "retro_roms")).also { it.mkdirs() }
    }

    fun download(
        context: Context,
        url: String,
        key: String,
        platform: String,
        platformSlug: String,
        suggestedFileName: String = "",
        onProgress: ((Progress) -> Unit)? = null,
    ): Result {
        // Only http and https links are accepted, and the check happens before any file is
        // touched.
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            throw IllegalArgumentException("Link de download inválido")
        }
        val dir = storageDir(context)
        // The .part name depends only on key, so repeated calls with the same key resume the same
        // partial file.
        val partial = File(dir, "$key.part")
        var lastError: Throwable? = null
        // Four attempts in total. The waits before attempts 2, 3 and 4 are 0.9 s, 2 s and 4 s, and
        // attempt index 3 rethrows.
        repeat(4) { attempt ->
            try {
                return downloadAttempt(url, partial, key, platform, platformSlug, suggestedFileName, onProgress)
            } catch (error: InterruptedException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                if (!isRetryable(error) || attempt == 3) throw error
                Thread.sleep(when (attempt) { 0 -> 900L; 1 -> 2_000L; else -> 4_000L })
            }
        }
        // The fourth attempt always returns or throws, so execution only gets here if the loop
        // count changes.
        throw IllegalStateException(lastError?.message ?: "Falha no download")
    }

    private fun downloadAttempt(
        url: String,
        partial: File,
        key: String,
        platform: String,
        platformSlug: String,
        suggestedFileName: String,
        onProgress: ((Progress) -> Unit)?,
    ): Result {
        partial.parentFile?.mkdirs()
        // The existing .part size becomes the resume offset. For example, 5,000,000 bytes on disk
        // produces Range: bytes=5000000-.
        val start = if (partial.isFile) partial.length().coerceAtLeast(0L) else 0L
        // Sending Accept-Encoding: identity explicitly stops OkHttp from applying transparent
        // gzip, so received byte counts match file offsets and Content-Length.
        val request = Request.Builder().url(url).get()
            .header("Accept", "application/zip,application/octet-stream,*/*")
            .header("Accept-Encoding", "identity")
            .header("User-Agent", "MegaFlix-RetroDownloader/2.1")
            .header("Connection", "keep-alive")
            .apply { if (start > 0L) header("Range", "bytes=$start-") }
            .build()

        client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) throw IOException("HTTP ${response.code}: token da API de ROMs rejeitado")
            if (response.code == 429) {
                // Retry-After is read as whole seconds and clamped to 1..60. A missing or
                // non-numeric value (such as a date) waits 5 s. The thrown message contains "http
                // 429", so the retry backoff is added on top of this wait.
                val retry = response.header("Retry-After")?.toLongOrNull()?.coerceIn(1L, 60L) ?: 5L
                Thread.sleep(retry * 1_000L)
                throw IOException("HTTP ${response.code}: limite temporário do servidor")
            }
            // On a resume, a 416 means the requested offset is at or past the end of the resource.
            if (response.code == 416 && start > 0L) {
                val total = (response.header("Content-Range") ?: "").substringAfter("*/", "").toLongOrNull()
                if (total == null || total != start || !partial.isFile || partial.length() != total || looksLikeErrorPayload(partial)) {
                    partial.delete()
                    throw IOException("Retomada rejeitada pelo servidor; reiniciando")
                }
                val finalUrl = response.request.url.toString()
                val ext = chooseExtension(contentDispositionFileName(response.header("Content-Disposition").orEmpty()), suggestedFileName, finalUrl, partial, platform, platformSlug)
                val file = File(partial.parentFile, "$key.$ext")
                // Any existing target is removed first, because renameTo onto an existing file is
                // not reliable on every filesystem.
                if (file.exists()) file.delete()
                if (!partial.renameTo(file)) {
                    partial.copyTo(file, overwrite = true)
                    partial.delete()
                }
                onProgress?.invoke(Progress(file.length(), file.length(), 100, false, 0L))
                return Result(file, finalUrl, response.body?.contentType()?.toString().orEmpty())
            }
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val resumed = response.code == 206 && start > 0L
            // Only a 206 response continues the file. A 200 response carries the whole body, so
            // the old .part is deleted and writing starts from 0.
            val appendFrom = if (resumed) start else { if (start > 0L) partial.delete(); 0L }
            val body = response.body ?: throw IOException("Servidor respondeu sem arquivo")
            val headerLength = body.contentLength().takeIf { it > 0L }
            // Example: a resume at 5,000,000 with "bytes 5000000-9999999/10000000" gives
            // 10,000,000. Without Content-Range, a Content-Length of 5,000,000 also gives
            // 10,000,000. With neither header the total is -1.
            val total = parseContentRangeTotal(response) ?: headerLength?.let { appendFrom + it } ?: -1L
            val contentType = body.contentType()?.toString().orEmpty()
            // The content-type check happens before anything is written, so an existing .part is
            // left unchanged. Only the first 180 characters of the body go into the message.
            if (contentType.startsWith("text/html", true) || contentType.startsWith("application/json", true)) {
                val preview = body.string().take(180)
                throw IOException("Servidor retornou ${contentType.substringBefore(';')}: ${preview.ifBlank { "resposta inválida" }}")
            }

            var downloaded = appendFrom
            val startedAt = System.nanoTime()
            var speedBytes = 0L
            var speedStartAt = startedAt
            var speedStartBytes = appendFrom
            var lastReportAt = 0L
            var lastPercent = -1
            onProgress?.invoke(Progress(appendFrom, total, percent(appendFrom, total), total <= 0L, 0L))
            // 128 KiB is used for the stream buffers and for the copy array.
            body.byteStream().buffered(1024 * 128).use { input ->
                FileOutputStream(partial, resumed).buffered(1024 * 128).use { output ->
                    val buffer = ByteArray(1024 * 128)
                    while (true) {
                        // Checked before every read, so cancellation takes effect within one
                        // chunk. The exception passes through download without a retry.
                        if (Thread.currentThread().isInterrupted) throw InterruptedException("Download interrompido")
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.nanoTime()
                        // Speed is recalculated at most once per second
                        if (now - speedStartAt >= 1_000_000_000L) {
                            // Example: 3,000,000 bytes over 1.5e9 ns gives 2,000,000 B/s.
                            speedBytes = ((downloaded - speedStartBytes) * 1_000_000_000L / (now - speedStartAt)).coerceAtLeast(0L)
                            speedStartBytes = downloaded
                            speedStartAt = now
                        }
                        val pct = percent(downloaded, total)
                        val nowMs = System.currentTimeMillis()
                        // Progress is reported when the whole percent changes or when at least 600
                        // ms have passed since the last report.
                        if (pct != lastPercent || nowMs - lastReportAt >= 600L) {
                            onProgress?.invoke(Progress(downloaded, total, pct, total <= 0L, speedBytes))
                            lastPercent = pct
                            lastReportAt = nowMs
                        }
                    }
                    output.flush()
                }
            }
            // Files of 16 bytes or fewer count as failures. The .part is kept, so the next attempt
            // resumes from it.
            if (!partial.isFile || partial.length() <= 16L) throw IOException("Download vazio ou incompleto")
            // A short file is kept for resumption. The message is an IOException containing
            // "interrompido", which isRetryable accepts.
            if (total > 0L && partial.length() < total) throw IOException("Download interrompido em ${partial.length()} de $total bytes")
            if (looksLikeErrorPayload(partial)) {
                partial.delete()
                throw IOException("O link retornou HTML/JSON em vez da ROM")
            }
            val finalUrl = response.request.url.toString()
            val ext = chooseExtension(contentDispositionFileName(response.header("Content-Disposition").orEmpty()), suggestedFileName, finalUrl, partial, platform, platformSlug)
            val file = placeFile(partial, key, ext)
            // Using maxOf lets the final report show 100% with a real total even when total was
            // unknown (-1).
            onProgress?.invoke(Progress(file.length(), maxOf(total, file.length()), 100, false, speedBytes))
            return Result(file, finalUrl, contentType)
        }
    }

    private fun placeFile(partial: File, key: String, extension: String): File {
        val final = File(partial.parentFile, "$key.$extension")
        // The delete is skipped when the target path is the .part file itself.
        if (final.exists() && final.absolutePath != partial.absolutePath) final.delete()
        if (!partial.renameTo(final)) {
            partial.copyTo(final, overwrite = true)
            partial.delete()
        }
        return final
    }

    /**
     * "bytes 0-99/1000" yields 1000. A "*" total, zero or a missing header yields null.
     */
    private fun parseContentRangeTotal(response: Response): Long? =
        (response.header("Content-Range") ?: "").substringAfter('/', "").trim().toLongOrNull()?.takeIf { it > 0L }

    private fun percent(downloaded: Long, total: Long): Int =
        if (total > 0L) ((downloaded * 100L) / total).toInt().coerceIn(0, 99) else 0

    private fun isRetryable(error: Throwable): Boolean {
        val text = error.message.orEmpty().lowercase(Locale.ROOT)
        // Pulls a three-digit status from messages such as "HTTP 404". Statuses 400–499 other than
        // 408 and 429 stop retrying, so "HTTP 404" is final and "HTTP 503" is retried.
        val code = Regex("http\\s+(\\d{3})").find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (code != null && code in 400..499 && code !in setOf(408, 429)) return false
        return error is IOException || text.contains("timeout") || text.contains("reset") ||
            text.contains("interrompido") || text.contains("http 429") || Regex("http 5\\d\\d").containsMatchIn(text)
    }

    private fun chooseExtension(
        responseName: String,
        suggestedName: String,
        url: String,
        file: File,
        platform: String,
        platformSlug: String,
    ): String {
        // Candidates are tried in order: the caller's suggested name, then Content-Disposition,
        // then the URL path. Only the text after the last dot counts, so "game.tar.gz" gives "gz"
        // and is used only if that extension is allowed.
        listOf(suggestedName, responseName, urlFileName(url)).forEach { candidate ->
            val ext = candidate.substringAfterLast('.', "").substringBefore('?').lowercase(Locale.ROOT)
            if (ext == "zip" || RetroRomCache.isAllowedRomExtension(ext)) return ext
        }
        detectByMagic(file)?.let { return it }
        // The last fallback maps the platform's resolved core to a typical extension and uses
        // "rom" for any unmapped core.
        return when (RetroRomCache.resolveCore(platform, "", "", platformSlug, "")) {
            "nes" -> "nes"; "snes" -> "sfc"; "gba" -> "gba"; "mastersystem" -> "sms"; "ps1" -> "bin"; "psp" -> "iso"; "megadrive" -> "md"
            else -> "rom"
        }
    }

    /**
     * Reads at most 64 header bytes. Any I/O error yields null, so extension choice falls through
     * to the platform mapping.
     */
    private fun detectByMagic(file: File): String? = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val size = minOf(64L, raf.length().coerceAtLeast(0L)).toInt()
            val header = ByteArray(size).also { if (size > 0) raf.readFully(it) }
            // A signature matches only if the header is at least as long as the signature, so
            // short files never match.
            fun match(vararg bytes: Int): Boolean = bytes.indices.all { it < header.size && header[it].toInt() and 0xff == bytes[it] }
            when {
                match(0x50, 0x4b) -> "zip"
                String(header, Charsets.ISO_8859_1).startsWith("MComprHD") -> "chd"
                String(header, Charsets.ISO_8859_1).startsWith("CISO") -> "cso"
                match(0x00, 0x50, 0x42, 0x50) -> "pbp"
                match(0x4e, 0x45, 0x53, 0x1a) -> "nes"
                match(0x46, 0x44, 0x53, 0x1a) -> "fds"
                String(header, Charsets.ISO_8859_1).startsWith("PS-X EXE") -> "exe"
                // The identifier sits at sector 16 × 2048 + 1 = 32769 and spans 5 bytes, so the
                // file must be longer than 32774 bytes to be read safely.
                raf.length() > 32_774L -> {
                    // ISO 9660 volume descriptor signature
                    raf.seek(32_769L)
                    val sig = ByteArray(5).also { raf.readFully(it) }
                    if (String(sig, Charsets.US_ASCII) == "CD001") "iso" else null
                }
                else -> null
            }
        }
    }.getOrNull()

    private fun contentDispositionFileName(header: String): String {
        if (header.isBlank()) return ""
        // The RFC 5987 filename* form is preferred. For example, filename*=UTF-8''Jogo%20A.zip
        // decodes to "Jogo A.zip", and the raw text is kept if decoding fails.
        val encoded = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(header)?.groupValues?.getOrNull(1)
        if (!encoded.isNullOrBlank()) return runCatching { URLDecoder.decode(encoded, "UTF-8") }.getOrDefault(encoded)
        return Regex("filename=\\\"?([^\\\";]+)", RegexOption.IGNORE_CASE).find(header)
            ?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    /**
     * If URI parsing fails, the name is taken from the text between the last slash and any query
     * string.
     */
    private fun urlFileName(url: String): String = runCatching {
        URI(url).path.orEmpty().substringAfterLast('/')
    }.getOrElse { url.substringBefore('?').substringAfterLast('/') }

    /**
     * Checks at most the first 256 bytes, ignoring leading whitespace and letter case. A file that
     * cannot be read counts as not being an error page.
     */
    private fun looksLikeErrorPayload(file: File): Boolean = runCatching {
        val header = ByteArray(minOf(file.length(), 256L).toInt())
        file.inputStream().use { it.read(header) }
        val text = String(header, Charsets.UTF_8).trimStart().lowercase(Locale.ROOT)
        text.startsWith("<!doctype") || text.startsWith("<html") || text.startsWith("{\"error") || text.startsWith("{\"message") || text.startsWith("{\"ok\":false")
    }.getOrDefault(false)
}
