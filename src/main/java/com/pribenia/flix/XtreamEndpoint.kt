package com.pribenia.flix

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

/**
 * Parser de entradas Xtream: separa el host real de rutas tipo `/live/{user}/{pass}` y
 * construye las URLs por path segments.
 */
object XtreamEndpoint {
    data class Connection(
        val baseUrl: String,
        val username: String,
        val password: String,
        val explicitScheme: Boolean
    ) {
        val isComplete: Boolean get() = baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }

    private val scriptNames = setOf("player_api.php", "", "xmltv.php", "panel_api.php", "enigma2.php")
    /**
     * Also decides the allowed kinds in stream and the cut point in rebaseRequestUrl.
     */
    private val streamKinds = setOf("live", "movie", "series")

    @JvmStatic
    fun resolve(rawHost: String, user: String? = null, pass: String? = null): Connection {
        val original = cleanRaw(rawHost)
        val explicitScheme = hasWebScheme(original)
        val withScheme = prepareForParsing(original)
        // When parsing fails, the cleaned raw text becomes the base and only the explicit user and
        // pass are kept. A blank host ends up here with baseUrl "".
        val parsed = withScheme.toHttpUrlOrNull()
            ?: return Connection(
                baseUrl = original.trimEnd(*charArrayOf()),
                username = user?.trim().orEmpty(),
                password = pass?.trim().orEmpty(),
                explicitScheme = explicitScheme
            )

        // Blank segments are dropped, so a trailing slash as in "/live/" adds no empty segment.
        val segments = parsed.pathSegments.filter { it.isNotBlank() }
        val lowerSegments = segments.map { it.lowercase(Locale.US) }
        val scriptIndex = lowerSegments.indexOfFirst { it in scriptNames }
        val streamIndex = lowerSegments.indexOfFirst { it in streamKinds }
        val firstSpecialIndex = listOf(scriptIndex, streamIndex).filter { it >= 0 }.minOrNull()
        val basePath = segments.take(firstSpecialIndex ?: segments.size)

        val qUser = parsed.firstQuery("username", "user", "login")
        val qPass = parsed.firstQuery("password", "pass")
        // Path credentials are the two segments after the stream kind, as in /live/{user}/{pass}.
        // They are "" when the path is too short.
        val pathUser = if (streamIndex >= 0 && segments.size > streamIndex + 1) segments[streamIndex + 1] else ""
        val pathPass = if (streamIndex >= 0 && segments.size > streamIndex + 2) segments[streamIndex + 2] else ""

        // Precedence runs argument, then query, then URL userinfo, then path. An argument of "  "
        // trims to blank, so the query value is used.
        val resolvedUser = user?.trim().orEmpty().ifBlank { qUser.ifBlank { parsed.username.ifBlank { pathUser } } }
        val resolvedPass = pass?.trim().orEmpty().ifBlank { qPass.ifBlank { parsed.password.ifBlank { pathPass } } }

        // Userinfo, query and fragment are removed, so baseUrl holds only scheme, host, port and
        // base path. encodedPath("/") resets the path before basePath is added back.
        val builder = parsed.newBuilder()
            .username("")
            .password("")
            .query(null)
            .fragment(null)
            .encodedPath("/")
        basePath.forEach { builder.addPathSegment(it) }
        return Connection(
            baseUrl = builder.build().toString().trimEnd(*charArrayOf()),
            username = resolvedUser,
            password = resolvedPass,
            explicitScheme = explicitScheme
        )
    }

    @JvmStatic
    fun normalizeBase(rawHost: String): String = resolve(rawHost).baseUrl

    @JvmStatic
    fun candidateBases(rawHost: String): List<String> {
        val primary = resolve(rawHost).baseUrl
        if (primary.isBlank()) return emptyList()
        val out = linkedSetOf(primary)
        val url = primary.toHttpUrlOrNull()
        if (url != null && (url.scheme == "http" || url.scheme == "https")) {
            val otherScheme = if (url.scheme == "http") "https" else "http"
            runCatching { url.newBuilder().scheme(otherScheme).build().toString().trimEnd(*charArrayOf()) }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let(out::add)
        }
        return out.toList()
    }

    @JvmStatic
    fun normalizeDnsList(values: Iterable<String>): List<String> {
        val out = linkedSetOf<String>()
        values.forEach { value ->
            candidateBases(value).firstOrNull()?.takeIf { it.isNotBlank() }?.let(out::add)
        }
        return out.toList()
    }

    @JvmStatic
    fun playerApi(
        rawHost: String,
        user: String,
        pass: String,
        action: String? = null,
        extraParams: Map<String, String?> = emptyMap()
    ): String {
        // Trimmed non-blank arguments win over any credentials embedded in rawHost.
        val c = resolve(rawHost, user, pass)
        val b = baseBuilder(c.baseUrl)
            .addPathSegment("player_api.php")
            .addQueryParameter("username", c.username)
            .addQueryParameter("password", c.password)
        action?.takeIf { it.isNotBlank() }?.let { b.addQueryParameter("action", it.trim()) }
        // Entries with a blank key or a null or blank value are skipped. A key already present,
        // such as username, is appended as a second parameter rather than replacing the first.
        extraParams.forEach { (k, v) ->
            if (k.isNotBlank() && !v.isNullOrBlank()) b.addQueryParameter(k.trim(), v.trim())
        }
        return b.build().toString()
    }

