/*
 * Builds an account-expiry notice from a JSON payload and shows it on the panel activity, doing
 * nothing once the activity is finishing or destroyed. When expired is set, it shows a blocking
 * notice through AccessNoticeHelper, using fixed texts or the block_* fields. Otherwise it shows a
 * warning through ExpirationNoticeManager with the payload's title and message, a due-date line
 * and an optional auto-close time.
 */
package com.pribenia.flix;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class ExpirationNoticeRunnable implements Runnable {
    public final VxCorePanelActivity activity;
    public final JSONObject data;
    public final boolean expired;
    public final long timestamp;

    public ExpirationNoticeRunnable(VxCorePanelActivity activity, JSONObject data, boolean expired, long timestamp) {
        this.activity = activity;
        this.data = data;
        this.expired = expired;
        this.timestamp = timestamp;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VxCorePanelActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        JSONObject data = this.data;
        // This is -1 when dias_restantes is absent, and the due-text rule below treats it like
        // zero, giving "Vence hoje".
        int diasRestantes = data.optInt("dias_restantes", -1);
        boolean expired = this.expired;
        String title = expired ? "Conta vencida" : data.optString("titulo", "Seu acesso vence em breve");
        String message = expired ? "Seu acesso venceu. Renove para continuar." : data.optString("mensagem", "Renove para continuar assistindo.");
        // The due line is empty when expired or when conta_vencida is non-zero. Otherwise a day
        // count at or below 0 gives "Vence hoje", 1 gives the singular form, and 5 gives "Vence em
        // 5 dias".
        String dueText = expired ? "" : data.optInt("conta_vencida", 0) != 0 ? "" : diasRestantes <= 0 ? "\n\nVence hoje" : diasRestantes == 1 ? "\n\nVence em 1 dia" : "\n\nVence em " + diasRestantes + " dias";
        // The QR URL is filled only when mostrar_qrcode is true, and a missing qrcode_url falls
        // back to the runtime qrcode.php endpoint.
        String qrCodeUrl = data.optBoolean("mostrar_qrcode", false) ? data.optString("qrcode_url", VxEndpointRuntime.endpoint("qrcode.php")) : "";
        if (expired) {
            String blockMessage = data.optString("block_message", message);
            // A block_message that is present but blank falls back to the regular message, and a
            // blank block_title falls back to title in the same way.
            if (StringsKt.isBlank(blockMessage)) {
                blockMessage = message;
            }
            String blockTitle = data.optString("block_title", title);
            AccessNoticeHelper.showExpiredNotice(activity, blockMessage, StringsKt.isBlank(blockTitle) ? title : blockTitle, "expired", data.optBoolean("mostrar_qrcode", true), qrCodeUrl);
        } else {
            int autoCloseSeconds;
            // A negative auto_close_seconds is clamped to 0, which is also the value used when the
            // key is missing.
            ExpirationNoticeManager.showNotice(activity, title, message + dueText, qrCodeUrl,
                    (autoCloseSeconds = data.optInt("auto_close_seconds", 0)) < 0 ? 0 : autoCloseSeconds, null);
        }
    }
}
