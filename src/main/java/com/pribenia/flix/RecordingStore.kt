/*
 * Keeps recording state in one private SharedPreferences file: the chosen drive tree URI, the one
 * recording in progress, and a JSON list of finished recordings. The active recording lives in
 * four keys that are set and cleared together, and isRecording looks only at its id. The list is
 * read whole from a JSON string, changed in memory and written back whole, newest first. Writes
 * use apply, so the disk commit happens in the background after the in-memory preferences change.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object RecordingStore {
    private const val PREFS = "recording_store"
    private const val KEY_DRIVE_TREE_URI = "drive_tree_uri"
    private const val KEY_ACTIVE_ID = "active_id"
    private const val KEY_ACTIVE_NAME = "active_name"
    private const val KEY_ACTIVE_URI = "active_uri"
    private const val KEY_ACTIVE_STARTED_AT = "active_started_at"
    private const val KEY_RECORDINGS_JSON = "recordings_json"

    /**
     * One saved recording; the mimeType and status defaults also act as fallbacks when a stored
     * object lacks those fields.
     */
    data class RecordingEntry(
        val id: String,
        val channelName: String,
        val fileName: String,
        val uri: String,
        val createdAt: Long,
        val sizeBytes: Long,
        val mimeType: String = "video/mp2t",
        val status: String = "done"
    )

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun getDriveTreeUri(context: Context): String {
        // Returns an empty string rather than null when no tree URI has been stored.
        return prefs(context).getString(KEY_DRIVE_TREE_URI, "") ?: ""
    }

    fun setDriveTreeUri(context: Context, uri: String) {
        prefs(context).edit().putString(KEY_DRIVE_TREE_URI, uri).apply()
    }

    fun setActiveRecording(context: Context, id: String, channelName: String, uri: String) {
        prefs(context).edit()
            .putString(KEY_ACTIVE_ID, id)
            .putString(KEY_ACTIVE_NAME, channelName)
            .putString(KEY_ACTIVE_URI, uri)
            .putLong(KEY_ACTIVE_STARTED_AT, System.currentTimeMillis())
            .apply()
    }

    fun clearActiveRecording(context: Context) {
        prefs(context).edit()
            .remove(KEY_ACTIVE_ID)
            .remove(KEY_ACTIVE_NAME)
            .remove(KEY_ACTIVE_URI)
            .remove(KEY_ACTIVE_STARTED_AT)
            .apply()
    }

    fun getActiveRecordingId(context: Context): String {
        return prefs(context).getString(KEY_ACTIVE_ID, "") ?: ""
    }

    fun getActiveRecordingName(context: Context): String {
        return prefs(context).getString(KEY_ACTIVE_NAME, "") ?: ""
    }

    fun getActiveRecordingUri(context: Context): String {
        return prefs(context).getString(KEY_ACTIVE_URI, "") ?: ""
    }

    fun isRecording(context: Context): Boolean {
        // A missing id reads as "", which gives false; name and URI are not consulted.
        return getActiveRecordingId(context).isNotBlank()
    }

    fun addRecording(context: Context, entry: RecordingEntry) {
        val current = listRecordings(context).toMutableList()
        // An entry with the same id or the same URI is replaced, so one file never appears twice;
        // the new entry goes to index 0.
        current.removeAll { it.id == entry.id || it.uri == entry.uri }
        current.add(0, entry)
        saveRecordings(context, current)
    }

    fun removeRecording(context: Context, id: String? = null, uri: String? = null) {
        val filtered = listRecordings(context).filterNot {
            (!id.isNullOrBlank() && it.id == id) || (!uri.isNullOrBlank() && it.uri == uri)
        }
        saveRecordings(context, filtered)
    }

    fun listRecordings(context: Context): List<RecordingEntry> {
        val raw = prefs(context).getString(KEY_RECORDINGS_JSON, "[]").orEmpty()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Elements that are not JSON objects are skipped; missing string fields read
                    // as "" and missing numbers as 0.
                    val obj = array.optJSONObject(i) ?: continue
                    add(
                        RecordingEntry(
                            id = obj.optString("id"),
                            channelName = obj.optString("channelName"),
                            fileName = obj.optString("fileName"),
                            uri = obj.optString("uri"),
                            createdAt = obj.optLong("createdAt"),
                            sizeBytes = obj.optLong("sizeBytes"),
                            mimeType = obj.optString("mimeType", "video/mp2t"),
                            status = obj.optString("status", "done")
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Unparseable stored text yields an empty list, and the next save overwrites it.
            emptyList()
        }
    }

    private fun saveRecordings(context: Context, list: List<RecordingEntry>) {
        val array = JSONArray()
        for (entry in list) {
            array.put(
                JSONObject().apply {
                    put("id", entry.id)
                    put("channelName", entry.channelName)
                    put("fileName", entry.fileName)
                    put("uri", entry.uri)
                    put("createdAt", entry.createdAt)
                    put("sizeBytes", entry.sizeBytes)
                    put("mimeType", entry.mimeType)
                    put("status", entry.status)
                }
            )
        }
        // The whole list is serialized on every change, so the cost grows with the number of
        // recordings.
        prefs(context).edit().putString(KEY_RECORDINGS_JSON, array.toString()).apply()
    }
}