    @JvmStatic
    fun playlist(rawHost: String, user: String, pass: String, type: String = "m3u_plus", output: String? = "mpegts"): String {
        val c = resolve(rawHost, user, pass)
        val b = baseBuilder(c.baseUrl)
            .addPathSegment("")
            .addQueryParameter("username", c.username)
            .addQueryParameter("password", c.password)
            .addQueryParameter("type", type.trim().ifBlank { "m3u_plus" })
        // type falls back to m3u_plus when blank, and output is omitted when null or blank.
        if (!output.isNullOrBlank()) b.addQueryParameter("output", output.trim())
        return b.build().toString()
    }

    @JvmStatic
    fun stream(
        rawHost: String,
        user: String,
        pass: String,
        kind: String,
        streamId: String,
        extension: String? = null
    ): String {
        val c = resolve(rawHost, user, pass)
        // An unknown kind falls back to live. "Series " becomes series, while "vod" becomes live.
        val safeKind = kind.trim().lowercase(Locale.US).takeIf { it in streamKinds } ?: "live"
        // Cuts the id at the first ? or #, so "123?token=x" becomes "123".
        val safeId = streamId.trim().substringBefore('?').substringBefore('#')
        val ext = Regex("").replace(extension.orEmpty().trim().trimStart(*charArrayOf()), "")
        val fileName = if (ext.isBlank()) safeId else "$safeId.$ext"
        return baseBuilder(c.baseUrl)
            .addPathSegment(safeKind)
            .addPathSegment(c.username)
            .addPathSegment(c.password)
            .addPathSegment(fileName)
            .build()
            .toString()
    }

    @JvmStatic
    fun rebaseRequestUrl(originalUrl: String, newBase: String): String {
        // If either URL cannot be parsed, the original URL is returned unchanged.
        val oldUrl = originalUrl.toHttpUrlOrNull() ?: return originalUrl
        val newUrl = normalizeBase(newBase).toHttpUrlOrNull() ?: return originalUrl
        val oldSegs = oldUrl.pathSegments.filter { it.isNotBlank() }
        val marker = oldSegs.indexOfFirst {
            val lower = it.lowercase(Locale.US)
            lower in scriptNames || lower in streamKinds
        }
        val relative = if (marker >= 0) oldSegs.drop(marker) else oldSegs
        val builder = newUrl.newBuilder().query(null).fragment(null).encodedPath("/")
        newUrl.pathSegments.filter { it.isNotBlank() }.forEach(builder::addPathSegment)
        relative.forEach(builder::addPathSegment)
        // The query is copied in encoded form, so the old parameters keep their exact encoding.
        builder.encodedQuery(oldUrl.encodedQuery)
        oldUrl.fragment?.let(builder::fragment)
        return builder.build().toString()
    }

    @JvmStatic
    fun sameAccountBase(first: String, second: String): Boolean {
        val a = normalizeBase(first).trimEnd(*charArrayOf()).lowercase(Locale.US)
        val b = normalizeBase(second).trimEnd(*charArrayOf()).lowercase(Locale.US)
        // The comparison ignores case, but a different scheme still makes the bases unequal. Two
        // blank bases never count as the same account.
        return a.isNotBlank() && a == b
    }

    /**
     * Throws IllegalArgumentException when the base cannot be parsed, for example a blank host.
     * This is how playerApi, playlist and stream fail on bad input.
     */
    private fun baseBuilder(baseUrl: String): HttpUrl.Builder {
        val normalized = normalizeBase(baseUrl)
        val url = normalized.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("DNS Xtream inválida: $baseUrl")
        return url.newBuilder().query(null).fragment(null)
    }

    /**
     * Returns the first listed parameter whose trimmed value is non-blank, otherwise "".
     */
    private fun HttpUrl.firstQuery(vararg names: String): String =
        names.firstNotNullOfOrNull { name -> queryParameter(name)?.trim()?.takeIf { it.isNotBlank() } }.orEmpty()

    /**
     * Turns &amp; into & and backslashes into slashes before any scheme check or parsing.
     */
    private fun cleanRaw(value: String?): String =
        value.orEmpty().trim()
            .trim(*charArrayOf())
            .replace("&amp;", "&", ignoreCase = true)
            .replace('\\', '/')
            .trim()

    private fun hasWebScheme(value: String): Boolean =
        value.startsWith("http://", true) || value.startsWith("https://", true)

    private fun prepareForParsing(value: String): String {
        if (value.isBlank()) return ""
        return when {
            value.startsWith("//") -> "http:$value"
            hasWebScheme(value) -> value
            else -> "http://$value"
        }
    }
}
