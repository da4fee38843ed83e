/*
 * Passes a non-empty guide straight to the callback. For a null or empty guide, it falls back to
 * fetchInternal with the channel and credentials.
 */
package com.pribenia.flix

private class EpgGuideFetchHandler(
                val onResult: (List<EpgManager.EpgListing>?) -> Unit,
                val channel: LiveItem,
                val dns: String,
                val user: String,
                val pass: String
        ) : (List<EpgManager.EpgListing>?) -> Unit {
                override fun invoke(guide: List<EpgManager.EpgListing>?) {
                    if (!guide.isNullOrEmpty()) onResult(guide) else {
                        EpgManager.fetchInternal(
                            channel = channel,
                            dns = dns,
                            user = user,
                            pass = pass
                        ) { snap -> onResult(snap?.listings?.takeIf { it.isNotEmpty() }) }
                    }
                }
}
