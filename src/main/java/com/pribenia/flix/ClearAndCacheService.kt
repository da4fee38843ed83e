/*
 * On the IntentService worker thread, empties nine catalogue tables in one transaction and then
 * starts the follow-up service intent passed in EXTRA_NEXT.
 */
package com.pribenia.flix

import android.app.IntentService
import android.content.Intent

/**
 * Empties the store when the catalogue changes account or server, then starts the sync it was
 * given (EXTRA_NEXT, see M3UCacheService.requestStart).
 */
class ClearAndCacheService : IntentService("ClearAndCacheService") {
    override fun onHandleIntent(intent: Intent?) {
        val context = applicationContext
        try {
            val db = IPTVDb.getInstance(context).writableDatabase
            // setTransactionSuccessful is reached only if every DELETE succeeds; otherwise
            // endTransaction rolls back and no table is emptied.
            db.beginTransaction()
            try {
                db.execSQL("DELETE FROM live")
                db.execSQL("DELETE FROM movies")
                db.execSQL("DELETE FROM series")
                db.execSQL("DELETE FROM episodes")
                db.execSQL("DELETE FROM favorites")
                db.execSQL("DELETE FROM continue_watching")
                db.execSQL("DELETE FROM epg")
                db.execSQL("DELETE FROM epg_agendamentos")
                db.execSQL("DELETE FROM episodes_watched")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (_: Exception) {
        }
        // Wipe failures are swallowed above, so the next sync is started even when the old data
        // remained.
        intent?.getParcelableExtra<Intent>(EXTRA_NEXT)?.let { next -> runCatching { startService(next) } }
    }

    companion object {
        const val EXTRA_NEXT = "next_sync"
    }
}
