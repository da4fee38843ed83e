/*
 * Takes the result of a guide lookup and reports a guide together with its current entry. A
 * non-empty guide is used as is, paired with the cached entry for streamId or, if none is cached,
 * one built from the guide. A null or empty guide triggers fetchInternal with the channel and
 * credentials, and the resulting snapshot supplies both values.
 */
package com.pribenia.flix

private class EpgGuideAndEntryFetchHandler(
                val streamId: Int,
                val onResult: (List<EpgManager.EpgListing>?, EpgManager.EpgEntry?) -> Unit,
                val channel: LiveItem,
                val dns: String,
                val user: String,
                val pass: String
        ) : (List<EpgManager.EpgListing>?) -> Unit {
                override fun invoke(guide: List<EpgManager.EpgListing>?) {
                    if (!guide.isNullOrEmpty()) {
                        val entry = EpgManager.getCachedEpg(streamId) ?: EpgManager.buildEntry(guide)
                        onResult(guide, entry)
                    } else {
                        EpgManager.fetchInternal(channel, dns, user, pass) { snap ->
                            val guideR = run {
                                val g = snap?.listings
                                // An empty listings list is turned into null, so callers get null
                                // for both a missing guide and an empty one.
                                if (g.isNullOrEmpty()) null else g
                            }
                            onResult(guideR, snap?.entry)
                        }
                    }
                }
}
