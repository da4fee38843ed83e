/*
 * Once a remote description is applied, marks it set on the link, adds the queued ICE candidates
 * and creates an answer only when the description was an offer.
 */
package com.pribenia.flix

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class RemoteSdpObserver(
    private val link: NodeP2PEngine.Session.PeerLink,
    private val type: SessionDescription.Type,
    private val connection: PeerConnection,
) : NodeP2PEngine.SimpleSdpObserver() {
    override fun onSetSuccess() {
        link.remoteDescriptionSet.set(true)
        // Candidates that fail to add are skipped, and the queue is emptied while the same lock is
        // held.
        synchronized(link.pendingIce) {
            link.pendingIce.forEach { candidate ->
                runCatching { connection.addIceCandidate(candidate) }
            }
            link.pendingIce.clear()
        }
        if (type == SessionDescription.Type.OFFER) {
            link.createAnswer()
        }
    }
}
