/*
 * Tests node-relayed WebRTC signalling between two NodeP2PEngine sessions in one swarm on the stub
 * server. setUp forces a refresh of the P2P panel config and waits for its callback before any
 * session joins. The first test finds which session linked to the other, calls the SDP and ICE
 * observers with made-up descriptions and candidates, and checks that each candidate reaches the
 * other side's pendingIce. The second test sets a node key that does not match and reads the
 * refusal from NodeP2PEngine.lastError.
 */
package com.pribenia.flix

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = TheFullTvApp::class)
class NodeP2PEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    /**
     * Every joined session is kept here so tearDown closes it before the server stops.
     */
    private val sessions = ArrayList<NodeP2PEngine.Session>()

    @Before
    fun setUp() {
        server = startPanelStub()
        var ready = false
        // The callback reports readiness, and the wait idles the main looper until that happens.
        P2PPanelConfigManager.ensureFresh(context, force = true) { ready = it }
        waitFor { ready }
    }

    @After
    fun tearDown() {
        sessions.forEach { it.close() }
        server.stop()
    }

    private fun join(swarm: String) =
        NodeP2PEngine.Session(context, swarm, "", null).also { sessions.add(it); it.connect() }

    @Test
    fun twoSessionsExchangeOffersAnswersAndIceThroughTheNode() {
        val a = join("live_canal_101")
        val b = join("live_canal_101")
        // The later one learns the other from the node's member list and links to it.
        waitFor { a.links.containsKey(b.peerId) || b.links.containsKey(a.peerId) }
        // Only the session holding a link to the other one acts as the offerer, so the roles
        // follow whichever side linked first.
        val (offerer, answerer) = if (b.links.containsKey(a.peerId)) b to a else a to b
        val out = offerer.links.getValue(answerer.peerId)

        // Reporting the local offer as set, and then the candidate, should send both through the
        // node. The candidate is expected to arrive in the answerer's pendingIce for the offerer.
        LocalOfferSdpObserver(offerer, out, SessionDescription(SessionDescription.Type.OFFER, "v=0 offer")).onSetSuccess()
        PeerLinkObserver(out, offerer).onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 5000 typ host"))
        waitFor { answerer.links[offerer.peerId]?.pendingIce?.size == 1 }
        val back = answerer.links.getValue(offerer.peerId)
        assertEquals("candidate:1 1 udp 1 127.0.0.1 5000 typ host", back.pendingIce[0].sdp)

        LocalAnswerSdpObserver(answerer, back, SessionDescription(SessionDescription.Type.ANSWER, "v=0 answer")).onSetSuccess()
        PeerLinkObserver(back, answerer).onIceCandidate(IceCandidate("0", 0, "candidate:2 1 udp 1 127.0.0.1 5001 typ host"))
        waitFor { out.pendingIce.size == 1 }
        assertEquals("candidate:2 1 udp 1 127.0.0.1 5001 typ host", out.pendingIce[0].sdp)

        // Leaving the swarm drops the link on the other side.
        answerer.close()
        waitFor { !offerer.links.containsKey(answerer.peerId) }
    }

    @Test
    fun aJoinWithAnotherKeyIsRefusedWithTheNodesMessage() {
        // Keeps the node's URL but swaps in a different key.
        AppConfig.applyP2pPanelConfig(
            context,
            JSONObject().put("node", JSONObject().put("url", AppConfig.p2pNodeUrl(context)).put("key", "a-key-the-node-does-not-hold")),
        )
        // Cleared so that the wait ends only on an error raised by this join.
        NodeP2PEngine.lastError.set("")
        join("live_canal_101")
        waitFor { NodeP2PEngine.lastError.get().isNotEmpty() }
        assertEquals("Node P2P recusou a entrada: prova inválida", NodeP2PEngine.lastError.get())
    }
}
