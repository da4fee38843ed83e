/*
 * Builds a two-column settings screen in code. `fillMenu` rebuilds the left column of entries.
 * Each `show…Detail` rebuilds the right column between `beginDetail` and `endDetail` and records
 * `currentDetail`, so background results redraw a detail only while it is still shown. Slow work
 * (panel lookups, profile and photo saves, server switches) runs on one single-thread executor and
 * returns through `postUi`, which skips the action once the activity is finishing or destroyed.
 * The state fields are internal, so callback objects given this activity, such as
 * `RefreshServersDone`, can reach them.
 */
package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * The settings screen (the home header's settings button): a menu on the left and the chosen
 * entry's detail on the right. Profile (name, WhatsApp and photo, kept with the panel through
 * PanelProfileManager), the account's servers (MultiServerManager), the app language, the panel's
 * colours, category order, player, adult block and code, P2P, DNS VPN, schedules, cache, list
 * update and logout. The modal's dialogs (GoogleTvConfigModal) do the detailed settings.
 */
class GoogleTvSettingsActivity : LocalizedActivity() {

    /**
     * Both columns are nullable. Every builder returns early when its column is missing, so a
     * layout without them shows nothing rather than crashing.
     */
    internal var menuColumn: LinearLayout? = null
    internal var detailColumn: LinearLayout? = null
    /**
     * Key of the detail on screen, set by `beginDetail`. The theme, P2P and advanced-dialog
     * callbacks redraw only when it still matches.
     */
    internal var currentDetail: String? = null
    /**
     * `beginDetail` clears it, so it points at a view only while the profile detail is the one
     * shown.
     */
    internal var profileImageView: ImageView? = null
    internal var serverMenuSubtitleView: TextView? = null
    /**
     * Raised by `refreshServers` and `switchServer`. Each sync carries the number it was started
     * with.
     */
    internal var serverSyncGeneration = 0
    /**
     * `switchServer` sets it and refuses to start another switch while it is true.
     */
    internal var serverSwitchInProgress = false
    /**
     * Captured in `beginDetail` before the column is emptied, because removing the views also
     * removes their focus. `endDetail` reads it.
     */
    private var detailHadFocus = false

    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread, so profile, photo and server tasks run one after another in the order they
     * were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val playerPrefs by lazy { getSharedPreferences("player", Context.MODE_PRIVATE) }
    /**
     * Created on first use. Its status callback rebuilds the menu through `postUi`, which
     * refreshes the DNS subtitle.
     */
    private val vpn by lazy { HomeVpnUiDelegate(this) { postUi(DnsVpnFillMenu(this)) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_tv_settings)
        menuColumn = findViewById(R.id.settingsMenuColumn)
        detailColumn = findViewById(R.id.settingsDetailColumn)
        // The menu and the profile detail are built before the accent is applied, so
        // `applyToActivity` also reaches their views.
        fillMenu()
        showProfileDetail()
        AppAccentManager.applyToActivity(this)
        // Silent refresh: the panel profile is fetched in the background and the outcome goes to
        // `RefreshProfileDone` with `silent` set.
        refreshProfile(silent = true)
    }

    override fun onResume() {
        super.onResume()
        vpn.onResume()
        RemoteMessageManager.checkAndShow(this)
    }

    override fun onPause() {
        vpn.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        vpn.release()
        // `shutdown` lets queued tasks finish, but their UI actions are skipped by `postUi`
        // because the activity is destroyed by then.
        io.shutdown()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The VPN delegate sees each result first. When it handles one, no photo upload is
        // attempted.
        if (vpn.handleActivityResult(requestCode, resultCode)) return
        val uri = data?.data
        // Only an OK result for `REQUEST_PHOTO` that carries a content uri starts the upload.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && uri != null) uploadPhoto(uri)
    }

    internal fun postUi(action: () -> Unit) {
        // The finishing/destroyed check runs when the action executes, not when it is posted, so
        // late background results are dropped.
        ui.post { if (!isFinishing && !isDestroyed) action() }
    }

