/*
 * Resolves app settings (tokens, API base addresses, P2P node settings and the developer credit)
 * by falling back across the bundled app.json and config.json assets, a native library and the
 * "player" shared preferences. Each asset file is parsed once into a JSONObject cached in a
 * volatile field under double-checked locking, so later reads reuse the first result. That
 * includes an empty object when the file was missing or malformed. Native calls are wrapped in
 * runCatching, so a library that failed to load gives empty strings or zero instead of exceptions.
 * applyP2pPanelConfig writes the P2P values that p2pNodeUrl and p2pNodeKey read back.
 */
package com.pribenia.flix

import android.content.Context
import org.json.JSONObject

object AppConfig {

    /**
     * Parsed config.json, null until loadConfigJson first succeeds or fails; cachedApp below plays
     * the same role for app.json.
     */
    @Volatile
    private var cached: JSONObject? = null

    @Volatile
    private var cachedApp: JSONObject? = null

    init {
        // A load failure is swallowed; each external call then throws, and the callers'
        // runCatching turns that into a default value.
        runCatching { System.loadLibrary("native_retro_bridge") }
    }

    private external fun nFootballToken(): String
    private external fun nGamesApiBaseUrl(): String
    private external fun nAppToken(): String
    private external fun nDeveloperLabel(): String
    private external fun nBrandIntegrityCode(): Long

    // The developer credit and its proof come from the native library only (BrandIntegrityGuard
    // checks them); without it both are empty and the guard refuses.
    @JvmStatic
    fun developerLabel(): String = runCatching { nDeveloperLabel() }.getOrDefault("")

    /**
     * 0L when the native call throws.
     */
    @JvmStatic
    fun brandIntegrityCode(): Long = runCatching { nBrandIntegrityCode() }.getOrDefault(0L)

    // Tries app.json, then config.json, then the native library.
    @JvmStatic
    fun getAppToken(ctx: Context): String {
        // The first non-blank trimmed value wins, in this order: app.json "app_token", app.json
        // "token", config.json "app_token", native. If all are blank the result is "".
        var t = loadAppJson(ctx).optString("app_token").trim()
        if (t.isBlank()) t = loadAppJson(ctx).optString("token").trim()
        if (t.isBlank()) t = loadConfigJson(ctx).optString("app_token").trim()
        if (t.isBlank()) t = runCatching { nAppToken().trim() }.getOrDefault("")
        return t
    }

    // The panel's address, in the encoded form VxEndpointRuntime reveals: app.json "panel_seed".
    @JvmStatic
    fun panelSeed(ctx: Context): String = loadAppJson(ctx).optString("panel_seed").trim()

    /**
     * The unlocked read serves the common case, and the null check inside the lock stops two
     * threads from both parsing. ctx is used only on the first call.
     */
    fun loadAppJson(ctx: Context): JSONObject {
        cachedApp?.let { return it }
        synchronized(this) {
            if (cachedApp == null) {
                cachedApp = try {
                    val appContext = ctx.applicationContext
                    appContext.assets.open("app.json")
                        .bufferedReader()
                        .use { JSONObject(it.readText()) }
                } catch (_: Exception) {
                    // A missing or invalid file is cached as an empty object, so it is not re-read
                    // for the life of the process.
                    JSONObject()
                }
            }
            return cachedApp!!
        }
    }

    fun loadConfigJson(ctx: Context): JSONObject {
        cached?.let { return it }
        synchronized(this) {
            if (cached == null) {
                cached = try {
                    val appContext = ctx.applicationContext
                    appContext.assets.open("config.json")
                        .bufferedReader()
                        .use { JSONObject(it.readText()) }
                } catch (_: Exception) {
                    JSONObject()
                }
            }
            return cached!!
        }
    }

    @JvmStatic
    fun getGamesApiBaseUrl(ctx: Context): String {
        // A non-blank native base wins over config.json. Trailing slashes are stripped so callers
        // can append paths, e.g. "host/api//" becomes "host/api".
        val nativeBase = runCatching { nGamesApiBaseUrl().trim().trimEnd('/') }.getOrDefault("")
        if (nativeBase.isNotBlank()) return nativeBase.trim().trimEnd('/')
        return loadConfigJson(ctx).optString("games_api_base_url").trim().trimEnd('/')
    }

    @JvmStatic
    fun getFootballToken(ctx: Context): String {
        // Order: panel token, then three config.json keys, then VxEndpointRuntime.BASE as the last
        // fallback.
        val t = FootballConfigHelper.getFootballPanelToken(ctx)
        if (t.isNotBlank()) return t.trim()
        val o = loadConfigJson(ctx)
        return o.optString("football_api_token").ifBlank {
            o.optString("fut_api_token")
        }.ifBlank {
            o.optString("token_futebol")
        }.ifBlank {
            VxEndpointRuntime.BASE.trim()
        }.trim()
    }

    // The P2P node (NodeP2PEngine's signalling and manifests), set by the panel's p2p_config route
    // through applyP2pPanelConfig and kept in the "player" preferences.
    @JvmStatic
    fun p2pNodeUrl(ctx: Context): String =
        ctx.getSharedPreferences("player", Context.MODE_PRIVATE).getString("p2p_node_url", "").orEmpty().trim().trimEnd('/')

    @JvmStatic
    fun p2pNodeKey(ctx: Context): String =
        ctx.getSharedPreferences("player", Context.MODE_PRIVATE).getString("p2p_node_key", "").orEmpty().trim()

    // Reads p2p.node {url, key} (or flat node_url / node_key); true when either changed.
    fun applyP2pPanelConfig(ctx: Context, p2p: JSONObject): Boolean {
        val node = p2p.optJSONObject("node") ?: JSONObject()
        // Nested node fields take precedence, and the flat keys act only as defaults. If neither
        // is present, url and key become "", which clears stored values and counts as a change.
        val url = node.optString("url", p2p.optString("node_url", "")).trim().trimEnd('/')
        val key = node.optString("key", p2p.optString("node_key", "")).trim()
        // Compared against the stored values after the same trimming, so an unchanged config
        // causes no write and returns false.
        if (url == p2pNodeUrl(ctx) && key == p2pNodeKey(ctx)) return false
        // apply() persists asynchronously, but the in-memory preferences update at once, so
        // p2pNodeUrl sees the new value right away.
        ctx.getSharedPreferences("player", Context.MODE_PRIVATE).edit()
            .putString("p2p_node_url", url)
            .putString("p2p_node_key", key)
            .apply()
        return true
    }
}
