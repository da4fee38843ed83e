/*
 * Holds at most one shared phone-controller server, reusing it across game sessions while it
 * reports ready and replacing it otherwise. Every method locks the same object, so acquire, reset,
 * current, detach and stop never interleave. reset stops the old server first, then calls acquire,
 * which re-enters the same lock.
 */
package com.pribenia.flix

import android.content.Context

/**
 * Servidor compartido del control celular.
 */
object RetroWebControllerSession {
    private val lock = Any()
    private var server: RetroWebControllerServer? = null

    fun acquire(
        context: Context,
        gameTitle: String,
        core: String,
        listener: RetroWebControllerServer.Listener
    ): RetroWebControllerServer? = synchronized(lock) {
        // A ready server is rebound to the new title, core and listener instead of being
        // restarted. Anything else is stopped and replaced by a fresh server built on the
        // application context.
        val current = server
        if (current?.isReady() == true) {
            current.updateSession(gameTitle, core, listener)
            return@synchronized current
        }

        current?.stop()
        val next = RetroWebControllerServer(context.applicationContext, gameTitle, core, listener)
        val started = next.start()
        // If start fails, the field is cleared and the failed server is stopped, so the caller
        // gets null and the next acquire tries again.
        server = if (started) next else null
        if (started) next else {
            next.stop()
            null
        }
    }

    fun reset(
        context: Context,
        gameTitle: String,
        core: String,
        listener: RetroWebControllerServer.Listener
    ): RetroWebControllerServer? = synchronized(lock) {
        server?.stop()
        server = null
        acquire(context, gameTitle, core, listener)
    }

    fun current(): RetroWebControllerServer? = synchronized(lock) {
        // Returns null when the held server is no longer ready, without stopping or clearing it.
        server?.takeIf { it.isReady() }
    }

    fun detach(listener: RetroWebControllerServer.Listener) = synchronized(lock) {
        server?.detachListener(listener)
    }

    fun stop() = synchronized(lock) {
        server?.stop()
        server = null
    }
}
