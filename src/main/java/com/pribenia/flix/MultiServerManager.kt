/*
 * Parses server profiles out of loosely shaped panel JSON, keeps up to twelve of them in the
 * "multi_server" preferences, and switches the app's active credentials between them. Parsing runs
 * parseFromResponse → collectObjects → parseContainer → addServer into one insertion-ordered map.
 * saveAvailable and getServers normalize every profile through XtreamEndpoint before writing or
 * returning it. The active account is always read from UserDB by currentCredentials and matched by
 * credentials, not by key. activate rewrites UserDB, the auth session and the "iptv" preferences,
 * clears catalog data and restarts the cache service. selectForRelogin opens a timed switch guard
 * that finishServerSwitchGuard or a matching syncAvailableFromPanel closes.
 */
package com.pribenia.flix

import android.content.Context
import android.content.Intent
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

object MultiServerManager {

    private const val PREFS = "multi_server"
    private const val KEY_LIST = "servers_json"
    private const val KEY_SELECTED = "selected_key"
    private const val KEY_UPDATED = "updated_at"
    /**
     * The guard value is an epoch-millisecond deadline compared with the current time; the target
     * key is written by selectForRelogin and removed by finishServerSwitchGuard, but nothing in
     * this object reads it.
     */
    private const val KEY_SWITCH_GUARD_UNTIL = "switch_guard_until"
    private const val KEY_SWITCH_TARGET = "switch_target_key"

    /**
     * Data-class equality also compares key, name, primary and updatedAt, so the code uses
     * sameCredentials wherever it asks whether two profiles are the same account.
     */
    data class ServerProfile(
        val key: String,
        val name: String,
        val dns: String,
        val username: String,
        val password: String,
        val primary: Boolean = false,
        val updatedAt: Long = 0L
    ) {
        /**
         * Only checks that the fields are non-blank; the URL format is not validated here.
         */
        fun isComplete(): Boolean = dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()

        /**
         * The DNS comparison is delegated to XtreamEndpoint.sameAccountBase, while username and
         * password must match exactly and case-sensitively; a null other is never a match.
         */
        fun sameCredentials(other: ServerProfile?): Boolean {
            return other != null &&
                XtreamEndpoint.sameAccountBase(dns, other.dns) &&
                username == other.username &&
                password == other.password
        }

        /**
         * Takes the first 20 hex chars of SHA-256 over normalized base, username and password, so
         * profiles that differ only in key, name or flags share a fingerprint and collapse into
         * one when lists are deduplicated.
         */
        fun fingerprint(): String {
            return sha256(XtreamEndpoint.normalizeBase(dns) + "|" + username + "|" + password).take(20)
        }
    }

    /**
     * changed means the profile's credentials differ from those in UserDB; dnsChanged is also true
     * when no credentials were active. Both are false when activate returns early.
     */
    data class ApplyResult(
        val changed: Boolean,
        val dnsChanged: Boolean,
        val server: ServerProfile
    )

    fun parseFromResponse(json: JSONObject?): List<ServerProfile> {
        if (json == null) return emptyList()

        /**
         * The linked map keeps first-seen order; a later profile with the same key replaces the
         * value but keeps its position. IntRef lets the recursive helpers share one running count
         * of added servers.
         */
        val result = linkedMapOf<String, ServerProfile>()
        val counter = Ref.IntRef()
        val rootObjects = mutableListOf<JSONObject>()
        collectObjects(mutableSetOf(), rootObjects, json)

        val containerFields = arrayOf(
            "servers",
            "server_list",
            "servers_list",
            "multi_servers",
            "multiservers",
            "servidores",
            "lista_servidores",
            "xtream_servers",
            "accounts",
            "servers_json"
        )

        rootObjects.forEach { jo ->
            containerFields.forEach { field ->
                if (jo.has(field)) {
                    // primaryFallback is true only while nothing has been parsed yet, so only the
                    // first server of the first productive container can default to primary.
                    parseContainer(result, counter, jo.opt(field), result.isEmpty())
                }
            }
        }

        /**
         * When no container field yields a server, each collected object is tried as one flat
         * account, using "dns_selected" ahead of "dns"; the loop stops at the first object that
         * produces a complete profile.
         */
        if (result.isEmpty()) {
            for (jo in rootObjects) {
                val compact = JSONObject().apply {
                    put(
                        "dns",
                        firstString(jo, "dns_selected", "dns", "host", "url")
                    )
                    put("username", firstString(jo, "username", "user", "usuario", "login"))
                    put("password", firstString(jo, "password", "pass", "senha"))
                    val directName = firstString(jo, "server_name", "name", "nome")
                    put("name", directName.ifBlank { "Servidor principal" })
                    put("primary", true)
                }
                // The compact object stores the address under "dns", which is the first alias
                // addServer looks up, so the chosen value is the one resolved.
                addServer(result, counter, compact, true)
                if (result.isNotEmpty()) break
            }
        }

        /**
         * Same cap of twelve as saveAvailable, applied in insertion order.
         */
        return result.values.toList().take(12)
    }