    internal fun dp(value: Int): Int = AppAccentManager.dp(this, value)

    /**
     * A failing or blank normalized MAC falls back to `MacPanelSync.preferredDeviceMac`. Every
     * panel call on this screen uses this value.
     */
    internal fun safeDeviceMac(): String =
        runCatching { DeviceIdentity.normalizedMac(this) }.getOrDefault("")
            .ifBlank { MacPanelSync.preferredDeviceMac(this) }

    // ---- menu ----

    internal fun fillMenu() {
        val menu = menuColumn ?: return
        // The index of the focused child is recorded before the rebuild. The entries are re-added
        // in the same order, so the same index lands on the same entry.
        val focused = (0 until menu.childCount).indexOfFirst { menu.getChildAt(it).hasFocus() }
        menu.removeAllViews()
        entry(menu, "profile", "Perfil", "Conta, foto e vencimento")
        // The server entry's subtitle view is kept in a field, so it can be reached without
        // rebuilding the menu.
        serverMenuSubtitleView = entry(menu, "servers", "Servidores", serverMenuSubtitle())
        entry(menu, "language", "Idioma", "Idioma atual: " + AppLanguageManager.displayName(this))
        entry(menu, "theme", "Tema", "Cores do painel")
        entry(menu, "order", "Ordem", "Categorias e ocultos")
        entry(menu, "player", "Tipo do Player", "Qualidade e agrupamento")
        entry(menu, "adult", "Código adulto", "Bloqueio e senha")
        entry(menu, "p2p", "P2P", "Modo: " + P2PPanelConfigManager.engineLabel(this))
        entry(menu, "dns", "DNS", dnsStatus())
        entry(menu, "schedules", "Agendamentos", "Jogos e lembretes")
        entry(menu, "cache", "Limpar cache", "Remove caches pesados")
        entry(menu, "update", "Atualizar lista", "Agora ou automático a cada 24h")
        entry(menu, "logout", "Sair da conta", "Voltar para login")
        // Focus is restored only if something in the menu had it. A rebuild while focus is in the
        // detail leaves focus there.
        if (focused >= 0) menu.getChildAt(focused)?.requestFocus()
        AppAccentManager.applyToActivity(this, refreshRemote = false)
    }

    private fun entry(menu: LinearLayout, key: String, title: String, subtitle: String): TextView {
        // Each entry adds a button and then a grey subtitle under it, and returns the subtitle
        // view.
        GoogleTvConfigModal.addButton(menu, this, title, null) { showDetail(key) }
        return GoogleTvConfigModal.text(menu, this, subtitle, 13f, Color.rgb(170, 178, 192))
    }

    /**
     * Keys must match those given to `entry`; an unknown key shows nothing. Simple entries go
     * through `actionDetail` with label/action pairs.
     */
    private fun showDetail(key: String) {
        when (key) {
            "profile" -> showProfileDetail()
            "servers" -> showServersDetail(true)
            "language" -> showLanguageDetail()
            "theme" -> showThemeDetail()
            "adult" -> showAdultDetail()
            "p2p" -> showP2PDetail(true)
            "order" -> actionDetail(key, "Ordem", "Escolha a ordem das categorias de canais, filmes e séries e oculte as que não usa.",
                "Editar ordem" to OpenCategoryOrderChooserAction(this))
            "player" -> actionDetail(key, "Tipo do Player", "Ajustes de reprodução para deixar o app mais leve e estável.\n" +
                GoogleTvConfigModal.performanceSummary(this) + "\n" + GoogleTvConfigModal.qualityLabel(playerPrefs) + " • " +
                GoogleTvConfigModal.streamLabel(playerPrefs),
                "Configurações do player" to OpenPlayerSettingsAction(this, playerPrefs))
            "dns" -> actionDetail(key, "DNS", dnsStatus(), "Configurar DNS/VPN" to { vpn.showVpnModal() })
            "schedules" -> actionDetail(key, "Agendamentos", "Alertas dos jogos e lembretes da programação.",
                "Jogos e lembretes" to OpenGameSchedulesAction(this),
                "Lembretes da programação" to { GoogleTvConfigModal.showEpgSchedulesDialog(this) })
            "cache" -> actionDetail(key, "Limpar cache", "Remove caches pesados", "Limpar cache" to ClearHeavyCachesAction(this))
            "update" -> actionDetail(key, "Atualizar lista", "Atualize agora ou escolha o intervalo automático em segundo plano.",
                "Atualizar lista" to { GoogleTvConfigModal.showUpdateDialog(this) })
            "logout" -> actionDetail(key, "Sair da conta", "Voltar para login", "Sair da conta" to {
                // Logout clears the panel credentials and passes `ResetSessionToLoginAction` to
                // `clearPanelCredentialsOnLogout`.
                MacPanelSync.clearPanelCredentialsOnLogout(this, ResetSessionToLoginAction(this))
            })
        }
    }

