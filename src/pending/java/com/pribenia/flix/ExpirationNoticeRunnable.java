package com.pribenia.flix;

import org.json.JSONObject;

import x.AccessNotice;
import x.NoticeDialogConfig;
import x.NoticeDialogs;
import x.TextJoin;
import x.UrlBuilder;

/**
 * Shows either a blocking notice for an expired account or a dismissible "expires soon" dialog.
 */
public final class ExpirationNoticeRunnable implements Runnable {
    public final Premium4UnifiedActivity activity;
    public final JSONObject data;
    public final boolean expired;
    public final long timestamp;

    public ExpirationNoticeRunnable(Premium4UnifiedActivity activity, JSONObject data, boolean expired, long timestamp) {
        this.activity = activity;
        this.data = data;
        this.expired = expired;
        this.timestamp = timestamp;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Premium4UnifiedActivity activity = this.activity;
        // Skips the notice so no dialog is attached to a finishing or destroyed window.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        JSONObject data = this.data;
        int diasRestantes = data.optInt("dias_restantes", -1);
        boolean expired = this.expired;
        String title = expired ? "Conta vencida" : data.optString("titulo", "Seu acesso vence em breve");
        String message = expired ? "Seu acesso venceu. Renove para continuar." : data.optString("mensagem", "Renove para continuar assistindo.");
        // Empty when expired or when conta_vencida is nonzero. Zero or fewer days, including a
        // missing value (-1), gives "Vence hoje", and 1 uses the singular. For example, 5 gives
        // "\n\nVence em 5 dias".
        String dueText = expired ? "" : data.optInt("conta_vencida", 0) != 0 ? "" : diasRestantes <= 0 ? "\n\nVence hoje" : diasRestantes == 1 ? "\n\nVence em 1 dia" : TextJoin.join("\n\nVence em ", diasRestantes, " dias");
        // The QR URL is set only when mostrar_qrcode is true (default false here), falling back to
        // qrcode.php.
        String qrCodeUrl = data.optBoolean("mostrar_qrcode", false) ? data.optString("qrcode_url", UrlBuilder.build("qrcode.php")) : "";
        if (expired) {
            AccessNotice accessNotice = AccessNoticeHelper.accessNotice;
            String blockMessage = data.optString("block_message", message);
            // A block message or title that fails the check falls back to the defaults. The QR
            // flag passed below defaults to true, while qrCodeUrl is still empty unless
            // mostrar_qrcode was set.
            if (kotlin.text.b.q(blockMessage)) {
                blockMessage = message;
            }
            String blockTitle = data.optString("block_title", title);
            AccessNoticeHelper.showExpiredNotice(activity, blockMessage, kotlin.text.b.q(blockTitle) ? title : blockTitle, "expired", data.optBoolean("mostrar_qrcode", true), qrCodeUrl);
        } else {
            int autoCloseSeconds;
            // A negative auto_close_seconds is clamped to 0. For example, -5 becomes 0.
            NoticeDialogConfig config = new NoticeDialogConfig(title, TextJoin.join(message, dueText), null, qrCodeUrl,
                    (autoCloseSeconds = data.optInt("auto_close_seconds", 0)) < 0 ? 0 : autoCloseSeconds,
                    new ExpirationNoticeManager$showDialog$3(activity, this.timestamp), 68);
            NoticeDialogs.show(activity, config);
        }
    }
}
