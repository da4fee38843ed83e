/*
 * Stores and reads the football-panel token, the games-panel base URL and the brand overlay colour
 * in the "iptv" shared preferences, trimming each value as it is written and read. saveConfig
 * writes all three keys in one commit, filling a blank token from the app token and stripping
 * trailing slashes from the URL. getSportsBackground loads the sports background and tints its
 * second layer with the saved colour, so it reflects whatever saveConfig last stored. With a null
 * context, each string getter returns an empty string and the drawable getter returns null.
 */
package com.pribenia.flix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;


/**
 * Métodos estáticos para gerenciar configuração de jogos e branding
 */
public final class FootballConfigHelper {

    // =========================================================================
    // CONFIGURAÇÕES GERAIS
    // =========================================================================

    public static String getFootballPanelToken(Context context) {
        if (context == null) return "";
        SharedPreferences sp = context.getSharedPreferences("iptv", Context.MODE_PRIVATE);
        String v = sp.getString("football_panel_token", "");
        // A null stored value is treated as empty before trimming, so callers never receive null.
        return kotlin.text.StringsKt.trim((CharSequence) (v == null ? "" : v)).toString();
    }

    public static void saveConfig(Context ctx, String token, String baseUrl, String brandOverlayHex) {
        if (ctx == null) return;
        if (baseUrl == null) baseUrl = "";
        String t = kotlin.text.StringsKt.trim((CharSequence) (token == null ? "" : token)).toString();
        // A blank or whitespace-only token falls back to the trimmed app token, so an empty
        // argument does not simply clear the stored token.
        if (kotlin.text.StringsKt.isBlank(t)) {
            t = kotlin.text.StringsKt.trim((CharSequence) VxEndpointRuntime.getAppToken()).toString();
        }
        String url = kotlin.text.StringsKt.trim((CharSequence) baseUrl).toString();
        // trimEnd removes every trailing slash, not just one: "base//" becomes "base", so the
        // stored base never ends with a slash.
        if (url.endsWith("/")) {
            url = kotlin.text.StringsKt.trimEnd(url, '/');
        }
        // commit writes synchronously, so the getters called right afterwards see all three new
        // values.
        ctx.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                .edit()
                .putString("football_panel_token", t)
                .putString("games_panel_base_url", url)
                .putString("brand_overlay_hex", kotlin.text.StringsKt.trim((CharSequence) (brandOverlayHex == null ? "" : brandOverlayHex)).toString())
                .commit();
    }

    // =========================================================================
    // GAMES PANEL
    // =========================================================================

    public static String getGamesPanelBaseUrl(Context context) {
        if (context == null) return "";
        SharedPreferences sp = context.getSharedPreferences("iptv", Context.MODE_PRIVATE);
        String v = sp.getString("games_panel_base_url", "");
        return kotlin.text.StringsKt.trim((CharSequence) (v == null ? "" : v)).toString();
    }

    // =========================================================================
    // BRANDING/OVERLAY
    // =========================================================================

    public static String getBrandOverlayHex(Context context) {
        if (context == null) return "";
        SharedPreferences sp = context.getSharedPreferences("iptv", Context.MODE_PRIVATE);
        String v = sp.getString("brand_overlay_hex", "");
        return kotlin.text.StringsKt.trim((CharSequence) (v == null ? "" : v)).toString();
    }

    /**
     * Obtém drawable de fundo esportivo com overlay de branding
     */
    public static Drawable getSportsBackground(Context context) {
        if (context == null) return null;
        int resId = R.drawable.bg_esportes;
        Drawable base = androidx.core.content.ContextCompat.getDrawable(context, resId);
        if (base == null) return null;

        // mutate gives this drawable its own state, so the tint applied below does not leak into
        // other drawables loaded from the same resource.
        Drawable d = base.mutate();
        String hex = getBrandOverlayHex(context);
        // A blank hex falls back to the default colour, which parseColorSafe also uses when the
        // saved string cannot be parsed.
        if (kotlin.text.StringsKt.isBlank(hex)) hex = "#3B82F6";
        int fallback = AppAccentManager.INSTANCE.parseColorSafe(hex, "#3B82F6");
        int baseColor = fallback;
        int overlayColor = baseColor;
        // Cor opaca recebe transparência fixa para servir de overlay
        if (Color.alpha(baseColor) == 255) {
            // An alpha of 85 out of 255 is about one third opacity; for example, a parsed
            // "#FF0000" becomes argb(85, 255, 0, 0). Colours that already carry their own alpha
            // are used as given.
            overlayColor = Color.argb(85, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        }

        if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            // The overlay is taken to be the second layer, so a layered background resource needs
            // at least two layers.
            Drawable overlay = ld.getDrawable(1);
            if (overlay != null) {
                androidx.core.graphics.drawable.DrawableCompat.setTint(overlay, overlayColor);
            }
            return ld;
        }
        // A background that is not layered is returned untinted.
        return d;
    }
}