    /** Starts a detail: the column emptied, its title and a line of text. */
    private fun beginDetail(key: String, title: String, text: String?): LinearLayout? {
        val column = detailColumn ?: return null
        currentDetail = key
        profileImageView = null
        // Focus is read before `removeAllViews`; afterwards the column can no longer report it.
        detailHadFocus = column.hasFocus()
        column.removeAllViews()
        GoogleTvConfigModal.text(column, this, title, 22f, Color.WHITE).tag = "accentText"
        if (!text.isNullOrBlank()) GoogleTvConfigModal.text(column, this, text, 15f, Color.rgb(200, 206, 218))
        return column
    }

    /** Colours the new detail; focus stays in the detail when it was there (a redraw after a choice). */
    private fun endDetail() {
        AppAccentManager.applyToActivity(this, refreshRemote = false)
        val column = detailColumn ?: return
        // Puts focus on the first focusable child of the new detail, for example the first server
        // button after the list is redrawn.
        if (detailHadFocus) (0 until column.childCount).map { column.getChildAt(it) }.firstOrNull { it.isFocusable }?.requestFocus()
    }

    private fun actionDetail(key: String, title: String, text: String, vararg actions: Pair<String, () -> Unit>) {
        val column = beginDetail(key, title, text) ?: return
        // Each pair becomes one button, in the order the pairs were given.
        actions.forEach { (label, action) -> GoogleTvConfigModal.addButton(column, this, label, null, action) }
        endDetail()
    }

    // ---- profile ----

    internal fun showProfileDetail() {
        val column = beginDetail("profile", "Perfil", "Foto, nome e WhatsApp sincronizados com o celular e o painel.") ?: return
        // A failed read leaves `row` null. Name and WhatsApp then show "Selecione para informar",
        // and an edit starts empty.
        val row = runCatching { UserDB.getInstance(this).get() }.getOrNull()
        // The photo view is created fresh for each profile detail and stored, so it can be
        // referenced after the detail is built.
        profileImageView = ImageView(this).also {
            column.addView(it, LinearLayout.LayoutParams(dp(96), dp(96)))
            loadProfilePhoto(it)
        }
        val name = row?.get("nome_cliente").orEmpty()
        val whatsapp = row?.get("whatsapp").orEmpty()
        GoogleTvConfigModal.addButton(column, this, "Nome", name.ifBlank { "Selecione para informar" }) { editProfileField(row, true) }
        GoogleTvConfigModal.addButton(column, this, "WhatsApp", whatsapp.ifBlank { "Selecione para informar" }) { editProfileField(row, false) }
        GoogleTvConfigModal.addButton(column, this, "Alterar foto", "Escolher uma imagem da galeria") { pickPhoto() }
        GoogleTvConfigModal.addButton(column, this, "Apagar foto", "Remover do TV, celular e painel") { deletePhoto() }
        GoogleTvConfigModal.addButton(column, this, "Atualizar perfil", "Buscar novamente no painel") { refreshProfile(silent = false) }
        val credentials = AuthSessionManager.getSavedCredentials(this)
        GoogleTvConfigModal.text(column, this, "Usuário: " + credentials.username, 15f, Color.LTGRAY)
        // The expiry line appears only when the saved credentials carry one.
        if (credentials.vencimento.isNotBlank()) GoogleTvConfigModal.text(column, this, "Vencimento: " + credentials.vencimento, 15f, Color.LTGRAY)
        GoogleTvConfigModal.text(column, this, "MAC: " + safeDeviceMac(), 15f, Color.LTGRAY)
        endDetail()
    }

