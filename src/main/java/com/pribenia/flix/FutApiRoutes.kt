/*
 * Builds sports API URLs and authenticated GET requests from the configured sports API URL, with
 * built-in defaults used when that setting is blank. Each endpoint URL starts from apiBase, which
 * cuts the configured URL down to scheme, authority and a base path. A fixed route is then
 * appended, followed by the configured query string. The token comes from the configured URL's
 * token parameter or a default, and request attaches it as headers. Configuration is re-read on
 * every call, so nothing is cached.
 */
package com.pribenia.flix

import android.content.Context
import android.net.Uri
import okhttp3.Request

/**
 * Rotas de painéis FutApi (rotas PT).
 *
 * Endpoints: [PATH_JOGOS], [PATH_AO_VIVO], [PATH_JOGOS_HOJE], [PATH_JOGOS_AMANHA], [PATH_CAMPEONATOS],
 * [PATH_CLASS_BR], [PATH_CLASS_PL], [PATH_BASQUETE].
 *
 * Layout Premium: [homePremium2].
 */
object FutApiRoutes {

    /**
     * Route suffixes appended to the base; all except PATH_FILMES_TOP are also stripped by apiBase
     * when a pasted URL ends with one.
     */
    private const val PATH_JOGOS = "/jogos"
    private const val PATH_AO_VIVO = "/ao-vivo"
    private const val PATH_JOGOS_HOJE = "/jogos-hoje"
    private const val PATH_JOGOS_AMANHA = "/jogos-amanha"
    private const val PATH_CAMPEONATOS = "/campeonatos"
    private const val PATH_CLASS_BR = "/classificacao/brasileirao"
    private const val PATH_CLASS_PL = "/classificacao/premier-league"
    private const val PATH_BASQUETE = "/basquete"
    private const val PATH_FILMES_TOP = "/filmes/top"

    fun jogos(ctx: Context): String {
        // - Se a URL configurada tiver caminho, usa ela como está.
        // - Se for só o host (sem caminho ou "/"), usa /jogos.
        val configured = configuredUrl(ctx)
        // A parse failure falls back to the /jogos endpoint, while a configured URL with a real
        // path is returned unchanged, query included.
        return runCatching {
            val path = Uri.parse(configured).encodedPath.orEmpty().trim()
            if (path.isBlank() || path == "/") {
                endpoint(ctx, PATH_JOGOS)
            } else {
                configured
            }
        }.getOrElse { endpoint(ctx, PATH_JOGOS) }
    }

    fun aoVivo(ctx: Context): String = endpoint(ctx, PATH_AO_VIVO)

    fun jogosHoje(ctx: Context): String = endpoint(ctx, PATH_JOGOS_HOJE)

    fun jogosAmanha(ctx: Context): String = endpoint(ctx, PATH_JOGOS_AMANHA)

    fun campeonatos(ctx: Context): String = endpoint(ctx, PATH_CAMPEONATOS)

    fun ligas(ctx: Context): String = campeonatos(ctx)

    /**
     * A blank slug falls back to the full championship list; otherwise the slug is percent-encoded
     * as one path segment, so "serie a" becomes "serie%20a".
     */
    fun campeonato(ctx: Context, slug: String): String {
        val s = slug.trim().trim()
        if (s.isBlank()) return campeonatos(ctx)
        return endpoint(ctx, "$PATH_CAMPEONATOS/${Uri.encode(s)}")
    }

    /**
     * Same slug handling as campeonato, but a blank slug falls back to today's games.
     */
    fun campeonatoHoje(ctx: Context, slug: String): String {
        val s = slug.trim().trim()
        if (s.isBlank()) return jogosHoje(ctx)
        return endpoint(ctx, "$PATH_CAMPEONATOS/${Uri.encode(s)}/hoje")
    }

    fun campeonatoAmanha(ctx: Context, slug: String): String {
        val s = slug.trim().trim()
        if (s.isBlank()) return jogosAmanha(ctx)
        return endpoint(ctx, "$PATH_CAMPEONATOS/${Uri.encode(s)}/amanha")
    }

    fun brasileirao(ctx: Context): String = endpoint(ctx, PATH_CLASS_BR)

    fun premierLeague(ctx: Context): String = endpoint(ctx, PATH_CLASS_PL)

    fun basquete(ctx: Context): String = endpoint(ctx, PATH_BASQUETE)

