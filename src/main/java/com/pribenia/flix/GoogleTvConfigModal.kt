/*
 * Builds the settings panels as code-made dialogs. panel creates a titled scrolling column,
 * addButton, addToggle and text append rows to it, and showPanel sizes, shows and colours the
 * dialog. Every show function follows that order. Where data must be loaded, it does so on a
 * worker thread and posts the result through the main-thread handler into a column added before
 * the panel was shown. Player choices live in the "player" preferences. Category order edits are
 * saved through CategoryOrderManager, and the cached home data is then dropped.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * The settings modal (HeaderNav's config button opens it through ConfigActivity; the settings
 * screen opens its dialogs): adult block and code, player settings, P2P, DNS VPN, category order,
 * schedules, heavy cache, list update and logout. Its rows are the split-out actions
 * GoogleTvConfigModalShow*; every row is a Button tagged accentFill, so the panel accent colours it.
 */
object GoogleTvConfigModal {

    /**
     * Worker threads post through this handler, because views may only be changed on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun show(activity: Activity, onClose: () -> Unit = NoOpAction): Dialog? {
        // Nothing is built for a dying activity. Callers get null instead of a dialog, and onClose
        // is never called.
        if (activity.isFinishing || activity.isDestroyed) return null
        val prefs = activity.getSharedPreferences("player", Context.MODE_PRIVATE)
        val (dialog, content) = panel(activity, "Configurações", "Ajustes rápidos do aplicativo e player")
        addButton(content, activity, "Configurações gerais", "Perfil, servidores e idioma") {
            // Dismissing first also runs onClose, through the dismiss listener, before the
            // settings screen starts.
            dialog.dismiss()
            activity.startActivity(Intent(activity, GoogleTvSettingsActivity::class.java))
        }
        addButton(content, activity, "Código adulto", "Bloqueio e senha", OpenAdultSettingsAction(activity, prefs))
        addButton(content, activity, "Tipo do Player", "Qualidade e agrupamento", OpenPlayerSettingsAction(activity, prefs))
        addButton(content, activity, "P2P", "Ativar P2P ou usar IPTV normal", OpenP2PSettingsAction(activity, prefs))
        addButton(content, activity, "DNS", "Configurar DNS/VPN", OpenDnsVpnAction(activity))
        addButton(content, activity, "Ordem", "Categorias e ocultos", OpenCategoryOrderChooserAction(activity))
        addButton(content, activity, "Agendamentos", "Jogos e lembretes", OpenGameSchedulesAction(activity))
        addButton(content, activity, "Limpar cache", "Remove caches pesados", ClearHeavyCachesAction(activity))
        addButton(content, activity, "Atualizar lista", "Agora ou automático a cada 24h", OpenUpdateDialogAction(dialog, activity))
        addButton(content, activity, "Sair da conta", "Voltar para login", LogoutAction(dialog, activity))
        addButton(content, activity, "Fechar", null, ConfigDismissAction(dialog))
        // This listener fires on every way of closing: Fechar, the back key, and the rows that
        // dismiss.
        dialog.setOnDismissListener { onClose() }
        return showPanel(activity, dialog)
    }

    // ---- adult block and code ----

    fun showAdultSettings(activity: Activity, prefs: SharedPreferences) {
        val (dialog, content) = panel(activity, "Conteúdo adulto", "Código de 4 a 12 dígitos usado para liberar categorias adultas")
        // Each change closes this panel and opens a fresh one, so every row is redrawn from the
        // stored state.
        fillAdultSettings(activity, content) {
            dialog.dismiss()
            showAdultSettings(activity, prefs)
        }
        addButton(content, activity, "Voltar", null, ConfigDismissAction(dialog))
        showPanel(activity, dialog)
    }

    /** The adult area switch, the code and the list of blocked categories; onChanged redraws. */
    internal fun fillAdultSettings(activity: Activity, content: LinearLayout, onChanged: () -> Unit) {
        addToggle(content, activity, "Área Adultos", AdultContentManager.isEnabled(activity)) { enabled ->
            AdultContentManager.setEnabled(activity, enabled)
            onChanged()
        }
        addButton(content, activity, "Alterar código adulto", "Use de 4 a 12 dígitos") { showAdultPinDialog(activity) }
        addButton(content, activity, "Categorias bloqueadas", "Pedem o código adulto") { showAdultCategoryBlockDialog(activity) }
    }

