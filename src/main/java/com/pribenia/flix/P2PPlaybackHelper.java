/*
 * Keeps peer-to-peer playback switched off: the URL check always answers false, URI resolution
 * hands back its input, and the start call only runs the ready callback. Lifecycle calls are
 * forwarded to the shared NodeP2PEngine instance, and a static builder makes swarm identifiers of
 * the form type_id.
 */
package com.pribenia.flix;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Disabled P2P helper. Playback always uses the original URL.
 */
public final class P2PPlaybackHelper {

    private static final String DEFAULT_SWARM_ID = "thefull_p2p";

    public P2PPlaybackHelper(@NonNull Activity activity) {
    }

    public boolean shouldUseP2P(@Nullable String originalUrl) {
        return false;
    }

    public void startIfNeeded(
            @NonNull ExoPlayer player,
            @Nullable String manifestUrl,
            @Nullable String swarmId,
            @Nullable Runnable onReady
    ) {
        // The callback runs at once on the caller's thread, since no engine setup happens first.
        if (onReady != null) {
            onReady.run();
        }
    }

    @Nullable
    public Uri resolve(@Nullable Uri originalUri, @Nullable String swarmId) {
        return originalUri;
    }

    public void onStop() {
        NodeP2PEngine.INSTANCE.pause();
    }

    public void onRestart() {
        NodeP2PEngine.INSTANCE.stop();
    }

    public void release() {
        NodeP2PEngine.INSTANCE.release();
    }

    @NonNull
    public static String buildSwarmId(@Nullable String type, @Nullable String id) {
        // For example, type " Movie #1 " with a null id gives "Movie_1" plus "_thefull_p2p", so
        // "Movie_1_thefull_p2p".
        String cleanType = normalizeToken(type, "stream");
        String cleanId = normalizeToken(id, DEFAULT_SWARM_ID);
        return cleanType + "_" + cleanId;
    }

    @NonNull
    private static String normalizeToken(@Nullable String value, @NonNull String fallback) {
        String clean = value == null ? "" : value.trim();
        // A literal "null" string, in any letter case, counts as missing.
        if (clean.isEmpty() || "null".equalsIgnoreCase(clean)) {
            clean = fallback;
        }
        // Runs of other characters become one underscore, repeated underscores collapse, and edge
        // underscores are trimmed; if nothing is left, the fallback is returned as given.
        clean = clean.replaceAll("[^A-Za-z0-9._-]+", "_");
        clean = clean.replaceAll("_+", "_");
        clean = clean.replaceAll("^_+|_+$", "");
        return clean.isEmpty() ? fallback : clean;
    }
}
