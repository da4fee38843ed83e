/*
 * Callback for a short EPG fetch that publishes the result only while it still belongs to the
 * current request and channel.
 */
package com.pribenia.flix

import com.pribenia.flix.SharedPlayerManager.currentEntry
import com.pribenia.flix.SharedPlayerManager.currentStreamId
import com.pribenia.flix.SharedPlayerManager.currentUrl
import com.pribenia.flix.SharedPlayerManager.epgGeneration
import com.pribenia.flix.SharedPlayerManager.extractStreamIdFromUrl
import com.pribenia.flix.SharedPlayerManager.refreshEpgNowFromXtreamPublish
import com.pribenia.flix.SharedPlayerManager.resolveXtreamStreamId

internal class RefreshEpgNowFromXtreamCallback(
          private val token: Int,
          private val streamId: Int,
          private val displayName: String
        ) : (EpgManager.EpgEntry?) -> Unit {
          override fun invoke(shortEntry: EpgManager.EpgEntry?) {
            // A newer epgGeneration means another refresh started after this one, so this stale
            // result is dropped.
            if (token != epgGeneration.get()) return
            // Recomputes the current stream id from the entry, then the URL, then currentStreamId,
            // taking the first positive value; if the channel changed, the id differs and nothing
            // is published.
            val resolvedStreamId =
                    resolveXtreamStreamId(currentEntry).takeIf { it > 0 }
                            ?: extractStreamIdFromUrl(currentUrl).takeIf { it > 0 }
                                    ?: currentStreamId.takeIf { it > 0 } ?: 0
            if (resolvedStreamId != streamId) return
            refreshEpgNowFromXtreamPublish(token, displayName, shortEntry)
          }
        }