    private fun addServer(
        result: MutableMap<String, ServerProfile>,
        counter: Ref.IntRef,
        jo: JSONObject,
        primaryFallback: Boolean
    ) {
        val endpoint = XtreamEndpoint.resolve(
            firstString(jo, "dns", "host", "url", "server", "server_url", "base_url"),
            firstString(jo, "username", "user", "usuario", "login"),
            firstString(jo, "password", "pass", "senha")
        )
        val dns = endpoint.baseUrl
        val username = endpoint.username
        val password = endpoint.password
        if (!endpoint.isComplete) return

        // Without an explicit key or id, the key is the first 24 hex chars of SHA-256 of
        // "dns|username". A repeated key whose stored profile has the same credentials is kept
        // unchanged, so the later object overwrites the earlier one; only a different account gets
        // the 8-char suffix.
        val key = firstString(jo, "key", "server_key", "uuid", "id")
            .trim()
            .ifBlank { sha256("$dns|$username").take(24) }
        // Chave repetida com credenciais diferentes recebe um sufixo do hash.
        val safeKey = result[key]
            ?.takeIf { !it.sameCredentials(ServerProfile(key, "", dns, username, password)) }
            ?.let { "${key}_${sha256("$dns|$username|$password").take(8)}" }
            ?: key
        // Accepts booleans, numbers and yes/no-style strings; when no key is present or the first
        // present one is unrecognized, the caller's fallback decides.
        val primary = firstBoolean(jo, "primary", "is_primary", "principal", "default") ?: primaryFallback
        val nameRaw = firstString(jo, "name", "server_name", "nome", "label", "title").trim()
        // The counter is the number of profiles stored so far, so an unnamed profile arriving
        // after two others is named "Servidor 3".
        val name = nameRaw.ifBlank { "Servidor ${counter.element + 1}" }
        // Zero when no alias is present or every present one fails to parse.
        val updatedAt = firstLong(jo, "updated_at", "updatedAt", "server_updated_at")

        result[safeKey] = ServerProfile(
            key = safeKey,
            name = name,
            dns = dns,
            username = username,
            password = password,
            primary = primary,
            updatedAt = updatedAt
        )
        // Incremented after every store, including one that overwrites an existing key, so the
        // count can exceed the map size.
        counter.element++
    }

    /**
     * Recursively walks arrays, objects and JSON-encoded strings. Array items inherit
     * primaryFallback only at index 0. An object first tries every nested object, array or string;
     * only when none of them adds a server is the object itself read as one. A flat
     * {"dns","username","password"} object has only plain strings, which parseJsonValue rejects,
     * so it falls through to addServer.
     */
    private fun parseContainer(
        result: MutableMap<String, ServerProfile>,
        counter: Ref.IntRef,
        root: Any?,
        primaryFallback: Boolean
    ) {
        when (root) {
            is JSONArray -> {
                for (i in 0 until root.length()) {
                    val item = root.opt(i)
                    when (item) {
                        is JSONObject -> addServer(result, counter, item, primaryFallback && i == 0)
                        is String -> parseJsonValue(item)?.let { parseContainer(result, counter, it, primaryFallback && i == 0) }
                    }
                }
            }
            is JSONObject -> {
                var found = false
                root.keys().forEach { key ->
                    val value = root.opt(key)
                    if (value is JSONObject || value is JSONArray || value is String) {
                        val before = result.size
                        // Once any server is in the map, later siblings lose the primary fallback.
                        parseContainer(result, counter, value, primaryFallback && result.isEmpty())
                        // Growth is measured by map size, so a nested value that only overwrites
                        // an existing key does not count, and the object itself is then also tried
                        // as a server.
                        if (result.size > before) found = true
                    }
                }
                if (!found) addServer(result, counter, root, primaryFallback && result.isEmpty())
            }
            is String -> parseJsonValue(root)?.let { parseContainer(result, counter, it, primaryFallback) }
        }
    }

