/*
 * Runs on the activity's I/O executor. It GETs emuladores_config.php with the activity's shared
 * OkHttp client, reduces the JSON reply to one enabled flag, and posts a PanelCardsApplyRunnable
 * so the views change on the handler's thread. An unsuccessful response, a blank body, bad JSON or
 * a network error leaves the stored flag and the views untouched.
 */
package com.pribenia.flix;

import android.os.Handler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Runnable: Busca configuração remota dos cards.
 */
public final class PanelCardsFetchRunnable implements Runnable {
    private final VxCorePanelActivity activity;

    public PanelCardsFetchRunnable(VxCorePanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        VxCorePanelActivity activity = this.activity;
        if (activity == null) return;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(VxEndpointRuntime.endpoint("emuladores_config.php"));
            builder.get();
            Request request = builder.build();
            OkHttpClient client = activity.httpClient.getValue();
            // execute blocks until the reply arrives, which is why this runs on the I/O executor
            // rather than the handler.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String raw;
                ResponseBody body = response.body();
                if (body != null) {
                    raw = body.string();
                } else {
                    raw = "";
                }
                // The body is read fully before close, because closing the response releases its
                // connection.
                response.close();
                String str = raw;
                if (!kotlin.text.StringsKt.isBlank(str)) {
                    JSONObject json = new JSONObject(str);
                    // The flag is true only when "enabled" is 1 (a missing key counts as 1) and
                    // "blocked" is not true. For example, {"enabled":1,"blocked":true} gives
                    // false, while {} gives true.
                    boolean enabled = json.optInt("enabled", 1) == 1 && !json.optBoolean("blocked", false);
                    Handler handler = activity.handler;
                    if (handler != null) {
                        handler.post(new PanelCardsApplyRunnable(activity, enabled));
                    }
                }
            } else {
                response.close();
            }
        } catch (Exception ignored) {
        }
    }
}
