/*
 * After the local answer has been applied, sends it to the link's remote peer as JSON with kind
 * "sdp", the type's canonical form and the SDP text.
 */
package com.pribenia.flix

import org.json.JSONObject
import org.webrtc.SessionDescription

internal class LocalAnswerSdpObserver(
    private val session: NodeP2PEngine.Session,
    private val link: NodeP2PEngine.Session.PeerLink,
    private val description: SessionDescription,
) : NodeP2PEngine.SimpleSdpObserver() {
    /**
     * This runs only on success, so an answer the connection refused is never sent.
     */
    override fun onSetSuccess() {
        session.sendSignal(
            link.remoteId,
            JSONObject()
                .put("kind", "sdp")
                .put("sdp_type", description.type.canonicalForm())
                .put("sdp", description.description),
        )
    }
}