    /**
     * Collects the root and the objects under wrapper fields (including JSON-encoded strings)
     * depth-first, root first, up to depth 4. The identity set skips an instance already visited;
     * strings parse into new instances each time, so only the depth limit bounds those.
     */
    private fun collectObjects(
        seen: MutableSet<Int>,
        output: MutableList<JSONObject>,
        source: JSONObject?,
        depth: Int = 0
    ) {
        if (source == null || depth > 4) return
        val identity = System.identityHashCode(source)
        if (!seen.add(identity)) return
        output.add(source)
        arrayOf("data", "result", "user", "usuario", "account", "payload", "response").forEach { field ->
            when (val nested = source.opt(field)) {
                is JSONObject -> collectObjects(seen, output, nested, depth + 1)
                is String -> when (val parsed = parseJsonValue(nested)) {
                    is JSONObject -> collectObjects(seen, output, parsed, depth + 1)
                    else -> Unit
                }
                else -> Unit
            }
        }
    }

    /**
     * Normalizes, drops incomplete profiles, keeps the first of each fingerprint and caps at
     * twelve. An empty result writes nothing and returns the stored list. The selection survives
     * in this order: stored selected key, the profile matching UserDB credentials, the first
     * primary, then the first entry. The writes use apply(), so they are asynchronous.
     */
    fun saveAvailable(context: Context, servers: List<ServerProfile>): List<ServerProfile> {
        val normalized = servers
            .mapNotNull { normalizeProfile(it) }
            .distinctBy { it.fingerprint() }
            .take(12)

        if (normalized.isEmpty()) return getServers(context)

        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val selected = prefs.getString(KEY_SELECTED, "").orEmpty()
        val current = currentCredentials(context)
        val selectedProfile = normalized.firstOrNull { it.key == selected }
            ?: normalized.firstOrNull { it.sameCredentials(current) }
            ?: normalized.firstOrNull { it.primary }
            ?: normalized.first()

        prefs.edit()
            .putString(KEY_LIST, toJson(normalized).toString())
            .putString(KEY_SELECTED, selectedProfile.key)
            .putLong(KEY_UPDATED, System.currentTimeMillis())
            .apply()

        return normalized
    }

