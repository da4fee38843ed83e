/*
 * Checks which URL the shared player loads for a live channel with P2P turned on and then off in
 * the P2P settings dialog. setUp saves a login for the stub server. chooseP2P shows the dialog on
 * a bare activity, waits for it and clicks an option by index. play() hands a channel to
 * SharedPlayerManager and returns the URI of the media item the player took.
 */
package com.pribenia.flix

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = TheFullTvApp::class)
class P2PPlaybackTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = startPanelStub()
        AuthSessionManager.saveSession(context, server.baseUrl(), "teste", "teste123")
    }

    @After
    fun tearDown() {
        // Released so the next test does not start with this test's player still loaded.
        SharedPlayerManager.release()
        server.stop()
    }

    /** Settings > P2P: the dialog syncs with the panel, then the user picks an option. */
    private fun chooseP2P(option: Int) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        P2PAdvancedConfigDialog.show(activity, context.getSharedPreferences("player", 0))
        // The dialog appears only after its panel sync, so the click waits for it.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
    }

    private fun play(): String {
        val url = "${server.baseUrl()}/live/teste/teste123/101.ts"
        SharedPlayerManager.playEntry(context, SharedPlayerManager.ChannelEntry(url = url, name = "Jornal 24 Horas HD", streamId = 101))
        return SharedPlayerManager.getActivePlayer(context).currentMediaItem!!.localConfiguration!!.uri.toString()
    }

    @Test
    fun withP2POnAndNoWebRtcTheChannelPlaysDirectFromTheNode() {
        chooseP2P(0)
        assertEquals("P2P ativado: Node WebRTC", ShadowToast.getTextOfLatestToast())

        val playing = play()
        // The swarm name is built from the host with its dots as underscores, then the port and
        // the stream id; for example port 8080 gives live_127_0_0_1_8080_101.
        val swarm = "live_127_0_0_1_${server.port()}_101"
        // WebRTC is not available in this environment, so playback is expected to use the node's
        // HLS URL with a src query, and lastError is expected to begin with "WebRTC indisponível".
        assertTrue(playing, playing.startsWith("${AppConfig.p2pNodeUrl(context)}/live/$swarm/index.m3u8?src="))
        assertTrue(NodeP2PEngine.lastError.get(), NodeP2PEngine.lastError.get().startsWith("WebRTC indisponível"))
    }

    @Test
    fun withP2POffTheChannelPlaysItsOwnUrl() {
        chooseP2P(1)
        assertEquals("P2P desativado: IPTV normal", ShadowToast.getTextOfLatestToast())
        assertEquals("${server.baseUrl()}/live/teste/teste123/101.ts", play())
    }
}
