/*
 * Rewrites any URL containing themoviedb.org into the panel's tmdb.php endpoint, with the whole
 * original URL-encoded as the url parameter. Any other URL passes through unchanged, and null
 * becomes an empty string.
 */
package com.pribenia.flix;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Converte URLs TMDB para o proxy do painel. */
public final class TmdbPanelUrl {

    public static String toPanelUrl(String url) {
        if (url == null) {
            return "";
        }
        if (!url.contains("themoviedb.org")) {
            return url;
        }
        String base = VxEndpointRuntime.endpoint("tmdb.php");
        String sep = "&";
        try {
            return base + sep + "url=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this fallback to the unproxied URL is not
            // expected to run.
            return url;
        }
    }
}
