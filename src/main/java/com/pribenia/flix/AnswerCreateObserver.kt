/*
 * Once an answer is created, sets it as the connection's local description and hands that
 * description to a LocalAnswerSdpObserver, which signals it afterwards.
 */
package com.pribenia.flix

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class AnswerCreateObserver(
    private val connection: PeerConnection,
    private val session: NodeP2PEngine.Session,
    private val link: NodeP2PEngine.Session.PeerLink,
) : NodeP2PEngine.SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        connection.setLocalDescription(LocalAnswerSdpObserver(session, link, description), description)
    }
}
