/*
 * Rewrites a stored playback URL so it uses the active profile's credentials, and returns the
 * input unchanged whenever any step fails. resolve parses the path and reads the three segments
 * after the first stream-kind segment as username, password and stream file. It then checks that
 * pair against the profiles gathered by activeCredentials and knownProfiles. On a match it builds
 * a new URL with XtreamEndpoint.stream, and preserveSuffix carries over the original query and
 * fragment. resolveAll applies resolve to each URL in order.
 */
package com.pribenia.flix

import android.content.Context
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

/**
 * Conserta URLs legadas que guardaram username/password de um perfil antigo.
 *
 * Formato esperado:
 * https://host:port/<live|movie|series>/username/password/streamId.ext
 *
 * A reconciliacao so acontece quando o par username/password da URL pertence
 * a um dos perfis conhecidos (sessao ativa ou perfis locais); nesse caso a URL
 * e reconstruida com as credenciais do perfil ativo.
 */
object XtreamPlaybackUrlResolver {
    private val streamKinds = setOf("live", "movie", "series")

    fun resolve(context: Context, rawUrl: String?): String {
        val original = rawUrl.orEmpty().trim()
        if (original.isBlank()) return ""

        val httpUrl = original.toHttpUrlOrNull() ?: return original
        val segments = httpUrl.pathSegments.filter { it.isNotBlank() }
        // The first segment equal to live, movie or series, in any case, is the one used, so
        // segments before it are allowed.
        val kindIndex = segments.indexOfFirst { it.lowercase(Locale.US) in streamKinds }
        // Three segments must follow the kind. For /movie/u/p/42.mp4 the size is 4 and kindIndex
        // is 0, so the URL passes, while /movie/u/p is returned as is. Any segments after the
        // stream file are ignored.
        if (kindIndex < 0 || segments.size <= kindIndex + 3) return original

        val kindSegment = segments[kindIndex].lowercase(Locale.US)
        val usernameInUrl = segments[kindIndex + 1]
        val passwordInUrl = segments[kindIndex + 2]
        val streamSegment = segments[kindIndex + 3]
        if (usernameInUrl.isBlank() || passwordInUrl.isBlank() || streamSegment.isBlank()) return original

        val active = activeCredentials(context) ?: return original
        val knownProfiles = knownProfiles(context, active)
        val pairMatches = knownProfiles.any {
            it.username == usernameInUrl && it.password == passwordInUrl
        }
        if (!pairMatches) return original

        // For 42.mp4 the id is 42 and the extension is mp4. With no dot the extension is null, and
        // for 42.ts.m3u8 the extension is ts.m3u8.
        val streamId = streamSegment.substringBefore('.').trim()
        if (streamId.isBlank()) return original

        val extension = streamSegment.substringAfter('.', "")
            .trim()
            .takeIf { it.isNotBlank() }
        // If building the URL throws any exception, the original string is returned.
        val expected = runCatching {
            XtreamEndpoint.stream(
                rawHost = active.dns,
                user = active.username,
                pass = active.password,
                kind = kindSegment,
                streamId = streamId,
                extension = extension
            )
        }.getOrNull() ?: return original

        val expectedUrl = expected.toHttpUrlOrNull() ?: return original
        return preserveSuffix(expectedUrl, httpUrl).toString()
    }

    fun resolveAll(context: Context, urls: Iterable<String>): ArrayList<String> {
        val out = ArrayList<String>()
        urls.forEach { out.add(resolve(context, it)) }
        return out
    }

    private fun activeCredentials(context: Context): MultiServerManager.ServerProfile? {
        // Saved session credentials take priority. If reading them throws or they are incomplete,
        // the iptv preferences are tried instead.
        val saved = runCatching { AuthSessionManager.getSavedCredentials(context.applicationContext) }
            .getOrNull()
        if (saved != null && saved.isComplete()) {
            return MultiServerManager.ServerProfile(
                key = "active",
                name = "Servidor ativo",
                dns = saved.dns,
                username = saved.username,
                password = saved.password
            )
        }

        val prefs = context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val resolved = XtreamEndpoint.resolve(
            prefs.getString("host", ""),
            prefs.getString("user", ""),
            prefs.getString("pass", "")
        )
        if (!resolved.isComplete) return null

        return MultiServerManager.ServerProfile(
            key = "active_prefs",
            name = "Servidor ativo",
            dns = resolved.baseUrl,
            username = resolved.username,
            password = resolved.password
        )
    }

    private fun knownProfiles(
        context: Context,
        active: MultiServerManager.ServerProfile
    ): List<MultiServerManager.ServerProfile> {
        val out = ArrayList<MultiServerManager.ServerProfile>()
        // The active profile goes first, so a stored profile with the same credentials is skipped
        // rather than listed twice.
        out.add(active)
        val stored = runCatching { MultiServerManager.getServers(context.applicationContext) }
            .getOrElse { emptyList() }
        stored.forEach { profile ->
            if (profile.isComplete() && out.none { it.sameCredentials(profile) }) {
                out.add(profile)
            }
        }
        return out
    }

    private fun preserveSuffix(rebuilt: HttpUrl, original: HttpUrl): HttpUrl {
        val builder = rebuilt.newBuilder()
        // If the original query is blank or missing, the rebuilt URL keeps whatever query it
        // already has.
        original.encodedQuery
            ?.takeIf { it.isNotBlank() }
            ?.let { builder.encodedQuery(it) }
        original.fragment?.let { builder.fragment(it) }
        return builder.build()
    }
}