    /**
     * Picks the cached local file first, then the cached URL, and otherwise the default icon
     * tinted with the accent colour. `runCatching` drops any failure from Glide or the cache.
     */
    internal fun loadProfilePhoto(view: ImageView) {
        val mac = safeDeviceMac()
        val file = PanelProfileManager.cachedLocalFile(this, mac)
        val url = PanelProfileManager.cachedImageUrl(this, mac)
        runCatching {
            when {
                file != null -> Glide.with(this).load(file).circleCrop().into(view)
                url.isNotBlank() -> Glide.with(this).load(url).circleCrop().into(view)
                else -> {
                    view.setImageResource(R.drawable.ic_profile_default)
                    view.setColorFilter(AppAccentManager.getAccentColor(this))
                }
            }
        }
    }

    private fun editProfileField(row: Map<String, String>?, editName: Boolean) {
        val title = if (editName) "Editar nome" else "Editar WhatsApp"
        val (dialog, content) = GoogleTvConfigModal.panel(this, title, if (editName) "Informe seu nome" else "Informe seu WhatsApp")
        val input = EditText(this).apply {
            setTextColor(Color.WHITE)
            setText(row?.get(if (editName) "nome_cliente" else "whatsapp").orEmpty())
            // The name field capitalises words; the WhatsApp field opens the phone keypad.
            inputType = if (editName) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS else InputType.TYPE_CLASS_PHONE
        }
        content.addView(input)
        GoogleTvConfigModal.addButton(content, this, "Salvar", null) {
            // Both fields are always sent. The one not being edited comes from `row` as read when
            // the detail was drawn; for example, editing WhatsApp keeps `nome_cliente` from `row`.
            val value = input.text.toString().trim()
            val name = if (editName) value else row?.get("nome_cliente").orEmpty()
            val whatsapp = if (editName) row?.get("whatsapp").orEmpty() else value
            dialog.dismiss()
            // The dialog is closed before the save, and the save runs on `io`.
            io.execute(EditProfileFieldSave(row, this, name, whatsapp)::invoke)
        }
        GoogleTvConfigModal.addButton(content, this, "Cancelar", null, ConfigDismissAction(dialog))
        GoogleTvConfigModal.showPanel(this, dialog)
        input.requestFocus()
    }

    private fun refreshProfile(silent: Boolean) {
        val mac = safeDeviceMac()
        io.execute {
            // The profile is held in a `Ref` so the same holder reaches `RefreshProfileDone`. It
            // holds null when the fetch fails.
            val profile = Ref.ObjectRef<PanelProfileManager.Profile>()
            profile.element = runCatching { PanelProfileManager.fetch(applicationContext, mac) }.getOrNull()
            // The local user row is updated only when the panel returned a profile, and a failure
            // to write is ignored.
            profile.element?.let { runCatching { UserDB.getInstance(applicationContext).atualizarPerfil(it.name, it.whatsapp) } }
            postUi(RefreshProfileDone(silent, this, profile))
        }
    }

