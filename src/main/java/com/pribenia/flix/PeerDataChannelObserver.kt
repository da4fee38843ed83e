/*
 * Routes each data channel message to the session: binary buffers go to handleBinary, and text is
 * read as UTF-8 and passed to handleControl with the link.
 */
package com.pribenia.flix

import org.webrtc.DataChannel

internal class PeerDataChannelObserver(
    private val session: NodeP2PEngine.Session,
    private val link: NodeP2PEngine.Session.PeerLink,
) : DataChannel.Observer {
    override fun onBufferedAmountChange(previousAmount: Long) = Unit

    override fun onStateChange() = Unit

    override fun onMessage(buffer: DataChannel.Buffer) {
        // Any exception stops here; its message, or "" if it has none, is cut to 180 characters
        // and stored in lastError.
        runCatching {
            if (buffer.binary) session.handleBinary(buffer.data)
            else session.handleControl(NodeP2PEngine.readUtf8(buffer.data), link)
        }.onFailure { err ->
            NodeP2PEngine.lastError.set((err.message ?: "").take(180))
        }
    }
}
