/*
 * Queues a video download with Android's DownloadManager and then adds a record of it to a JSON
 * list kept in shared preferences. startVideoDownload drives the work: sanitizeFileName and
 * resolveExtension build the file name, mimeTypeFor picks the MIME type, and recordDownload stores
 * the metadata under the id that DownloadManager returns. getDownloadDirs lists both folders where
 * these files can be saved, so other code can look for them there. Errors are shown to the user as
 * toasts and are not thrown to the caller.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ContentDownloadHelper {
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36"

    fun startVideoDownload(
        activity: Activity,
        sourceUrl: String,
        title: String,
        subtitle: String = "",
        type: String = "movie",
        cover: String = "",
        backdrop: String = ""
    ) {
        // A URL that is empty or only whitespace shows a toast and returns before any request is
        // built.
        val cleanUrl = sourceUrl.trim()
        if (cleanUrl.isBlank()) {
            Toast.makeText(activity, "Link do download não encontrado", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val safeTitle = sanitizeFileName(title.ifBlank { "video" })
            // A subtitle that sanitizes to an empty string becomes null, so no extra underscore
            // separator is added to the name.
            val safeSub = sanitizeFileName(subtitle).ifBlank { null }
            // The stamp only goes down to the minute, so two downloads of the same title and
            // subtitle started in the same minute get the same file name.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
            val ext = resolveExtension(cleanUrl)
            // For example, the title "Ep 1: Start" with no subtitle becomes
            // "Ep_1_Start_<stamp>.mp4". takeLast(180) keeps the end of the name, so the stamp and
            // extension survive when a name is cut.
            val fileName = buildString {
                append(safeTitle)
                if (!safeSub.isNullOrBlank()) append("_").append(safeSub)
                append("_").append(stamp).append(".").append(ext)
            }.takeLast(180)

            // Only spaces are percent-encoded, and this encoded URL is also the one that gets
            // recorded.
            val encodedUrl = cleanUrl.replace(" ", "%20")
            val request = DownloadManager.Request(Uri.parse(encodedUrl)).apply {
                setTitle(title.ifBlank { "Download" })
                setDescription("Salvando vídeo do app")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                try {
                    // On API 29 and later the file goes into a subfolder of the public Downloads
                    // folder. Older versions use the app-specific external Downloads folder and
                    // create it if it is missing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "MegaFlix/$fileName")
                    } else {
                        val fallbackDir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MegaFlix")
                        if (!fallbackDir.exists()) fallbackDir.mkdirs()
                        setDestinationUri(Uri.fromFile(File(fallbackDir, fileName)))
                    }
                } catch (_: Exception) {
                    val fallbackDir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MegaFlix")
                    if (!fallbackDir.exists()) fallbackDir.mkdirs()
                    setDestinationUri(Uri.fromFile(File(fallbackDir, fileName)))
                }

                addRequestHeader("User-Agent", USER_AGENT)
                addRequestHeader("Accept", "*/*")
                addRequestHeader("Connection", "keep-alive")
                // A MIME type is set only when mimeTypeFor returns one, and its final fallback is
                // "video/mp4".
                mimeTypeFor(ext)?.let(::setMimeType)
            }

            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The id returned by enqueue is the key that recordDownload stores with the metadata.
            val id = manager.enqueue(request)
            recordDownload(
                context = activity,
                downloadId = id,
                fileName = fileName,
                title = title.ifBlank { safeTitle },
                subtitle = subtitle,
                ext = ext,
                type = type,
                cover = cover,
                backdrop = backdrop,
                sourceUrl = encodedUrl
            )
            Toast.makeText(activity, "Download iniciado", Toast.LENGTH_LONG).show()
        } catch (error: Exception) {
            Toast.makeText(activity, "Erro ao iniciar download: ${error.message ?: "link inválido"}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns the public Downloads subfolder first and then the app-specific one, removing
     * duplicates by absolute path. Each lookup is wrapped in runCatching, so a failed lookup just
     * leaves that folder out, and the app folder is also left out when getExternalFilesDir returns
     * null.
     */
    fun getDownloadDirs(context: Context): List<File> {
        val dirs = mutableListOf<File>()
        runCatching {
            dirs += File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MegaFlix")
        }
        runCatching {
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { base ->
                dirs += File(base, "MegaFlix")
            }
        }
        return dirs.distinctBy { it.absolutePath }
    }

    private fun recordDownload(
        context: Context,
        downloadId: Long,
        fileName: String,
        title: String,
        subtitle: String,
        ext: String,
        type: String,
        cover: String,
        backdrop: String,
        sourceUrl: String
    ) {
        runCatching {
            val prefs = context.applicationContext.getSharedPreferences("content_downloads", Context.MODE_PRIVATE)
            // If the stored value is not valid JSON, this line throws and runCatching drops the
            // record without any message.
            val arr = JSONArray(prefs.getString("items", "[]") ?: "[]")
            arr.put(
                JSONObject()
                    .put("id", downloadId)
                    .put("file", fileName)
                    .put("title", title)
                    .put("subtitle", subtitle)
                    .put("ext", ext)
                    .put("type", type.ifBlank { "movie" })
                    .put("cover", cover)
                    .put("backdrop", backdrop)
                    .put("source_url", sourceUrl)
                    .put("created_at", System.currentTimeMillis())
            )
            // Keeps the newest 120 entries by removing the oldest ones from the front of the
            // array.
            while (arr.length() > 120) arr.remove(0)
            prefs.edit().putString("items", arr.toString()).apply()
        }
    }

    private fun resolveExtension(url: String): String {
        val clean = url.substringBefore("?").substringBefore("#")
        val raw = clean.substringAfterLast('/', "").substringAfterLast('.', "").lowercase(Locale.ROOT)
        val safe = raw.takeIf { it.length in 2..5 && it.matches(Regex("[a-z0-9]+")) }
        return when (safe ?: "mp4") {
            "mp4", "mkv", "m3u8", "avi", "mov", "webm" -> safe ?: "mp4"
            "ts", "m2ts" -> "ts"
            else -> "mp4"
        }
    }

    /**
     * Three extensions are mapped explicitly. Any other extension is looked up in MimeTypeMap and
     * falls back to "video/mp4" when the lookup returns nothing.
     */
    private fun mimeTypeFor(ext: String): String? = when (ext.lowercase(Locale.ROOT)) {
        "mkv" -> "video/x-matroska"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "ts" -> "video/mp2t"
        else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "video/mp4"
    }

    /**
     * Characters that are illegal in file names become spaces, and runs of whitespace become one
     * underscore. Leading and trailing underscores, dots and spaces are then trimmed, and the
     * result is cut to 90 characters.
     */
    private fun sanitizeFileName(value: String): String = value
        .trim()
        .replace(Regex("[\\\\/:*?\"<>|]+"), " ")
        .replace(Regex("\\s+"), "_")
        .trim('_', '.', ' ')
        .take(90)
}