    fun filmesTop(ctx: Context): String = endpoint(ctx, PATH_FILMES_TOP)

    /**
     * Ordem das rotas da Home Premium (sem vazias nem repetidas).
     */
    fun homePremium2(ctx: Context): List<String> =
        listOf(aoVivo(ctx), jogosHoje(ctx), jogosAmanha(ctx))
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Unlike endpoint, no configured query string is added, and "" is returned when no usable base
     * exists.
     */
    fun assetUrl(ctx: Context, path: String): String {
        val base = apiBase(ctx)
        if (base.isBlank()) return ""
        return "$base/${path.trimStart('/')}"
    }

    /**
     * A missing, blank or unparsable token parameter falls back to
     * SportsApiSecrets.defaultToken().
     */
    fun token(ctx: Context): String {
        val raw = AppGeneralConfig.sportsApiUrl(ctx)
        return runCatching { Uri.parse(raw).getQueryParameter("token")?.trim().orEmpty() }
            .getOrDefault("")
            .ifBlank { SportsApiSecrets.defaultToken() }
    }

    fun request(ctx: Context, url: String): Request {
        val r = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
        // Auth headers are added only for a non-blank token; otherwise the request carries just
        // the Accept header.
        val tok = token(ctx)
        if (tok.isNotBlank()) {
            r.header("Authorization", "Bearer $tok")
            r.header("X-API-Token", tok)
        }
        return r.build()
    }

    /**
     * For example, base ending "/api", query "token=t" and path "/jogos-hoje" give
     * ".../api/jogos-hoje?token=t", so any token in the configured URL also travels in the query.
     */
    private fun endpoint(ctx: Context, path: String): String {
        val base = apiBase(ctx)
        if (base.isBlank()) return ""
        val query = passthroughQuery(ctx)
        val p = path.trimStart('/')
        val full = "$base/$p"
        return if (query.isBlank()) full else "$full?$query"
    }

    /** Mantém a query string da URL configurada (sem fragmento). */
    private fun passthroughQuery(ctx: Context): String {
        val raw = AppGeneralConfig.sportsApiUrl(ctx)
        return runCatching { Uri.parse(raw).encodedQuery?.trim().orEmpty() }
            .getOrDefault("")
    }

    private fun configuredUrl(ctx: Context): String {
        val raw = AppGeneralConfig.sportsApiUrl(ctx).trim()
        return raw.ifBlank { SportsApiSecrets.defaultBaseUrl() }
    }

    private fun apiBase(ctx: Context): String {
        val raw = configuredUrl(ctx)
        if (raw.isBlank()) return ""
        return runCatching {
            val uri = Uri.parse(raw)
            val scheme = uri.scheme.orEmpty()
            val authority = uri.encodedAuthority.orEmpty()
            // This return exits apiBase itself because runCatching is inline, so a URL without
            // scheme or host yields "".
            if (scheme.isBlank() || authority.isBlank()) return ""
            // Trailing slashes are dropped so "/api/" and "/api" are handled the same.
            var path = uri.encodedPath.orEmpty().trimEnd('/')

            // Remove endpoint final se o usuário colou uma URL de endpoint.
            val knownEndpoints = listOf(
                PATH_JOGOS,
                PATH_AO_VIVO,
                PATH_JOGOS_HOJE,
                PATH_JOGOS_AMANHA,
                PATH_CAMPEONATOS,
                PATH_CLASS_BR,
                PATH_CLASS_PL,
                PATH_BASQUETE
            ).sortedByDescending { it.length }
            // Matching is case-insensitive and tries the longest route first; "/api/jogos-hoje"
            // reduces to "/api".
            val matched = knownEndpoints.firstOrNull { path.endsWith(it, ignoreCase = true) }
            when {
                matched != null -> {
                    path = path.dropLast(matched.length).trimEnd('/')
                }
                path.isBlank() || path == "/" -> {
                    // mantém raiz
                }
                else -> {
                    // Caminho desconhecido: usa o diretório pai.
                    val idx = path.lastIndexOf('/')
                    // An unknown last segment is dropped: "/api/v1/feed" becomes "/api/v1", and a
                    // single segment like "/feed" (idx 0) leaves just the host.
                    path = if (idx > 0) path.substring(0, idx) else ""
                }
            }

            "$scheme://$authority$path"
        }.getOrDefault("")
    }
}