    /**
     * Exceptions from malformed JSON are swallowed, keeping the entries parsed before the failure.
     * A missing primary flag defaults to true only for index 0, and a missing name becomes
     * "Servidor N" by position.
     */
    fun getServers(context: Context): List<ServerProfile> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_LIST, "[]").orEmpty()
        val result = mutableListOf<ServerProfile>()
        try {
            val array = JSONArray(raw.ifBlank { "[]" })
            for (i in 0 until array.length()) {
                val jo = array.optJSONObject(i) ?: continue
                val profile = normalizeProfile(
                    ServerProfile(
                        key = jo.optString("key"),
                        name = jo.optString("name").ifBlank { "Servidor ${i + 1}" },
                        dns = jo.optString("dns"),
                        username = jo.optString("username"),
                        password = jo.optString("password"),
                        primary = jo.optBoolean("primary", i == 0),
                        updatedAt = jo.optLong("updated_at", 0L)
                    )
                )
                if (profile != null) result += profile
            }
        } catch (_: Exception) {}
        if (result.isNotEmpty()) return result

        // With nothing stored, the current UserDB account is returned as a single primary profile;
        // it is not saved.
        val current = currentCredentials(context) ?: return emptyList()
        return listOf(current.copy(name = "Servidor principal", primary = true))
    }

    /**
     * Uses the same fallback order as saveAvailable: stored key, current credentials, first
     * primary, first entry.
     */
    fun getSelected(context: Context): ServerProfile? {
        val servers = getServers(context)
        if (servers.isEmpty()) return null
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = prefs.getString(KEY_SELECTED, "").orEmpty()
        return servers.firstOrNull { it.key == key }
            ?: servers.firstOrNull { it.sameCredentials(currentCredentials(context)) }
            ?: servers.firstOrNull { it.primary }
            ?: servers.first()
    }

    /**
     * Matches by credentials rather than by stored key, so this reports what is really logged in;
     * null when UserDB holds no complete account or no profile matches.
     */
    fun getActive(context: Context): ServerProfile? {
        val current = currentCredentials(context.applicationContext) ?: return null
        return getServers(context).firstOrNull { it.sameCredentials(current) }
    }

    fun isCurrentlyActive(context: Context, server: ServerProfile): Boolean {
        return server.sameCredentials(currentCredentials(context.applicationContext))
    }

    /**
     * The active match is preferred over the stored selection, so the label follows the
     * credentials actually in use.
     */
    fun selectedName(context: Context): String {
        return getActive(context)?.name
            ?: getSelected(context)?.name
            ?: "Servidor principal"
    }

    /**
     * Registra o servidor escolhido para o próximo login e ativa a proteção
     * de troca. As credenciais ativas não mudam aqui.
     */
    fun selectForRelogin(context: Context, server: ServerProfile): Boolean {
        // A profile that is unknown by both key and credentials is first merged into the list
        // through saveAvailable, which normalizes, deduplicates and caps it.
        if (!server.isComplete()) return false
        val applicationContext = context.applicationContext

        val currentList = getServers(applicationContext)
        val alreadyKnown = currentList.any {
            it.key == server.key || it.sameCredentials(server)
        }
        if (!alreadyKnown) {
            saveAvailable(applicationContext, currentList + server)
        }

        // This edit is applied after saveAvailable's own edit, so its KEY_SELECTED wins. 3 * 60 *
        // 1000 is 180000 ms, giving a three-minute guard.
        applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED, server.key)
            .putString(KEY_SWITCH_TARGET, server.key)
            .putLong(KEY_SWITCH_GUARD_UNTIL, System.currentTimeMillis() + 3 * 60 * 1000L)
            .putLong(KEY_UPDATED, System.currentTimeMillis())
            .apply()
        return true
    }

    /**
     * The "srv_" prefix matches the files that clearCatalogData deletes from filesDir, so data
     * stored under this name is removed on a server change.
     */
    fun namespaceFor(server: ServerProfile): String = "srv_${server.fingerprint()}"

    /**
     * A missing deadline reads as 0, so no guard is active by default.
     */
    fun isServerSwitchSettling(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_SWITCH_GUARD_UNTIL, 0L) > System.currentTimeMillis()
    }

    /**
     * Restarts the deadline from now instead of adding to the old one, with a 15-second floor;
     * durationMs 5000 gives now + 15000. The target key is left untouched.
     */
    fun extendServerSwitchGuard(context: Context, durationMs: Long = 3 * 60 * 1000L) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(
                KEY_SWITCH_GUARD_UNTIL,
                System.currentTimeMillis() + durationMs.coerceAtLeast(15_000L)
            )
            .apply()
    }

    fun finishServerSwitchGuard(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SWITCH_GUARD_UNTIL)
            .remove(KEY_SWITCH_TARGET)
            .apply()
    }

    /**
     * Salva a lista vinda do painel sem trocar as credenciais ativas. Retorna
     * se as credenciais atuais continuam presentes na lista.
     */
    fun syncAvailableFromPanel(context: Context, servers: List<ServerProfile>): Boolean {
        val applicationContext = context.applicationContext
        // Normalization is repeated here so that an empty result can return before anything is
        // written.
        val normalized = servers
            .mapNotNull { normalizeProfile(it) }
            .distinctBy { it.fingerprint() }
            .take(12)
        // With no valid servers, nothing is saved and the result only reports whether UserDB holds
        // complete credentials.
        if (normalized.isEmpty()) {
            return currentCredentials(applicationContext) != null
        }
        // Read before saving so the match is tested against the account in use before this sync.
        val previousActive = currentCredentials(applicationContext)
        saveAvailable(applicationContext, normalized)
        val stillMatches = previousActive != null &&
            normalized.any { it.sameCredentials(previousActive) }
        if (stillMatches) finishServerSwitchGuard(applicationContext)
        return stillMatches
    }

    /**
     * Checks the given list directly, not the stored one, and without normalization beyond
     * isComplete; false when no account is active.
     */
    fun activeCredentialsAreAllowed(context: Context, servers: List<ServerProfile>): Boolean {
        val current = currentCredentials(context.applicationContext) ?: return false
        return servers.filter { it.isComplete() }.any { it.sameCredentials(current) }
    }

    fun markActiveSession(
        context: Context,
        dns: String,
        username: String,
        password: String
    ): ServerProfile? {
        // The arguments are resolved the same way stored profiles are, so the comparison uses
        // equal forms.
        val endpoint = XtreamEndpoint.resolve(dns, username, password)
        val requested = ServerProfile(
            key = "",
            name = "",
            dns = endpoint.baseUrl,
            username = endpoint.username,
            password = endpoint.password
        )
        // When no profile matches, nothing is written; the switch guard is never touched here.
        val match = getServers(context).firstOrNull { it.sameCredentials(requested) } ?: return null
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED, match.key)
            .putLong(KEY_UPDATED, System.currentTimeMillis())
            .apply()
        return match
    }

    /**
     * Runs the teardown half of activate without writing any credentials. Each step is wrapped
     * separately, so one failure does not skip the others.
     */
    fun clearForServerRelogin(context: Context) {
        val app = context.applicationContext
        releasePlaybackRuntime()
        DnsAppResolver.clearCache()
        runCatching { app.stopService(Intent(app, M3UCacheService::class.java)) }
        runCatching { app.stopService(Intent(app, M3UIndexForegroundService::class.java)) }
        clearCatalogData(app)
    }

    fun credentialsSignature(context: Context): String = credentialsSignature(getServers(context))

    fun credentialsSignature(servers: List<ServerProfile>): String {
        val normalized = servers
            .filter { it.isComplete() }
            .map { server ->
                val dns = normalizeDns(server.dns).trimEnd('/').lowercase(Locale.US)
                val user = server.username.trim()
                val pass = server.password
                "${dns.utf8Length()}:$dns|${user.utf8Length()}:$user|${pass.utf8Length()}:$pass"
            }
            .distinct()
            .sorted()
            .joinToString("\n")
        return if (normalized.isBlank()) "" else sha256(normalized)
    }

    /**
     * Counts bytes, not characters, so "ã" counts as 2.
     */
    private fun String.utf8Length(): Int = toByteArray(Charsets.UTF_8).size

    fun activate(
        context: Context,
        server: ServerProfile,
        forceRefresh: Boolean
    ): ApplyResult {
        val app = context.applicationContext
        val before = currentCredentials(app)
        val changed = !server.sameCredentials(before)
        // Compares normalized bases only, so changing just the username leaves dnsChanged false.
        val dnsChanged = before == null || normalizeDns(before.dns) != normalizeDns(server.dns)

        // The DNS resolver cache is cleared along with the players whenever the credentials change
        // or a refresh is forced.
        if (changed || forceRefresh) {
            // Libera os players antes da troca de servidor.
            releasePlaybackRuntime()
            DnsAppResolver.clearCache()
        }

        val multiPrefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The selection is written even when the call turns out to be a no-op.
        multiPrefs.edit().putString(KEY_SELECTED, server.key).apply()

        if (!changed && !forceRefresh) {
            return ApplyResult(false, false, server)
        }

        runCatching { app.stopService(Intent(app, M3UCacheService::class.java)) }
        runCatching { app.stopService(Intent(app, M3UIndexForegroundService::class.java)) }

        val iptv = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        // The generation goes up by one per non-trivial activation, for example 4 to 5. It is
        // stored below and sent in the cache-service intent.
        val generation = iptv.getLong("server_generation", 0L) + 1L
        val namespace = namespaceFor(server)

        // Only a real credential change wipes the catalog; forceRefresh alone keeps the data but
        // still resets the cache flags below.
        if (changed) clearCatalogData(app)

        // The other account fields are read back so the rewritten row keeps them. When UserDB
        // fails, every value is empty.
        val user = runCatching { UserDB.getInstance(app).get() }.getOrNull()
        val mac = user?.get("mac").orEmpty()
        val vencimento = user?.get("vencimento").orEmpty()
        val nome = user?.get("nome_cliente").orEmpty()
        val whatsapp = user?.get("whatsapp").orEmpty()

        // Without a stored mac, UserDB keeps the old credentials, so currentCredentials continues
        // to report the previous server.
        if (mac.isNotBlank()) {
            UserDB.getInstance(app).salvar(
                mac,
                server.dns,
                server.username,
                server.password,
                vencimento,
                nome,
                whatsapp
            )
        }

        // The DNS list holds a single element, the new server's address.
        val dnsList = JSONArray().put(server.dns).toString()
        runCatching {
            AuthSessionManager.saveSession(
                context = app,
                dns = server.dns,
                username = server.username,
                password = server.password,
                dnsListJson = dnsList,
                nome = nome,
                whatsapp = whatsapp,
                expirationText = vencimento
            )
        }
        // Points the "iptv" preferences at the new server and marks the cache as not ready.
        // device_hash is the MD5 of "mac|dns|user|pass"; with a blank mac it starts with "|".
        iptv.edit()
            .putString("host", server.dns)
            .putString("user", server.username)
            .putString("pass", server.password)
            .putString("dns_list", dnsList)
            .putString("active_server_key", server.key)
            .putString("active_server_name", server.name)
            .putString("active_server_namespace", namespace)
            .putLong("server_generation", generation)
            .putString(
                "device_hash",
                md5("$mac|${server.dns}|${server.username}|${server.password}")
            )
            .putBoolean("cache_pronto", false)
            .putBoolean("download_running", false)
            .putBoolean("force_reload_home", true)
            .putInt("download_percent", 0)
            .putString("download_phase", "server_switch")
            .remove("download_error")
            .apply()

        if (forceRefresh || changed) {
            // The rebuild receives the new credentials, generation and namespace as intent extras,
            // and a failed start is ignored.
            runCatching {
                M3UCacheService.requestStart(
                    context = app,
                    forceRebuild = true
                ) { intent ->
                    intent.putExtra("saved_dns", server.dns)
                    intent.putExtra("saved_user", server.username)
                    intent.putExtra("saved_pass", server.password)
                    intent.putExtra("server_generation", generation)
                    intent.putExtra("server_namespace", namespace)
                }
            }
        }

        return ApplyResult(changed, dnsChanged, server)
    }

    /**
     * Salva a lista do painel e aplica o servidor selecionado quando ele
     * difere das credenciais atuais. Retorna o servidor selecionado ou null
     * quando os dados retornados não representam nenhum servidor válido.
     */
    fun reconcilePanelSelection(
        context: Context,
        servers: List<ServerProfile>
    ): ServerProfile? {
        // Because saveAvailable runs first, getSelected then resolves against the freshly stored
        // list, with the previously selected key still taking priority.
        val app = context.applicationContext
        val normalized = saveAvailable(app, servers)
        if (normalized.isEmpty()) return null

        val selected = getSelected(app) ?: return null
        val active = currentCredentials(app)
        if (!selected.sameCredentials(active)) {
            // Runs only when the credentials differ, so changed is true and the catalog is wiped.
            activate(app, selected, forceRefresh = true)
        } else {
            // Same account: only the "iptv" connection fields and active-server labels are
            // mirrored. The generation, caches and switch guard stay untouched.
            val namespace = namespaceFor(selected)
            app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                .edit()
                .putString("host", selected.dns)
                .putString("user", selected.username)
                .putString("pass", selected.password)
                .putString("active_server_key", selected.key)
                .putString("active_server_name", selected.name)
                .putString("active_server_namespace", namespace)
                .apply()
        }
        return selected
    }

    /**
     * Clears only this object's preferences; UserDB and the "iptv" preferences keep the active
     * account.
     */
    fun clearAll(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /**
     * Any UserDB failure or missing field gives null. The DNS is normalized but the user and
     * password are not, and the key uses the same "dns|username" formula as addServer's default
     * key.
     */
    private fun currentCredentials(context: Context): ServerProfile? {
        val account = runCatching { UserDB.getInstance(context.applicationContext).get() }
            .getOrNull() ?: return null
        val dns = normalizeDns(account["dns"].orEmpty())
        val username = account["username"].orEmpty()
        val password = account["password"].orEmpty()
        if (dns.isBlank() || username.isBlank() || password.isBlank()) return null
        return ServerProfile(
            key = sha256("$dns|$username").take(24),
            name = "Servidor atual",
            dns = dns,
            username = username,
            password = password,
            primary = false
        )
    }

    /**
     * Resets the cache flags, removes the cache preference keys, deletes "cache_" and "srv_" files
     * and the m3u_cache tree, recreates an empty cache/catalog directory, empties the catalog
     * tables (favorites and watch history included) and clears three more preference files. Each
     * block is isolated, so one failure does not stop the rest.
     */
    private fun clearCatalogData(context: Context) {
        val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val keys = arrayOf(
            "cache_live_json", "cache_vod_json", "cache_series_json",
            "cache_live_cat", "cache_vod_cat", "cache_series_cat",
            "cache_live_path", "cache_vod_path", "cache_series_path",
            "cache_live_cat_path", "cache_vod_cat_path", "cache_series_cat_path",
            "cache_live_size", "cache_vod_size", "cache_series_size",
            "cache_live_cat_size", "cache_vod_cat_size", "cache_series_cat_size",
            "last_cache_update", "last_auto_update_success", "last_auto_update_day"
        )
        prefs.edit().apply {
            putBoolean("cache_pronto", false)
            putBoolean("download_running", false)
            putBoolean("arquivos_prontos", false)
            putInt("download_percent", 0)
            putString("download_phase", "server_switch")
            keys.forEach { remove(it) }
        }.apply()

        runCatching {
            context.filesDir.listFiles()
                ?.filter { it.name.startsWith("cache_") || it.name.startsWith("srv_") }
                ?.forEach { deleteRecursively(it) }
            deleteRecursively(File(context.filesDir, "m3u_cache"))
        }
        runCatching {
            val catalog = File(context.cacheDir, "catalog")
            deleteRecursively(catalog)
            catalog.mkdirs()
        }
        runCatching {
            val db = IPTVDb.getInstance(context).writableDatabase
            val tables = arrayOf(
                "live", "movies", "series", "episodes", "epg",
                "live_categories_order", "movie_categories_order",
                "series_categories_order", "movie_category_counts",
                "series_category_counts", "movie_catalog_index", "series_catalog_index",
                "favorites", "continue_watching", "episodes_watched"
            )
            // Each delete swallows its own error, so a missing table still lets the transaction be
            // marked successful and the other deletions commit.
            db.beginTransaction()
            try {
                tables.forEach { table ->
                    runCatching { db.delete(table, null, null) }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        runCatching { context.getSharedPreferences("home_cache", Context.MODE_PRIVATE).edit().clear().apply() }
        runCatching { context.getSharedPreferences("live_prefs", Context.MODE_PRIVATE).edit().clear().apply() }
        runCatching { context.getSharedPreferences("continue_sync_state", Context.MODE_PRIVATE).edit().clear().apply() }
    }

    private fun releasePlaybackRuntime() {
        // Each release is wrapped separately, so one failure still lets the other two players be
        // released.
        runCatching { SharedPlayerManager.release() }
        runCatching { PreloadedPlayerStore.release() }
        runCatching { PlayerWarmupManager.release() }
    }

    /**
     * The field names match the ones getServers reads back.
     */
    private fun toJson(list: List<ServerProfile>): JSONArray {
        val array = JSONArray()
        list.forEach { server ->
            array.put(JSONObject()
                .put("key", server.key)
                .put("name", server.name)
                .put("dns", server.dns)
                .put("username", server.username)
                .put("password", server.password)
                .put("primary", server.primary)
                .put("updated_at", server.updatedAt))
        }
        return array
    }

    /**
     * Tries the aliases in order. Blank strings are skipped so the next alias can supply a value,
     * and numbers and booleans are stringified, so a numeric password 1234 becomes "1234". Nested
     * objects and arrays are ignored; "" means nothing usable was found.
     */
    private fun firstString(obj: JSONObject, vararg keys: String): String {
        keys.forEach { name ->
            if (obj.has(name) && !obj.isNull(name)) {
                val value = obj.opt(name)
                when (value) {
                    is String -> if (value.isNotBlank()) return value
                    is Number, is Boolean -> return value.toString()
                }
            }
        }
        return ""
    }

    /**
     * The first present, non-null alias decides alone. "primary":"maybe" returns null without
     * consulting "default". Numbers go through toInt, so 2 is true and 0.5 is false.
     */
    private fun firstBoolean(obj: JSONObject, vararg keys: String): Boolean? {
        keys.forEach { name ->
            if (obj.has(name) && !obj.isNull(name)) {
                return when (val value = obj.opt(name)) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    is String -> when (value.trim().lowercase(Locale.ROOT)) {
                        "1", "true", "sim", "yes", "primary", "principal", "on" -> true
                        "0", "false", "nao", "não", "no", "off" -> false
                        else -> null
                    }
                    else -> null
                }
            }
        }
        return null
    }

    /**
     * An unparsable string falls through to the next alias: "updated_at":"abc" with "updatedAt":5
     * yields 5. Fractional numbers are truncated.
     */
    private fun firstLong(obj: JSONObject, vararg keys: String): Long {
        keys.forEach { name ->
            if (obj.has(name) && !obj.isNull(name)) {
                when (val value = obj.opt(name)) {
                    is Number -> return value.toLong()
                    is String -> value.trim().toLongOrNull()?.let { return it }
                }
            }
        }
        return 0L
    }

    private fun parseJsonValue(raw: String): Any? {
        // The byte-order mark is removed after trimming, so text decoded with a leading BOM still
        // starts with a bracket.
        val text = raw.trim().removePrefix("\uFEFF")
        if (text.isBlank()) return null
        return try {
            // Only text starting like an array or object is parsed; bare scalars and malformed
            // JSON both give null.
            when {
                text.startsWith("[") -> JSONArray(text)
                text.startsWith("{") -> JSONObject(text)
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keeps key, name, primary and updatedAt, and replaces the connection fields with
     * XtreamEndpoint's resolved form; null when it reports the endpoint incomplete.
     */
    private fun normalizeProfile(server: ServerProfile): ServerProfile? {
        val endpoint = XtreamEndpoint.resolve(server.dns, server.username, server.password)
        val dns = endpoint.baseUrl
        val username = endpoint.username
        val password = endpoint.password
        if (!endpoint.isComplete) return null
        return server.copy(
            dns = dns,
            username = username,
            password = password
        )
    }

    private fun normalizeDns(value: String): String = XtreamEndpoint.normalizeBase(value)

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Errors and
     * delete results are ignored.
     */
    private fun deleteRecursively(file: File) {
        try {
            if (file.isDirectory) {
                file.listFiles()?.forEach { deleteRecursively(it) }
            }
            file.delete()
        } catch (_: Exception) {
        }
    }

    private fun md5(value: String): String = digest("MD5", value)

    private fun sha256(value: String): String = digest("SHA-256", value)

    /**
     * Produces lowercase hex, two chars per byte. If the algorithm is unavailable, it falls back
     * to the hex of String.hashCode, at most 8 chars, so the take(20) and take(24) callers get
     * shorter keys.
     */
    private fun digest(algorithm: String, value: String): String {
        return try {
            MessageDigest.getInstance(algorithm)
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            Integer.toHexString(value.hashCode())
        }
    }
}