    private fun pickPhoto() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        // With no app to handle the picker intent, the user gets a toast instead of an exception.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "Esta TV não possui um seletor de imagens.", Toast.LENGTH_LONG).show()
            return
        }
        try {
            // The picked image comes back in `onActivityResult` under `REQUEST_PHOTO`.
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_PHOTO)
        } catch (_: Exception) {
            Toast.makeText(this, "Não foi possível abrir a galeria.", Toast.LENGTH_LONG).show()
        }
    }

    /** The picked image, scaled to a JPEG, shown at once and sent to the panel. */
    private fun uploadPhoto(uri: Uri) {
        val mac = safeDeviceMac()
        io.execute {
            try {
                val file = ProfileImageUtils.createUploadFile(applicationContext, uri)
                // A null file means the picked content could not be turned into an upload file, so
                // nothing is sent.
                if (file == null) {
                    postUi(ActivityResultPrepareError(this))
                    return@execute
                }
                // The new photo is shown before the upload, so the screen updates even when the
                // panel is unreachable.
                postUi(ActivityResultShowPhoto(this, file))
                // Saves with the photo and the delete flag off. A null result is reported as a
                // pending send rather than an error.
                val saved = PanelProfileManager.save(applicationContext, mac, null, null, file, false)
                // The prepared file is deleted once `save` returns, whatever its result.
                file.delete()
                postUi(ActivityResultMessage(this,
                    if (saved != null) "Foto atualizada na TV, celular e painel"
                    else "Envio pendente; será tentado novamente quando houver conexão"))
            } catch (_: Exception) {
                // Any exception while preparing or sending ends in one generic failure message.
                postUi(ActivityResultProcessFailed(this))
            }
        }
    }

    private fun deletePhoto() {
        val mac = safeDeviceMac()
        io.execute {
            // The same save call with no file and the delete flag on. A thrown error becomes a
            // null result for `DeleteProfilePhotoDone`.
            val saved = runCatching { PanelProfileManager.save(applicationContext, mac, null, null, null, true) }.getOrNull()
            postUi(DeleteProfilePhotoDone(saved, this))
        }
    }

    // ---- servers ----

    internal fun safeServers(): List<MultiServerManager.ServerProfile> =
        runCatching { MultiServerManager.getServers(this) }.getOrDefault(emptyList())

    internal fun safeActiveServer(): MultiServerManager.ServerProfile? = runCatching { MultiServerManager.getActive(this) }.getOrNull()

    internal fun safeSelectedServer(): MultiServerManager.ServerProfile? = runCatching { MultiServerManager.getSelected(this) }.getOrNull()

    /**
     * If the selected name cannot be read, the subtitle falls back to "Servidor principal".
     */
    internal fun serverMenuSubtitle(): String = "Atual: " + runCatching { MultiServerManager.selectedName(this) }.getOrDefault("Servidor principal")

    internal fun showServersDetail(refresh: Boolean) {
        val column = beginDetail("servers", "Trocar servidor",
            "Escolha qual servidor será usado pelo aplicativo. Ao trocar, o catálogo anterior é limpo e os dados do novo servidor são atualizados.") ?: return
        safeServers().forEach { server ->
            val active = runCatching { MultiServerManager.isCurrentlyActive(this, server) }.getOrDefault(false)
            // The active server reads "Atual". Each button is tagged with the server key so
            // `focusSelectedServer` can find it later.
            GoogleTvConfigModal.addButton(column, this, server.name, if (active) "Atual" else "Trocar servidor") { switchServer(server) }
                .setTag(R.id.settingsServerKey, server.key)
        }
        GoogleTvConfigModal.addButton(column, this, "Atualizar servidores", "Buscar novamente no painel") { refreshServers(true) }
        endDetail()
        // The stored list is drawn first; the panel refresh starts after `endDetail`, without a
        // message.
        if (refresh) refreshServers(false)
    }

    /**
     * A null key focuses nothing; otherwise the first child tagged with that key gets focus.
     */
    internal fun focusSelectedServer(key: String?) {
        val column = detailColumn ?: return
        (0 until column.childCount).map { column.getChildAt(it) }
            .firstOrNull { key != null && it.getTag(R.id.settingsServerKey) == key }
            ?.requestFocus()
    }

    private fun refreshServers(showMessage: Boolean) {
        // The number is fixed here, before the task runs, so a later refresh or switch makes this
        // one older.
        val requestId = ++serverSyncGeneration
        io.execute { syncServers(requestId, showMessage) }
    }

    /** Asks the panel for the account's servers and keeps them when it listed all it announced. */
    private fun syncServers(requestId: Int, showMessage: Boolean) {
        // The panel is queried by device MAC. Any failure gives a null result, which is still
        // posted to `RefreshServersDone`.
        val result = runCatching { MacPanelSync.lookupSync(applicationContext, safeDeviceMac()) }.getOrNull()
        val parsed = Ref.IntRef()
        // Only complete server entries are counted.
        parsed.element = result?.servers?.count { it.isComplete() } ?: 0
        // The list is stored only when the panel answered "ok" and every announced server arrived
        // complete. For example, serverCount 3 with 3 complete entries is synced; with 2 complete
        // entries the stored list is kept.
        if (result != null && result.status == "ok" && parsed.element > 0 && result.serverCount <= parsed.element) {
            runCatching { MultiServerManager.syncAvailableFromPanel(applicationContext, result.servers) }
        }
        // The parsed count goes along in an `IntRef` with the request number and the raw result.
        postUi(RefreshServersDone(requestId, this, showMessage, result, parsed))
    }

    /** Makes the server the active account: the catalogue is emptied and synced from it. */
    private fun switchServer(server: MultiServerManager.ServerProfile) {
        // A second press while a switch runs is ignored, as is choosing the server already in use.
        if (serverSwitchInProgress) return
        if (MultiServerManager.isCurrentlyActive(this, server)) {
            Toast.makeText(this, "${server.name} já está em uso", Toast.LENGTH_SHORT).show()
            return
        }
        serverSwitchInProgress = true
        // Takes a new generation number, which the sync below carries.
        val requestId = ++serverSyncGeneration
        io.execute {
            // `forceRefresh` is off. Only success or failure is kept, for the toast.
            val switched = runCatching { MultiServerManager.activate(applicationContext, server, forceRefresh = false) }.isSuccess
            postUi {
                Toast.makeText(this, if (switched) "Servidor ${server.name} ativado. Atualizando catálogo..." else "Não foi possível trocar o servidor.",
                    Toast.LENGTH_LONG).show()
                // The menu is rebuilt so the server subtitle shows the new selection.
                fillMenu()
            }
            // The server sync runs on the same worker right after activation, whether or not the
            // switch succeeded.
            syncServers(requestId, false)
        }
    }

    // ---- language, theme ----

    private fun showLanguageDetail() {
        val column = beginDetail("language", "Idioma do aplicativo",
            "Altera os textos de todas as telas e o idioma das informações carregadas pelo TMDB.") ?: return
        val current = AppLanguageManager.currentCode(this)
        listOf(
            AppLanguageManager.PORTUGUESE to "Português (Brasil)",
            AppLanguageManager.ENGLISH to "Inglês",
            AppLanguageManager.SPANISH to "Espanhol"
        ).forEach { (code, name) ->
            GoogleTvConfigModal.addButton(column, this, name, if (code == current) "Selecionado" else "Usar este idioma") { changeLanguage(code) }
        }
        endDetail()
    }

    private fun changeLanguage(code: String) {
        // `saveLanguage` returns false when the chosen code is already saved, and nothing
        // restarts.
        if (!AppLanguageManager.saveLanguage(this, code)) {
            Toast.makeText(this, "Idioma já está selecionado", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "O aplicativo será reiniciado para aplicar o novo idioma.", Toast.LENGTH_LONG).show()
        // The restart waits 600 ms, so the toast is on screen before the app restarts.
        ui.postDelayed({ AppLanguageManager.restartApp(this) }, 600L)
    }

    private fun showThemeDetail() {
        val palette = AppAccentManager.getPalette(this)
        val column = beginDetail("theme", "Tema", "Cores dos botões e destaques, definidas pelo painel.") ?: return
        GoogleTvConfigModal.text(column, this, "Destaque: ${palette.accentHex} • Botões: ${palette.buttonHex} • Foco: ${palette.focusHex}", 15f, Color.LTGRAY)
        GoogleTvConfigModal.addButton(column, this, "Atualizar cores do painel", null) {
            io.execute {
                // Fetched on `io`; the palette is saved only when one arrived, and the toast
                // reports which case happened.
                val remote = AppAccentManager.fetchRemotePalette()
                remote?.let { AppAccentManager.savePalette(applicationContext, it) }
                postUi {
                    Toast.makeText(this, if (remote != null) "Cores do painel aplicadas" else "Não foi possível carregar as cores do painel",
                        Toast.LENGTH_SHORT).show()
                    // The theme detail is redrawn only if the user is still on it.
                    if (currentDetail == "theme") showThemeDetail()
                }
            }
        }
        endDetail()
    }

    // ---- adult, P2P, DNS ----

    internal fun showAdultDetail() {
        val column = beginDetail("adult", "Código adulto", "Código de 4 a 12 dígitos usado para liberar categorias adultas") ?: return
        GoogleTvConfigModal.fillAdultSettings(this, column, FillMenuAdultDetail(this))
        endDetail()
    }

    internal fun showP2PDetail(sync: Boolean) {
        val column = beginDetail("p2p", "P2P",
            "Ative o P2P ou volte para a reprodução IPTV normal. O motor, Auth e demais dados são configurados pelo painel.") ?: return
        GoogleTvConfigModal.text(column, this, "Modo: " + P2PPanelConfigManager.engineLabel(this), 15f, Color.LTGRAY)
        GoogleTvConfigModal.text(column, this, "Estado: " + P2PPanelConfigManager.lastDiagnostic(this), 15f, Color.LTGRAY)
        // Disabling is local and immediate, and the detail redraws at once. Enabling goes through
        // a forced panel refresh, and `ShowP2PEnableResult` handles the outcome.
        if (P2PPanelConfigManager.isLocallyEnabled(this)) {
            GoogleTvConfigModal.addButton(column, this, "Desativar P2P", "Usar IPTV normal") {
                P2PPanelConfigManager.setLocallyEnabled(this, false)
                Toast.makeText(this, "P2P desativado: IPTV normal", Toast.LENGTH_LONG).show()
                showP2PDetail(false)
            }
        } else {
            GoogleTvConfigModal.addButton(column, this, "Ativar P2P", "Configurado pelo painel") {
                P2PPanelConfigManager.ensureFresh(this, force = true, onComplete = ShowP2PEnableResult(this))
            }
        }
        GoogleTvConfigModal.addButton(column, this, "Sincronizar com o painel", null) {
            P2PPanelConfigManager.ensureFresh(this, force = true, onComplete = ShowP2PSyncResult(this))
        }
        GoogleTvConfigModal.addButton(column, this, "Configuração avançada", null) {
            // When the dialog's callback runs, the P2P detail is redrawn if it is still shown.
            P2PAdvancedConfigDialog.show(this, playerPrefs) { if (currentDetail == "p2p") showP2PDetail(false) }
        }
        endDetail()
        // A first view starts a background refresh. The redraw after it passes `sync` false, so
        // the refresh does not repeat.
        if (sync) P2PPanelConfigManager.ensureFresh(this) { if (currentDetail == "p2p") showP2PDetail(false) }
    }

    /**
     * Every controller status is covered. When connected, the saved DNS profile's name is
     * appended.
     */
    private fun dnsStatus(): String = when (DnsVpnController.status) {
        DnsVpnController.Status.CONNECTED -> "Ativado • " + DnsVpnPreferences.loadProfile(this).name
        DnsVpnController.Status.CONNECTING -> "Conectando..."
        DnsVpnController.Status.DISCONNECTED -> "Configurar DNS/VPN"
    }

    private companion object {
        /**
         * Identifies the photo picker's result in `onActivityResult`, after the VPN delegate has
         * had its turn.
         */
        const val REQUEST_PHOTO = 4107
    }
}
