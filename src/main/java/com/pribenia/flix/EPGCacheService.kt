/*
 * Refreshes the cached program guide off the main thread. onStartCommand starts a thread that
 * calls update and then stops the service with its own startId. update skips a file that is still
 * fresh unless forced, lets only one run proceed through a process-wide flag that it mirrors in
 * preferences, downloads and parses the XMLTV feed into channel and programme JSON, and replaces
 * the file through a temporary copy. Success invalidates the repo's memory cache and reports to
 * the scheduler; any failure marks the update due and leaves the old file in place.
 */
package com.pribenia.flix

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.util.Xml
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Guia em cache: baixa o xmltv.php da conta salva e grava em [epgCacheFile] o formato que
 * EPGCacheRepo lê (channels + programmes_by_channel), usado depois sem rede por LiveEpgManager.
 * Sem o extra "force", um arquivo de menos de 24h é mantido. Enquanto baixa, "epg_download_running"
 * fica marcado nas prefs "iptv"; no fim, EpgNodeCacheScheduler marca o próximo alarme (sucesso) ou
 * deixa a atualização pendente (falha, e o arquivo anterior continua valendo).
 */
class EPGCacheService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent counts as not forced.
        val force = intent?.getBooleanExtra("force", false) == true
        val app = applicationContext
        // stopSelf runs in finally with this startId, so the service stops even when update
        // throws, but not while a later start is still pending.
        thread(name = "EPGCacheService") {
            try {
                update(app, force)
            } finally {
                stopSelf(startId)
            }
        }
        // Not restarted by the system if the process is killed during a download.
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "EPGCacheService"
        private const val PREFS = "iptv"
        private const val KEY_RUNNING = "epg_download_running"
        private const val MAX_AGE_MS = 24L * 60L * 60L * 1000L

        /**
         * In-process guard; the prefs flag only mirrors it.
         */
        private val running = AtomicBoolean(false)

        fun epgCacheFile(context: Context): File = File(context.applicationContext.filesDir, "epg_cache.json")

        /** Baixa e grava o guia; true quando o arquivo foi reescrito. */
        internal fun update(context: Context, force: Boolean): Boolean {
            val app = context.applicationContext
            val file = epgCacheFile(app)
            // The freshness check comes before the guard; a file of 2 bytes or less, such as "{}",
            // counts as missing.
            if (!force && file.length() > 2L && System.currentTimeMillis() - file.lastModified() < MAX_AGE_MS) return false
            // A concurrent call returns false at once, without touching the prefs flag or the
            // scheduler.
            if (!running.compareAndSet(false, true)) return false
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_RUNNING, true).apply()
            try {
                val creds = AuthSessionManager.getSavedCredentials(app)
                // Missing credentials go through the catch below, so they also mark the update as
                // due.
                if (!creds.isComplete()) throw IOException("sem conta salva")
                // The credentials travel as query parameters on the saved server address; a
                // malformed address makes toHttpUrl throw, which is handled like any other
                // failure.
                val url = creds.dns.toHttpUrl().newBuilder()
                    .addPathSegment("xmltv.php")
                    .addQueryParameter("username", creds.username)
                    .addQueryParameter("password", creds.password)
                    .build()
                val client = TheFullTvApp.getInstance().networkManager.okHttpClient
                val root = client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("http ${resp.code}")
                    // The stream is parsed while the response is still open; use closes it
                    // afterwards.
                    parseXmltv(resp.body!!.byteStream())
                }
                // An empty channel list is rejected so that a bad response never replaces a
                // working file.
                if (root.getJSONArray("channels").length() == 0) throw IOException("guia vazio")

                // Written to a .part file and then renamed, so readers never see half a file; if
                // the rename fails, the old file is deleted and the rename retried once.
                val part = File(file.path + ".part")
                part.writeText(root.toString())
                if (!part.renameTo(file)) {
                    file.delete()
                    if (!part.renameTo(file)) throw IOException("falha ao gravar ${file.name}")
                }
                // Runs after the rename, so the next read loads the new file.
                EPGCacheRepo.invalidateMemoryCache()
                EpgNodeCacheScheduler.onUpdateFinished(app)
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Guia não atualizado: ${e.message ?: e.javaClass.simpleName}")
                EpgNodeCacheScheduler.markDue(app)
                return false
            } finally {
                // Cleared on every exit once the flag has been set, including exceptions thrown
                // inside the try.
                prefs.edit().putBoolean(KEY_RUNNING, false).apply()
                running.set(false)
            }
        }

        private fun parseXmltv(input: InputStream): JSONObject {
            val channels = JSONArray()
            val programmes = JSONObject()
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            var channel: JSONObject? = null
            var programme: JSONObject? = null
            var programmeChannel = ""
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only channel, display-name, programme and title tags are handled; everything
                // else is passed over.
                if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                    "channel" -> channel = JSONObject().put("id", parser.getAttributeValue(null, "id").orEmpty().trim())
                    "display-name" -> channel?.let { c ->
                        val name = parser.nextText().trim()
                        // The first display-name becomes name and the second display_name; any
                        // further ones are ignored.
                        if (!c.has("name")) c.put("name", name) else if (!c.has("display_name")) c.put("display_name", name)
                    }
                    "programme" -> {
                        programmeChannel = parser.getAttributeValue(null, "channel").orEmpty().trim()
                        // The channel id is kept aside because the programme object holds only its
                        // times and title.
                        programme = JSONObject()
                            .put("startTime", xmltvTime(parser.getAttributeValue(null, "start")))
                            .put("endTime", xmltvTime(parser.getAttributeValue(null, "stop")))
                    }
                    "title" -> programme?.let { p -> if (!p.has("title")) p.put("title", parser.nextText().trim()) }
                } else if (parser.eventType == XmlPullParser.END_TAG) when (parser.name) {
                    "channel" -> {
                        // Channels without an id are dropped.
                        channel?.takeIf { it.optString("id").isNotBlank() }?.let { channels.put(it) }
                        channel = null
                    }
                    "programme" -> {
                        val p = programme
                        // A programme is kept only with a channel, a start that parsed and an end
                        // after its start; a bad start timestamp reads as 0 and drops it.
                        // Programmes are grouped per channel id in document order.
                        if (p != null && programmeChannel.isNotBlank() && p.getLong("endTime") > p.getLong("startTime") && p.getLong("startTime") > 0L) {
                            (programmes.optJSONArray(programmeChannel) ?: JSONArray().also { programmes.put(programmeChannel, it) }).put(p)
                        }
                        programme = null
                    }
                }
            }
            // generated_at and source record when and from what the file was built.
            return JSONObject()
                .put("channels", channels)
                .put("programmes_by_channel", programmes)
                .put("generated_at", System.currentTimeMillis())
                .put("source", "xmltv")
        }

        /** "20240501183000 -0300" (sem fuso: UTC) em epoch ms; 0 quando não lê. */
        private fun xmltvTime(raw: String?): Long {
            val text = raw?.trim().orEmpty()
            // Fewer than 14 characters cannot hold the yyyyMMddHHmmss part.
            if (text.length < 14) return 0L
            // The offset form matches only when the 14 digits are followed by optional spaces and
            // a signed four-digit offset, with nothing else after.
            val withZone = Regex("^\\d{14}\\s*[+-]\\d{4}$").matches(text)
            val format = SimpleDateFormat(if (withZone) "yyyyMMddHHmmss Z" else "yyyyMMddHHmmss", Locale.US)
            if (!withZone) format.timeZone = TimeZone.getTimeZone("UTC")
            // With an offset, the gap is reduced to exactly one space so the pattern matches;
            // without one, anything after the 14 digits is cut off and the time is read as UTC.
            val value = if (withZone) text.replace(Regex("^(\\d{14})\\s*"), "$1 ") else text.take(14)
            // A parse failure gives 0, which later drops the programme.
            return runCatching { format.parse(value)?.time ?: 0L }.getOrDefault(0L)
        }
    }
}
