/*
 * Drives the real app from launch to the settings screen against the panel stub, one test per
 * settings entry. openSettings seeds the device MAC, the saved session and the user row, then
 * AppDriver launches the home and clicks the header button. Tests act through click, which matches
 * a visible, clickable TextView by exact text; it searches showing dialogs newest first and the
 * current activity last, and settles afterwards. Scenarios are set up by editing the stub's tables
 * before or during a test. Results are checked in the UI, the panel tables, preferences and the
 * local database.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The settings screen from the home header, one test per job, against the panel stub. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Created fresh in start() for every test and stopped in stop().
     */
    private lateinit var server: StubServer
    private val driver = AppDriver()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Links the snapshot preference, the UserDB row and the stub's devices row for this device.
     */
    private val mac = "AA:BB:CC:00:00:01"

    @Before
    fun start() {
        server = startPanelStub()
        // No app update on offer here, so its modal stays out of these screens.
        server.table("updates").forEach { it["version_code"] = "1"; it["version_name"] = "1.0" }
    }

    @After
    fun stop() {
        server.stop()
    }

    /** Device 01 logged in as teste: launch, home, then the header's settings button. */
    private fun openSettings(): GoogleTvSettingsActivity {
        // commit() writes synchronously, so the MAC is stored before the app is launched.
        app.getSharedPreferences("pending_device_snapshot", Context.MODE_PRIVATE).edit().putString("mac", mac).commit()
        AuthSessionManager.saveSession(app, server.baseUrl(), "teste", "teste123")
        UserDB.getInstance(app).salvar(mac, server.baseUrl(), "teste", "teste123", "", "", "")
        driver.launch().until { it.current is VxCorePanelActivity }
        driver.click(R.id.premium4BtnSettings).until { it.current is GoogleTvSettingsActivity }
        return driver.current as GoogleTvSettingsActivity
    }

    /**
     * Throws NoSuchElementException if the stub has no row for this MAC.
     */
    private fun device(): Map<String, String> = server.table("devices").first { it["mac"] == mac }

    @Test
    fun theHeaderOpensSettingsAndEachMenuEntryShowsItsDetail() {
        val settings = openSettings()
        val details = mapOf(
            "Perfil" to "profile", "Servidores" to "servers", "Idioma" to "language", "Tema" to "theme", "Ordem" to "order",
            "Tipo do Player" to "player", "Código adulto" to "adult", "P2P" to "p2p", "DNS" to "dns",
            "Agendamentos" to "schedules", "Limpar cache" to "cache", "Atualizar lista" to "update", "Sair da conta" to "logout"
        )
        details.forEach { (entry, detail) ->
            click(entry, inDialogs = false)
            // The first argument is the failure message, naming the entry whose detail was wrong.
            assertEquals(entry, detail, settings.currentDetail)
            assertTrue(entry, settings.detailColumn!!.childCount > 1)
        }
        assertTrue(driver.texts().contains("Idioma atual: Português (Brasil)"))
    }

    @Test
    fun anEditedProfileFieldIsSavedToThePanelAndShownAgain() {
        openSettings()
        driver.until { it.texts().contains("Cliente Teste") }
        click("Nome")
        dialogView<EditText>().setText("Maria Souza")
        click("Salvar")
        driver.until { it.texts().contains("Maria Souza") }
        assertEquals("Perfil sincronizado", ShadowToast.getTextOfLatestToast())
        // The edit must reach both the panel's devices row and the local UserDB copy.
        assertEquals("Maria Souza", device()["nome_cliente"])
        assertEquals("Maria Souza", UserDB.getInstance(app).get()!!["nome_cliente"])

        // Changed on the panel side: "Atualizar perfil" brings it back.
        server.table("devices").first { it["mac"] == mac }["nome_cliente"] = "Maria S. Lima"
        click("Atualizar perfil")
        driver.until { it.texts().contains("Maria S. Lima") }
        assertEquals("Perfil atualizado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedPhotoIsUploadedAndDeleted() {
        val settings = openSettings()
        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        // Gives the picker intent a handler in the shadow package manager, so the settings screen
        // can start it for a result.
        shadowOf(app.packageManager).addResolveInfoForIntent(picker, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.documentsui"; name = "Picker" }
        })
        click("Alterar foto")
        val request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = File(app.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Returns a 320 by 240 PNG as the picker's result.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        driver.until { ShadowToast.getTextOfLatestToast() == "Foto atualizada na TV, celular e painel" }
        assertEquals("Foto atualizada na TV, celular e painel", ShadowToast.getTextOfLatestToast())
        val url = PanelProfileManager.cachedImageUrl(app, mac)
        assertTrue(url, url.startsWith("${server.baseUrl()}/wave/profile/"))
        // The upload is served at its URL until Apagar foto runs; after that the same URL must
        // give 404.
        assertEquals(200, status(url))
        assertTrue(PanelProfileManager.cachedLocalFile(app, mac) != null)

        click("Apagar foto")
        driver.until { ShadowToast.getTextOfLatestToast() == "Foto apagada na TV, celular e painel" }
        assertEquals("", PanelProfileManager.cachedImageUrl(app, mac))
        assertEquals(404, status(url))
    }

    @Test
    fun switchingServerChangesTheCatalogue() {
        // A second stub whose movie 1001 has a different name, so the test can tell which server
        // the catalogue came from.
        val other = StubServer.start(0)
        try {
            other.table("movies").first { it["stream_id"] == "1001" }["name"] = "Resgate no Deserto (Outro)"
            server.table("servers").first()["dns"] = other.baseUrl()
            val settings = openSettings()
            // This first sync still reads the account's own server, so the movie keeps its
            // original name.
            syncCatalogue()
            assertEquals("Resgate no Deserto", IPTVRepo(app).getMovieById("1001")?.nome)

            click("Servidores")
            driver.until { it.texts().contains("Servidor reserva") }
            click("Servidor reserva")
            // Waits for the switch to end before running the services it started. The movie's URL
            // and the saved DNS must then both point at the other stub.
            driver.until { !settings.serverSwitchInProgress }
            runStartedServices()
            assertEquals("Resgate no Deserto (Outro)", IPTVRepo(app).getMovieById("1001")?.nome)
            assertTrue(IPTVRepo(app).getMovieById("1001")!!.url.startsWith(other.baseUrl()))
            // trimEnd('/') lets a saved DNS with a trailing slash still match.
            assertEquals(other.baseUrl(), AuthSessionManager.getSavedCredentials(app).dns.trimEnd('/'))
            assertEquals("Atual: Servidor reserva", settings.serverMenuSubtitleView!!.text.toString())
        } finally {
            // Runs even when an assertion fails, so the second stub is always stopped.
            other.stop()
        }
    }

    @Test
    fun aLanguageChangeTranslatesTheScreensAfterTheRestart() {
        openSettings()
        click("Idioma")
        click("Inglês")
        // After the change the app comes back to VxCorePanelActivity, and the wait ends only once
        // English labels show there.
        driver.until { it.current is VxCorePanelActivity && it.texts().contains("Settings") }
        assertTrue(driver.texts().containsAll(listOf("Settings", "Movies", "Channels")))
        assertEquals(AppLanguageManager.ENGLISH, AppLanguageManager.currentCode(app))
    }

    @Test
    fun thePanelAccentColoursTheButtons() {
        val settings = openSettings()
        // The panel's button colour arrives asynchronously, so the test waits for it before
        // opening Tema.
        driver.until { AppAccentManager.getButtonHex(app) == "#B20710" }
        click("Tema")
        driver.until { it.texts().any { t -> t.startsWith("Destaque: #E50914") } }
        val button = settings.menuColumn!!.allViews().filterIsInstance<Button>().last()
        // Takes the third drawable in the state list as the normal state. It must carry the button
        // hex #B20710 at alpha 230 of 255.
        val normal = (button.background as StateListDrawable).getStateDrawable(2) as GradientDrawable
        assertEquals(android.graphics.Color.argb(230, 0xB2, 0x07, 0x10), normal.color!!.defaultColor)
    }

    @Test
    fun aNewCategoryOrderShowsInTheListsAndResetRestoresIt() {
        openSettings()
        syncCatalogue()
        val repo = IPTVRepo(app)
        val serverOrder = repo.listCatalogMovieCategoriesIndexedOnly()
        // The order the server sync gives, which Restaurar must bring back.
        assertEquals(listOf("Filmes - Ação", "Filmes - Comédia", "Filmes - Infantil Kids", "Filmes - Anime"), serverOrder)

        click("Ordem")
        click("Editar ordem")
        click("Filmes")
        driver.until { dialogTexts().contains("3. Filmes - Infantil Kids") }
        // Clicking row 3 and then row 1 moves Infantil Kids to the top and pushes Ação and Comédia
        // down by one. The result is the list asserted below.
        click("3. Filmes - Infantil Kids")
        click("1. Filmes - Ação")
        driver.until { repo.listCatalogMovieCategoriesIndexedOnly().first() == "Filmes - Infantil Kids" }
        assertEquals(listOf("Filmes - Infantil Kids", "Filmes - Ação", "Filmes - Comédia", "Filmes - Anime"), repo.listCatalogMovieCategoriesIndexedOnly())

        // The same row twice hides it.
        click("4. Filmes - Anime")
        // The first click marks the row with a trailing "  ◀". Once the category is hidden, its
        // row reads "(oculta)" and it leaves the repository list.
        click("4. Filmes - Anime  ◀")
        driver.until { "Filmes - Anime" !in repo.listCatalogMovieCategoriesIndexedOnly() }
        assertTrue(dialogTexts().contains("4. Filmes - Anime (oculta)"))

        click("Restaurar")
        driver.until { repo.listCatalogMovieCategoriesIndexedOnly() == serverOrder }
        assertEquals(serverOrder, repo.listCatalogMovieCategoriesIndexedOnly())
    }

    @Test
    fun playerSettingsShowTheProfileAndStoreQualityAndStream() {
        openSettings()
        click("Tipo do Player")
        assertTrue(driver.texts().any { it.contains("Perfil de desempenho: ") })
        click("Configurações do player")
        click("Qualidade: HD")
        // Picks the third item of the choice dialog. The quality row must then read FHD, and q_fhd
        // must be stored as true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        driver.settle(quietMs = 300)
        assertTrue(dialogTexts().contains("Qualidade: FHD"))
        click("Stream: Automático")
        // The third stream item is m3u8, stored under player_stream_type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        driver.settle(quietMs = 300)
        val prefs = app.getSharedPreferences("player", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("q_fhd", false))
        assertEquals("m3u8", prefs.getString("player_stream_type", ""))
        assertTrue(dialogTexts().contains("Stream: .m3u8"))
    }

    @Test
    fun adultAreaCodeAndBlockedCategories() {
        openSettings()
        syncCatalogue()
        click("Código adulto")
        val enabled = AdultContentManager.isEnabled(app)
        // The switch's label depends on the current state, so it is built from that state. One
        // click must flip it.
        click("Área Adultos: " + if (enabled) "Ativado" else "Desativado")
        assertEquals(!enabled, AdultContentManager.isEnabled(app))

        click("Alterar código adulto")
        // Two digits is below the 4 to 12 allowed, so the dialog stays open and shows the rule.
        dialogView<EditText>().setText("12")
        click("Salvar")
        assertTrue(dialogTexts().contains("Use de 4 a 12 dígitos"))
        dialogView<EditText>().setText("4321")
        click("Salvar")
        assertEquals("Código adulto salvo", ShadowToast.getTextOfLatestToast())
        assertTrue(AdultContentManager.unlock(app, "4321"))

        click("Categorias bloqueadas")
        driver.until { dialogTexts().contains("Filmes - Adultos XXX") }
        assertTrue(dialogTexts().containsAll(listOf("Canais - Adultos XXX", "Filmes - Adultos XXX", "Séries - Adultos +18")))
    }

    @Test
    fun p2pIsEnabledFromThePanelConfigAndSyncs() {
        openSettings()
        click("P2P")
        click("Ativar P2P")
        driver.until { ShadowToast.getTextOfLatestToast() == "P2P ativado: Node WebRTC" }
        assertTrue(P2PPanelConfigManager.isLocallyEnabled(app))
        driver.until { it.texts().contains("Desativar P2P") }
        click("Sincronizar com o painel")
        driver.until { ShadowToast.getTextOfLatestToast() == "Configuração P2P sincronizada" }
        click("Desativar P2P")
        assertFalse(P2PPanelConfigManager.isLocallyEnabled(app))
        // Releases the shared player once the P2P checks are done.
        SharedPlayerManager.release()
    }

    @Test
    fun aPanelMessageShowsInTheModalAndTheScheduleListShowsTheReminders() {
        // A message row for this MAC. After Fechar, the stub's last row must get an acked value
        // that begins with the MAC and a bar.
        server.table("messages").add(mutableMapOf("mac" to mac, "message_id" to "manutencao", "title" to "Manutenção",
            "message" to "O servidor fica fora do ar domingo às 3h.", "image" to "", "shown_once" to "1", "auto_close" to "0"))
        // The reminder starts in one hour and ends in two, so it is still upcoming when the list
        // is read.
        IPTVRepo(app).salvarAgendamentoEPG(EPGAgendamento(0, "Jornal 24 Horas HD", "", "", "Jornal da Noite",
            System.currentTimeMillis() + 3_600_000L, System.currentTimeMillis() + 7_200_000L, "agendado"))
        openSettings()
        driver.until { dialogTexts().contains("O servidor fica fora do ar domingo às 3h.") }
        click("Fechar")
        driver.until { server.table("messages").last()["acked"].orEmpty().startsWith("$mac|") }

        click("Agendamentos")
        click("Lembretes da programação")
        driver.until { dialogTexts().any { it.endsWith("Jornal 24 Horas HD — Jornal da Noite") } }
    }

    @Test
    fun theChannelHeadersConfigButtonOpensTheModal() {
        // Replaces the layout with bare views that carry the header ids, so HeaderNav.setup finds
        // its nav entries and btnConfig.
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        live.setContentView(android.widget.LinearLayout(live).apply {
            listOf(R.id.navInicio, R.id.navCanais, R.id.navFilmes, R.id.navSeries).forEach { addView(TextView(live).apply { id = it }) }
            addView(android.widget.ImageButton(live).apply { id = R.id.btnConfig })
        })
        HeaderNav.setup(live, HeaderNav.CANAIS)
        live.findViewById<View>(R.id.btnConfig).performClick()
        // Hands the intent the config button started to the driver, so ConfigActivity becomes the
        // current screen.
        driver.start(shadowOf(live).nextStartedActivity).settle(quietMs = 400)
        assertTrue(driver.current is ConfigActivity)
        click("Limpar cache")
        assertEquals("Cache pesado limpo", ShadowToast.getTextOfLatestToast())
        click("Configurações gerais")
        assertTrue(driver.current is GoogleTvSettingsActivity)
    }

    // ---- rules ----

    @Test
    fun aProfileTheWhatsAppRuleRefusesIsNotSaved() {
        openSettings()
        driver.until { it.texts().contains("5511900000001") }
        click("WhatsApp")
        // The panel must refuse "1234". The stub keeps the old number, and lastError records the
        // panel's reason.
        dialogView<EditText>().setText("1234")
        click("Salvar")
        driver.until { ShadowToast.getTextOfLatestToast() == "Falha ao salvar no painel" }
        assertEquals("5511900000001", device()["whatsapp"])
        assertEquals("WhatsApp inválido: use DDD e número", PanelProfileManager.lastError(app, mac))
    }

    @Test
    fun aServerListWithIncompleteProfilesKeepsTheLocalList() {
        // A blank password leaves one of the two panel servers incomplete. The local list must
        // then stay as it was, without Servidor reserva.
        server.table("servers").first()["password"] = ""
        openSettings()
        click("Servidores")
        click("Atualizar servidores")
        driver.until { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("O painel informou 2 servidores") }
        assertEquals("O painel informou 2 servidores, mas enviou somente 1 perfis completos. A lista local foi preservada.",
            ShadowToast.getTextOfLatestToast())
        assertFalse(driver.texts().contains("Servidor reserva"))
    }

    // ---- helpers ----

    private fun roots(inDialogs: Boolean): List<View> {
        // Takes the showing dialogs in reverse of the shadow's list, so later ones are searched
        // first, then adds the current activity's decor view.
        val dialogs = if (inDialogs) ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().mapNotNull { it.window?.decorView } else emptyList()
        return dialogs + listOfNotNull(driver.current?.window?.decorView)
    }

    private fun click(text: String, inDialogs: Boolean = true) {
        // The first view in that order whose text equals text exactly, has a click listener and is
        // shown. The error lists every visible text to help read a failure.
        val view = roots(inDialogs).asSequence().flatMap { it.allViews() }
            .firstOrNull { it is TextView && it.text.toString() == text && it.hasOnClickListeners() && it.isShown }
            ?: throw AssertionError("no \"$text\" to click in ${dialogTexts() + driver.texts()}")
        view.performClick()
        // Settles the driver with a 400 ms quiet period, so work queued by the click can run.
        driver.settle(quietMs = 400)
    }

    private fun dialogTexts(): List<String> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { d ->
            d.window!!.decorView.allViews().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
        }

    /**
     * The first view of type T in the last showing dialog. last() throws if no dialog is showing.
     */
    private inline fun <reified T : View> dialogView(): T =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.last().window!!.decorView.allViews().filterIsInstance<T>().first()

    /**
     * Depth-first, with each parent before its children.
     */
    private fun View.allViews(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

    /**
     * Reads only the status code, then disconnects.
     */
    private fun status(url: String): Int = (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }

    /** The catalogue of the account's server, as the header's update brings it (unless the home already asked for its due sync). */
    private fun syncCatalogue() {
        // forceRebuild asks for a full rebuild even if a sync has already run.
        M3UCacheService.requestStart(app, forceRebuild = true)
        runStartedServices()
    }

    /** Lets the services the app started run to their end, as Android runs them. */
    private fun runStartedServices() {
        driver.until(60_000) { it.servicesDone }
    }
}
