/*
 * Turns a raw channel logo value from server data into a loadable URL, and builds an ordered list
 * of network URLs to try for it. resolve cleans escapes, decodes percent-encoded http(s) values,
 * repairs single-slash schemes, passes local URIs through, and puts relative or host-only values
 * on the saved server base. networkCandidates calls resolve, then adds the other http/https scheme
 * and the same path on each saved server host. If reading saved credentials fails, both continue
 * without a base.
 */
package com.pribenia.flix

import android.content.Context
import android.net.Uri

object ChannelLogoResolver {
    fun resolve(context: Context, rawValue: String?): String {
        val value = rawValue
            ?.trim()
            .orEmpty()
            .trim(*charArrayOf())
            .replace("\\/", "/")
            .replace("&amp;", "&", ignoreCase = true)
            .replace("&#038;", "&", ignoreCase = true)
            .replace("&#38;", "&", ignoreCase = true)
            .replace("\\", "/")
            .trim()
        // Blank input, the no-poster marker or a literal "null" means there is no logo, so the
        // caller gets "".
        if (value.isBlank() || value.equals("__NO_POSTER__", true) || value.equals("null", true)) {
            return ""
        }

        val decoded = when {
            value.contains("://") -> value
            // Only fully percent-encoded http(s) values are decoded. A value that already contains
            // "://" keeps its own escapes, and a decode failure keeps the raw value.
            value.startsWith("http%3A", ignoreCase = true) ||
                value.startsWith("https%3A", ignoreCase = true) -> runCatching {
                Uri.decode(value)
            }.getOrDefault(value)
            else -> value
        }

        val normalized = decoded
            .replace(Regex("^https:/([^/])", RegexOption.IGNORE_CASE), "https://$1")
            .replace(Regex("^http:/([^/])", RegexOption.IGNORE_CASE), "http://$1")

        if (
            normalized.startsWith("data:image/", ignoreCase = true) ||
            normalized.startsWith("content:", ignoreCase = true) ||
            normalized.startsWith("file:", ignoreCase = true) ||
            normalized.startsWith("android.resource:", ignoreCase = true)
        ) {
            return normalized
        }

        val savedBase = savedBase(context)
        val resolved = when {
            normalized.startsWith("//") -> "${preferredScheme(savedBase)}:$normalized"
            normalized.startsWith("/") && savedBase.isNotBlank() -> savedBase.trimEnd('/') + normalized
            !hasScheme(normalized) && looksLikeHost(normalized) -> "${preferredScheme(savedBase)}://$normalized"
            !hasScheme(normalized) && savedBase.isNotBlank() -> {
                savedBase.trimEnd('/') + "/" + normalized.trimStart('/')
            }
            else -> normalized
        }
        // Only http(s) results are touched here: spaces become %20, and |, [ and ] are removed.
        return if (resolved.startsWith("http://", true) || resolved.startsWith("https://", true)) {
            resolved
                .replace(" ", "%20")
                .replace("|", "")
                .replace("[", "")
                .replace("]", "")
        } else {
            resolved
        }
    }

    fun networkCandidates(context: Context, rawValue: String?): List<String> {
        val resolved = resolve(context, rawValue)
        // Non-network values get no scheme or host alternates, only the value itself when it is
        // not blank.
        if (resolved.isBlank() || !resolved.startsWith("http", ignoreCase = true)) {
            return listOfNotNull(resolved.takeIf { it.isNotBlank() })
        }
        // The linked set keeps the resolved URL first and drops duplicates in insertion order.
        val candidates = linkedSetOf(resolved)
        if (resolved.startsWith("https://", true)) {
            candidates.add("http://${resolved.substring("https://".length)}")
        } else if (resolved.startsWith("http://", true)) {
            candidates.add("https://${resolved.substring("http://".length)}")
        }

        // Holds the path plus the raw query, or "/" when the path is empty. A parse failure gives
        // "", which skips the host fallbacks.
        val logoPath = runCatching {
            val uri = Uri.parse(resolved)
            buildString {
                append(uri.encodedPath.orEmpty().ifBlank { "/" })
                uri.encodedQuery?.let { append('?').append(it) }
            }
        }.getOrDefault("")
        if (logoPath.isBlank()) {
            return candidates.toList()
        }

        // Same path on every saved server base, as fallbacks.
        val credentials = runCatching {
            AuthSessionManager.getSavedCredentials(context.applicationContext)
        }.getOrNull()
        // The primary dns comes first, then each non-blank entry of the dns list.
        val hosts = buildList {
            credentials?.dns?.takeIf { it.isNotBlank() }?.let(::add)
            credentials?.dnsList.orEmpty().filter { it.isNotBlank() }.forEach(::add)
        }
        hosts.flatMap { XtreamEndpoint.candidateBases(it) }.forEach { host ->
            val base = XtreamEndpoint.normalizeBase(host).trimEnd('/')
            if (base.isNotBlank()) {
                candidates.add(base + logoPath)
            }
        }
        return candidates.toList()
    }

    /**
     * The saved dns, normalized and without a trailing slash, or "" when credentials cannot be
     * read.
     */
    private fun savedBase(context: Context): String {
        return runCatching {
            XtreamEndpoint.normalizeBase(AuthSessionManager.getSavedCredentials(context.applicationContext).dns)
                .trimEnd('/')
        }.getOrDefault("")
    }

    private fun hasScheme(value: String): Boolean {
        return value.contains(Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:"))
    }

    /**
     * A dot, a colon or "localhost" in the first segment marks a host, e.g.
     * "cdn.example.com/a.png".
     */
    private fun looksLikeHost(value: String): Boolean {
        val firstSegment = value.substringBefore('/').lowercase()
        return firstSegment == "localhost" ||
            firstSegment.contains('.') ||
            firstSegment.contains(':')
    }

    /**
     * Uses https unless the base is explicitly http, which includes the case with no base.
     */
    private fun preferredScheme(baseUrl: String): String {
        return if (baseUrl.startsWith("http://", ignoreCase = true)) "http" else "https"
    }
}
