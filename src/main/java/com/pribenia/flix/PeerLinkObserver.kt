/*
 * Handles peer connection events for one link. Each new ICE candidate is signalled to the remote
 * peer through the session. A data channel the remote side opens is attached to the link. When ICE
 * reaches FAILED, CLOSED or DISCONNECTED, the peer is removed. All other callbacks do nothing.
 */
package com.pribenia.flix

import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

internal class PeerLinkObserver(
    private val link: NodeP2PEngine.Session.PeerLink,
    private val session: NodeP2PEngine.Session,
) : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
    override fun onRenegotiationNeeded() = Unit
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
    override fun onAddStream(stream: MediaStream?) = Unit
    override fun onRemoveStream(stream: MediaStream?) = Unit

    /**
     * DISCONNECTED also removes the peer, so even a short loss of connectivity ends the link.
     */
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        if (
            newState == PeerConnection.IceConnectionState.FAILED ||
            newState == PeerConnection.IceConnectionState.CLOSED ||
            newState == PeerConnection.IceConnectionState.DISCONNECTED
        ) {
            link.removePeer()
        }
    }

    /**
     * A null sdpMid is sent as an empty string; the mline index and candidate text go under kind
     * "ice".
     */
    override fun onIceCandidate(candidate: IceCandidate) {
        session.sendSignal(
            link.remoteId,
            JSONObject()
                .put("kind", "ice")
                .put("sdp_mid", candidate.sdpMid ?: "")
                .put("sdp_mline_index", candidate.sdpMLineIndex)
                .put("candidate", candidate.sdp),
        )
    }

    /**
     * Channels opened by the remote side reach the link here.
     */
    override fun onDataChannel(channel: DataChannel) {
        link.attachDataChannel(channel)
    }
}
