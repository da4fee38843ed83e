/*
 * Runs the app's start under Robolectric against a panel stub started fresh for each test. Each
 * test writes a device MAC into the pending_device_snapshot preferences and, in some cases, stores
 * a session the way a finished login would. It then launches through AppDriver and waits with
 * until for the expected screen or text. The driver is built as a field, so it exists before
 * startServer runs, but nothing is launched until the stub is up and its baseUrl is known.
 */
package com.pribenia.flix

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.widget.TextView
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** The start of the app against the local panel and Xtream server: splash, login, trial, device checks, logout. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Set in startServer before each test and stopped in stopServer, so every test gets its own
     * stub and its own tables.
     */
    private lateinit var server: StubServer
    private val driver = AppDriver()

    @Before
    fun startServer() {
        server = startPanelStub()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * commit() writes synchronously, so the MAC is stored before the following launch reads the
     * preferences.
     */
    private fun device(mac: String) {
        driver.app.getSharedPreferences("pending_device_snapshot", Context.MODE_PRIVATE).edit().putString("mac", mac).commit()
    }

    /** What a completed login leaves stored. */
    private fun storedSession(user: String, pass: String) {
        // Every test calls device() before this, so the MAC resolved here is taken after the
        // preference holds that test's value.
        AuthSessionManager.saveSession(driver.app, server.baseUrl(), user, pass)
        val mac = MacPanelSync.preferredDeviceMac(driver.app, DeviceIdentity.normalizedMac(driver.app))
        UserDB.getInstance(driver.app).salvar(mac, server.baseUrl(), user, pass, "", "", "")
    }

    private fun login(dns: String, user: String, pass: String) {
        // Types into the three fields in order and then presses btnEntrar; each driver call
        // returns the driver, which allows the chain.
        driver.type(R.id.edtDns, dns).type(R.id.edtUser, user).type(R.id.edtPass, pass).click(R.id.btnEntrar)
    }

    @Test
    fun firstStartShowsLoginThenTheTestAccountReachesHome() {
        device("AA:BB:CC:00:00:99")
        driver.launch()
        assertTrue(driver.current is LoginActivity)

        // The wrong password comes first: the app stays on LoginActivity and shows the rejection
        // text, and no session is kept.
        login(server.baseUrl(), "teste", "teste999")
        driver.until { it.texts().contains("Usuário ou senha não aceitos") }
        assertTrue(driver.current is LoginActivity)
        assertTrue(driver.texts().contains("Usuário ou senha não aceitos"))

        // With all fields empty the app shows a different message from the rejected-credentials
        // one.
        login("", "", "")
        driver.until { it.texts().contains("Credenciais incompletas") }
        assertTrue(driver.texts().contains("Credenciais incompletas"))

        login(server.baseUrl(), "teste", "teste123")
        driver.until { it.current is VxCorePanelActivity }
        assertTrue(driver.current is VxCorePanelActivity)
        assertEquals("teste", AuthSessionManager.getSavedCredentials(driver.app).username)
    }

    @Test
    fun trialButtonCreatesALineAndLogsIn() {
        device("AA:BB:CC:00:00:98")
        driver.launch()
        driver.click(R.id.btnTestarGratis).until { it.current is VxCorePanelActivity }
        assertTrue(driver.current is VxCorePanelActivity)
        // matches() tests the whole name, so it must be "teste" followed by exactly six digits and
        // nothing else.
        assertTrue(AuthSessionManager.getSavedCredentials(driver.app).username.matches(Regex("teste\\d{6}")))
    }

    @Test
    fun linkedDeviceWithASessionGoesHomeAndLogsOutFromTheHeader() {
        device("AA:BB:CC:00:00:01")
        storedSession("teste", "teste123")
        driver.launch().until { it.current is VxCorePanelActivity }
        assertTrue(driver.current is VxCorePanelActivity)

        driver.click(R.id.btnPremium4Logout).until { it.current is LoginActivity }
        assertTrue(driver.current is LoginActivity)
        // After logout the saved username reads as an empty string, not null.
        assertEquals("", AuthSessionManager.getSavedCredentials(driver.app).username)
    }

    @Test
    fun blockedDeviceShowsTheBlockedScreen() {
        device("AA:BB:CC:00:00:02")
        storedSession("teste", "teste123")
        driver.launch().until { it.current is DeviceBlockedActivity }
        assertTrue(driver.current is DeviceBlockedActivity)
        assertTrue(driver.texts().contains("Aparelho bloqueado"))
    }

    /**
     * Searches every shown dialog for the first one that has txtModalTitle; it yields null until
     * such a dialog appears, which is why it also works as the until condition.
     */
    private fun notice(): TextView? =
        ShadowDialog.getShownDialogs().firstNotNullOfOrNull { it.findViewById<TextView>(R.id.txtModalTitle) }

    @Test
    fun accountNearItsEndShowsTheExpiryNoticeAtHome() {
        device("AA:BB:CC:00:00:04")
        storedSession("aviso", "aviso123")
        driver.launch().until { notice() != null }
        assertTrue(driver.current is VxCorePanelActivity)
        assertEquals("Seu acesso vence em breve", notice()!!.text)
    }

    @Test
    fun expiredAccountIsLoggedOutWithTheNotice() {
        device("AA:BB:CC:00:00:03")
        storedSession("vencido", "vencido123")
        // Only the start of the text is checked, since the message goes on after this phrase.
        driver.launch().until { it.texts().any { t -> t.startsWith("Sua conta está vencida") } }
        assertTrue(driver.current is LoginActivity)
        assertTrue(driver.texts().any { it.startsWith("Sua conta está vencida") })
    }
}