    private fun showAdultPinDialog(activity: Activity) {
        val (dialog, content) = panel(activity, "Alterar código adulto", "Código de 4 a 12 dígitos usado para liberar categorias adultas")
        val input = EditText(activity).apply {
            // A numeric keypad whose digits are masked.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setTextColor(Color.WHITE)
            hint = "Código adulto"
        }
        content.addView(input)
        // Starts empty and is filled only when the entered code is rejected.
        val error = text(content, activity, "", 14f, Color.rgb(255, 120, 120))
        addButton(content, activity, "Salvar", null) {
            val pin = input.text.toString().trim()
            // The text is trimmed before matching. "123" and "12a4" are rejected and keep the
            // dialog open, while "1234" is saved.
            if (!pin.matches(Regex("\\d{4,12}"))) {
                error.text = "Use de 4 a 12 dígitos"
            } else {
                AdultContentManager.setPin(activity, pin)
                Toast.makeText(activity, "Código adulto salvo", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
        addButton(content, activity, "Cancelar", null, ConfigDismissAction(dialog))
        showPanel(activity, dialog)
        // Focus is requested after show so the remote lands on the field.
        input.requestFocus()
    }

    /** The catalogue's adult categories (by name), which ask for the code or stay hidden. */
    fun showAdultCategoryBlockDialog(activity: Activity) {
        // Read once when the dialog opens, so the subtitle does not follow later changes.
        val enabled = AdultContentManager.isEnabled(activity)
        val (dialog, content) = panel(
            activity,
            "Categorias bloqueadas",
            if (enabled) "Liberadas somente com o código adulto" else "Ocultas: a Área Adultos está desativada"
        )
        val progress = ProgressBar(activity).also { content.addView(it) }
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        addButton(content, activity, "Fechar", null, ConfigDismissAction(dialog))
        // The panel is shown before loading, so the progress bar is visible while the lists are
        // fetched.
        showPanel(activity, dialog)
        thread(name = "adult-categories") {
            val repo = IPTVRepo(activity)
            // Each kind is fetched on its own. A failing kind becomes null instead of stopping the
            // other two.
            val lists = listOf(CategoryOrderManager.TYPE_LIVE, CategoryOrderManager.TYPE_MOVIES, CategoryOrderManager.TYPE_SERIES)
                .map { runCatching { repo.listCategoryNames(it) }.getOrNull() }
            // Only the lists that loaded are used. Adult names found in more than one kind appear
            // once, sorted without regard to case.
            val names = lists.filterNotNull().flatten()
                .filter { AdultContentManager.isAdultCategory(it) }
                .distinct()
                .sortedWith(CaseInsensitiveStringComparator())
            main.post {
                progress.visibility = View.GONE
                // If any kind failed, the unavailable line is shown, yet names from the kinds that
                // loaded are still listed below it. The empty message appears only when all three
                // loaded.
                if (null in lists) text(list, activity, "Categorias indisponíveis", 15f, Color.LTGRAY)
                else if (names.isEmpty()) text(list, activity, "Nenhuma categoria adulta no catálogo", 15f, Color.LTGRAY)
                names.forEach { text(list, activity, it, 16f, Color.WHITE) }
            }
        }
    }

    // ---- player ----

    fun showPlayerSettings(activity: Activity, prefs: SharedPreferences) {
        val (dialog, content) = panel(activity, "Configurações do player", "Ajustes de reprodução para deixar o app mais leve e estável.")
        text(content, activity, performanceSummary(activity), 14f, Color.LTGRAY)
        addToggle(
            content,
            activity,
            "Agrupar canais",
            prefs.getBoolean("show_channel_quality", true),
            ChannelQualityToggleAction(prefs)
        )
        // The holder exists before the button, so the chooser action given to addButton can later
        // reach the button to relabel it.
        val btnQuality = Ref.ObjectRef<TextView>()
        btnQuality.element = addButton(content, activity, qualityLabel(prefs), "Selecionar SD, HD ou FHD",
            OpenQualityChooserAction(activity, prefs, btnQuality))
        val btnStream = Ref.ObjectRef<TextView>()
        btnStream.element = addButton(content, activity, streamLabel(prefs), "Tipo de stream dos canais") {
            val types = arrayOf("auto", "ts", "m3u8")
            val names = arrayOf("Automático", ".ts", ".m3u8")
            // An unknown stored type gives index -1, which coerceAtLeast turns into 0, so
            // "Automático" is preselected.
            AlertDialog.Builder(activity)
                .setTitle("Stream")
                .setSingleChoiceItems(names, types.indexOf(prefs.getString("player_stream_type", "auto")).coerceAtLeast(0)) { choice, which ->
                    prefs.edit().putString("player_stream_type", types[which]).apply()
                    // The button label is updated right away from the saved value.
                    btnStream.element.text = streamLabel(prefs)
                    choice.dismiss()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
        addButton(content, activity, "Voltar", null, PlayerSettingsBackAction(dialog))
        showPanel(activity, dialog)
    }

    fun showQualityDialog(activity: Activity, prefs: SharedPreferences, onDone: () -> Unit) {
        val levels = arrayOf("sd", "hd", "fhd")
        val names = arrayOf("SD", "HD", "FHD")
        // The index is taken from the label, e.g. "Qualidade: FHD" gives "FHD", which gives 2.
        // qualityLabel only yields SD, HD or FHD, so the index is always 0 to 2.
        val current = names.indexOf(qualityLabel(prefs).substringAfter(": "))
        AlertDialog.Builder(activity)
            .setTitle("Qualidade")
            .setSingleChoiceItems(names, current) { choice, which ->
                prefs.edit().apply {
                    // Both key families are rewritten with exactly one level true. Choosing HD
                    // (which = 1) stores q_hd and quality_hd as true and the other four keys as
                    // false. An old FHD key left true would otherwise win in qualityLabel.
                    levels.forEachIndexed { i, level ->
                        putBoolean("q_$level", i == which)
                        putBoolean("quality_$level", i == which)
                    }
                }.apply()
                choice.dismiss()
                // Runs after saving, so the caller can relabel its button from the new values.
                onDone()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** FHD first; HD when nothing is stored (both HD keys default to true). */
    fun qualityLabel(prefs: SharedPreferences): String = "Qualidade: " + when {
        prefs.getBoolean("q_fhd", false) || prefs.getBoolean("quality_fhd", false) -> "FHD"
        prefs.getBoolean("q_hd", true) || prefs.getBoolean("quality_hd", true) -> "HD"
        // Choosing SD stores both HD keys as false, so the HD branch is skipped and SD is
        // returned. The else branch is reached only when both HD keys are false and no SD or FHD
        // key is true.
        prefs.getBoolean("q_sd", false) || prefs.getBoolean("quality_sd", false) -> "SD"
        else -> "HD"
    }

    /**
     * Missing or unknown values show as "Automático", which matches the chooser's preselection.
     */
    internal fun streamLabel(prefs: SharedPreferences): String = "Stream: " + when (prefs.getString("player_stream_type", "auto")) {
        "ts" -> ".ts"
        "m3u8" -> ".m3u8"
        else -> "Automático"
    }

    /** The device's performance profile, which sets the player's buffers and the poster sizes. */
    internal fun performanceSummary(context: Context): String {
        val profile = TvPerformanceProfiles.detect(context)
        val kind = if (profile.lowSpec) "aparelho leve, buffers menores" else "aparelho completo"
        // Example: with lowSpec true, memoryClassMb 192 and fireTv true, the text is "Perfil de
        // desempenho: aparelho leve, buffers menores (192 MB, Fire TV)".
        return "Perfil de desempenho: $kind (${profile.memoryClassMb} MB" + (if (profile.fireTv) ", Fire TV)" else ")")
    }

    // ---- P2P, schedules, update ----

    fun showP2PDialog(activity: Activity, prefs: SharedPreferences) {
        // The whole P2P dialog, including its saving, is handled by P2PAdvancedConfigDialog, with
        // P2PSavedNoOpAction as the callback.
        P2PAdvancedConfigDialog.show(activity, prefs, P2PSavedNoOpAction)
    }

    /** The programme reminders stored from the EPG (IPTVRepo epg_agendamentos), in start order. */
    fun showEpgSchedulesDialog(activity: Activity) {
        val (dialog, content) = panel(activity, "Agendamentos", "Lembretes da programação")
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        addButton(content, activity, "Fechar", null, EpgSchedulesCloseAction(dialog))
        showPanel(activity, dialog)
        thread(name = "epg-schedules") {
            // A failed load becomes null and shows "Agendamentos indisponíveis" instead of an
            // empty list.
            val items = runCatching { IPTVRepo(activity).listarAgendamentosEPG() }.getOrNull()
            // Each start time is shown as day/month hour:minute, in the device's default locale
            // and time zone.
            val format = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
            main.post {
                when {
                    items == null -> text(list, activity, "Agendamentos indisponíveis", 15f, Color.LTGRAY)
                    items.isEmpty() -> text(list, activity, "Nenhum agendamento", 15f, Color.LTGRAY)
                    else -> items.forEach {
                        text(list, activity, "${format.format(Date(it.inicio))} • ${it.canalNome} — ${it.titulo}", 16f, Color.WHITE)
                    }
                }
            }
        }
    }

    fun showUpdateDialog(activity: Activity) {
        val (dialog, content) = panel(activity, "Atualizar lista", "Atualize agora ou escolha o intervalo automático em segundo plano.")
        addButton(content, activity, "Atualizar agora", "Força a atualização da lista imediatamente") {
            // requestStart returns false while an update is already running, and the toast says
            // which case happened.
            val started = M3UCacheService.requestStart(activity, configureIntent = UpdateListIntentExtras)
            Toast.makeText(activity, if (started) "Atualizando lista..." else "Atualização já em andamento", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        addButton(content, activity, "Configurar automático", "Sincronização fixa a cada 24h") {
            // There is no interval to choose: this always sets the fixed 24-hour schedule.
            DbAutoUpdateScheduler.ensureScheduled(activity)
            Toast.makeText(activity, "Sincronização fixa a cada 24h", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        addButton(content, activity, "Voltar", null, ConfigDismissAction(dialog))
        showPanel(activity, dialog)
    }

    // ---- category order ----

    private val orderTypes = linkedMapOf(
        CategoryOrderManager.TYPE_LIVE to "Canais",
        CategoryOrderManager.TYPE_MOVIES to "Filmes",
        CategoryOrderManager.TYPE_SERIES to "Séries"
    )

    fun showCategoryOrderChooser(activity: Activity) {
        val (dialog, content) = panel(activity, "Ordem", "Categorias e ocultos")
        // The linked map keeps the buttons in the order Canais, Filmes, Séries.
        orderTypes.forEach { (type, label) ->
            addButton(content, activity, label, null, OpenCategoryOrderEditorAction(dialog, activity, type, label))
        }
        addButton(content, activity, "Voltar", null, CategoryOrderChooserBackAction(dialog))
        showPanel(activity, dialog)
    }

    /**
     * The categories of one kind in the user's order: choose a row, then the place it goes to;
     * choosing the same row twice hides it (or shows it again). Restaurar goes back to the server's
     * order.
     */
    fun showCategoryOrderEditor(activity: Activity, type: String, label: String) {
        val (dialog, content) = panel(activity, "Ordem • $label", "Escolha uma categoria e depois a nova posição. Escolha duas vezes para ocultar.")
        val progress = ProgressBar(activity).also { content.addView(it) }
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(layout)
        addButton(content, activity, "Restaurar", "Ordem do servidor", ResetCategoryOrderAction(activity, type, dialog, label))
        addButton(content, activity, "Voltar", null, BackToCategoryOrderChooserAction(dialog, activity))
        addButton(content, activity, "Fechar", null, CategoryOrderEditorCloseAction(dialog))
        showPanel(activity, dialog)
        thread(name = "category-order") {
            val rows = runCatching {
                // Adult categories are removed before mergeRows, so they never appear in this
                // editor. A failure and an empty result both show the unavailable line. The shared
                // counter starts at -1, meaning no row is picked yet.
                CategoryOrderManager.mergeRows(activity, type, IPTVRepo(activity).listCategoryNames(type)
                    .filterNot { AdultContentManager.isAdultCategory(it) })
            }.getOrNull()
            main.post {
                progress.visibility = View.GONE
                if (rows == null || rows.isEmpty()) text(layout, activity, "Categorias indisponíveis", 15f, Color.LTGRAY)
                else renderOrderRows(activity, Ref.IntRef().apply { element = -1 }, rows, progress, layout, type)
            }
        }
    }

    private fun renderOrderRows(
        activity: Activity,
        counter: Ref.IntRef,
        rows: ArrayList<CategoryOrderManager.CategoryRow>,
        progress: ProgressBar,
        layout: LinearLayout,
        type: String
    ) {
        // Clearing first keeps repeated renders from stacking rows. Each listener captures its row
        // index, so the whole list is rendered again after every change.
        layout.removeAllViews()
        val target = Ref.ObjectRef<View>()
        // Example label: the first row, named "Esportes" and hidden, reads "1. Esportes (oculta)".
        rows.forEachIndexed { index, row ->
            val label = "${index + 1}. ${row.name}" + if (row.hidden) " (oculta)" else ""
            addButton(layout, activity, label, null).setOnClickListener(
                CategoryOrderRowClickListener(counter, index, rows, progress, layout, activity, target, type)
            )
        }
    }

    /**
     * The listener hands over star-projected types, so they are cast back here.
     */
    @Suppress("UNCHECKED_CAST")
    fun onCategoryOrderRowClick(
        counter: Ref.IntRef,
        position: Int,
        items: ArrayList<*>,
        progress: ProgressBar,
        layout: LinearLayout,
        activity: Activity,
        target: Ref.ObjectRef<*>,
        type: String,
        view: View
    ) {
        val rows = items as ArrayList<CategoryOrderManager.CategoryRow>
        val picked = counter.element
        // First click: the row is remembered and marked with an arrow, and nothing is saved yet.
        if (picked < 0) {
            counter.element = position
            (target as Ref.ObjectRef<View>).element = view
            (view as? TextView)?.append("  ◀")
            return
        }
        // Second click: clicking the same row flips hidden, and clicking another row moves the
        // picked one there. With [A,B,C,D], picking 0 and then 2 removes A to give [B,C,D], then
        // inserts A at 2 to give [B,C,A,D]. Picking 3 and then 1 gives [A,D,B,C].
        if (picked == position) rows[position].hidden = !rows[position].hidden
        else rows.add(position, rows.removeAt(picked))
        // Reset before saving, so the next click starts a new pick.
        counter.element = -1
        progress.visibility = View.VISIBLE
        // The worker saves copies, so later edits to rows on the main thread cannot change what is
        // being written.
        val snapshot = rows.map { it.copy() }
        thread(name = "category-order-save") {
            CategoryOrderManager.saveRows(activity, type, snapshot)
            // Caches are dropped after every save, so the home rebuilds its categories in the new
            // order.
            refreshPremium4AfterCategoryOrderChange(activity)
            main.post {
                progress.visibility = View.GONE
                renderOrderRows(activity, counter, rows, progress, layout, type)
                // After a move, the clicked position holds the moved category, so focus stays on
                // it.
                layout.getChildAt(position)?.requestFocus()
            }
        }
    }

    /** Drops the cached category lists and pages, so the home builds them again in the new order. */
    fun refreshPremium4AfterCategoryOrderChange(activity: Activity) {
        // Each clear is wrapped in runCatching, so one failure does not stop the rest. The reload
        // flag is written last either way.
        val app = activity.applicationContext
        runCatching { CatalogMemoryCache.clear() }
        runCatching { HomeMemoryCache.clear() }
        runCatching { Premium4HomeCache.clear(app) }
        runCatching { VxCoreStartupPreloader.clear() }
        app.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit().putBoolean("force_reload_home", true).apply()
    }

    // ---- building blocks (the settings screen uses them too) ----

    /** A dialog without a title bar holding a scrolling column; show it with showPanel. */
    internal fun panel(activity: Activity, title: String, subtitle: String?): Pair<Dialog, LinearLayout> {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A padding of 22 dp on every side of the column.
        val pad = AppAccentManager.dp(activity, 22)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.rgb(24, 26, 34))
        }
        // The title is tagged accentText so the accent pass in showPanel can reach it.
        text(content, activity, title, 20f, Color.WHITE).apply { typeface = Typeface.DEFAULT_BOLD; tag = "accentText" }
        if (!subtitle.isNullOrBlank()) text(content, activity, subtitle, 14f, Color.rgb(200, 206, 218))
        // The column sits inside a ScrollView, so long lists scroll within the dialog. Callers add
        // their rows to content before calling showPanel.
        dialog.setContentView(ScrollView(activity).apply { addView(content) })
        dialog.setCancelable(true)
        return dialog to content
    }

    internal fun showPanel(activity: Activity, dialog: Dialog): Dialog {
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The width is 40% of the screen but at least 360 dp. A 1920 px wide screen gives 768 px,
        // while narrower screens fall back to 360 dp.
        dialog.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels * 0.4f).toInt().coerceAtLeast(AppAccentManager.dp(activity, 360)),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
        // The accent is applied after show, across the whole decor view of the shown dialog.
        dialog.window?.decorView?.let { AppAccentManager.applyNow(activity, AppAccentManager.getPalette(activity), it) }
        return dialog
    }

    /**
     * The view adds itself to content and is returned, so callers can change it later, as the PIN
     * error line does.
     */
    internal fun text(content: LinearLayout, context: Context, value: String, size: Float, color: Int): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            setPadding(0, AppAccentManager.dp(context, 4), 0, AppAccentManager.dp(context, 4))
            content.addView(this)
        }

    /** A focusable row button (tagged accentFill), with an optional line under it. */
    internal fun addButton(content: LinearLayout, context: Context, title: String, subtitle: String?, action: (() -> Unit)? = null): Button {
        val button = Button(context).apply {
            text = title
            isAllCaps = false
            tag = "accentFill"
            setTextColor(Color.WHITE)
            // Rows added without an action get their click listener later, as addToggle and
            // renderOrderRows do.
            if (action != null) setOnClickListener { action() }
        }
        content.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = AppAccentManager.dp(context, 6)
        })
        // The subtitle is a separate TextView under the button, so it adds a second child to
        // content.
        if (!subtitle.isNullOrBlank()) text(content, context, subtitle, 13f, Color.rgb(170, 178, 192))
        return button
    }

    /** A row that switches a setting on and off, shown as "label: Ativado/Desativado". */
    internal fun addToggle(content: LinearLayout, context: Context, label: String, initial: Boolean, onChanged: (Boolean) -> Unit): Button {
        // The on/off state lives in this holder, shared with ToggleRowFlipAction, so each flip
        // starts from the last value.
        val checked = Ref.BooleanRef().apply { element = initial }
        val row = Ref.ObjectRef<TextView>()
        val button = addButton(content, context, label, null)
        row.element = button
        renderAddToggle(row, label, checked)
        button.setOnClickListener { ToggleRowFlipAction(checked, onChanged, row, label).invoke() }
        return button
    }

    fun renderAddToggle(row: Ref.ObjectRef<TextView>, label: String, checked: Ref.BooleanRef) {
        // Example: "Área Adultos: Ativado".
        row.element?.text = "$label: " + if (checked.element) "Ativado" else "Desativado"
    }
}
