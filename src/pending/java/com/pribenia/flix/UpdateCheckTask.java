/*
 * Runs off the main thread to ask the server whether a newer build exists and, if so, shows the
 * update popup on the main thread. It builds the check_update.php address with this device's type,
 * reads the JSON reply, and compares version_code with the installed version code. Any network,
 * JSON or package lookup failure lands in the final catch and nothing is shown. The popup's update
 * button starts the download through DownloadClick, and markShown stops the popup from appearing
 * again.
 */
package com.pribenia.flix;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import x.Sv;
import x.kj;

final class UpdateCheckTask implements Runnable {
    final Activity activity;

    UpdateCheckTask(Activity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        try {
            String url = BaseUrl.build(BaseUrl.NativeConfig.INSTANCE.endpoint(3, "check_update.php"));
            String otaDeviceType = OtaUpdateHelper.getOtaDeviceType(activity);
            String separator = kotlin.text.b.g(url, "?", false) ? "&" : "?";
            // device_type carries the tv or mobile value from getOtaDeviceType.
            url = url + separator + "device_type=" + otaDeviceType;
            Sv requestBuilder = new Sv();
            requestBuilder.f(url);
            Request req = requestBuilder.a();
            Response resp = AppGlobals.httpClient.a(req).e();
            ResponseBody body = resp.body();
            String bodyStr = body != null ? body.string() : "";
            // The body is read in full before the response is closed, so bodyStr stays usable
            // afterwards.
            resp.close();

            if (kotlin.text.b.q(bodyStr)) return;
            // A reply that is not valid JSON throws JSONException here and is dropped by the final
            // catch.
            final JSONObject obj = new JSONObject(bodyStr);
            if (!kj.b(obj.optString("status"), "ok")) return;

            // version_code defaults to 0 when the field is missing or not numeric.
            int serverVersionCode = obj.optInt("version_code", 0);
            PackageManager pm = activity.getPackageManager();
            PackageInfo pkg = pm.getPackageInfo(activity.getPackageName(), 0);
            int currentVersionCode;
            // API 28 replaced versionCode with getLongVersionCode; the long is narrowed to int,
            // keeping only its low 32 bits.
            if (Build.VERSION.SDK_INT >= 28) {
                currentVersionCode = (int) pkg.getLongVersionCode();
            } else {
                @SuppressWarnings("deprecation")
                int vc = pkg.versionCode;
                currentVersionCode = vc;
            }

            // Example: server 42 against installed 41 shows the popup; a server value of 41 or
            // lower does nothing.
            if (serverVersionCode > currentVersionCode) {
                // Views must be created on the main thread, so the popup is built in a Runnable
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // shown is checked again here because another popup may have appeared
                        // between the network reply and this post running.
                        if (activity == null || activity.isFinishing() || activity.isDestroyed() || OtaUpdateHelper.shown) return;

                        String titulo = obj.optString("titulo");
                        String msg = obj.optString("mensagem");
                        String apkUrl = obj.optString("apk_url");
                        boolean force = obj.optBoolean("force", false);

                        Dialog dialog = new Dialog(activity);
                        // A forced update cannot be dismissed by back or an outside touch, and the
                        // later button is hidden as well, leaving only the update button.
                        dialog.setCancelable(!force);
                        dialog.setContentView(R.layout.modal_update);

                        android.view.Window w = dialog.getWindow();
                        if (w != null) {
                            // Fundo transparente
                            w.setBackgroundDrawableResource(android.R.color.transparent);
                        }

                        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
                        Button btnUpdate = dialog.findViewById(R.id.btnUpdate);
                        Button btnExit = dialog.findViewById(R.id.btnExit);

                        boolean forceFlag = obj.optBoolean("force", false);

                        if (txtTitle != null) txtTitle.setText(titulo);
                        if (txtMsg != null) txtMsg.setText(msg);

                        if (btnExit != null) {
                            if (forceFlag) {
                                btnExit.setVisibility(View.GONE);
                            } else {
                                btnExit.setVisibility(View.VISIBLE);
                            }
                            // LaterClick is attached even when the button is hidden.
                            btnExit.setOnClickListener(new LaterClick(dialog));
                        }

                        if (btnUpdate != null) {
                            btnUpdate.setOnClickListener(new DownloadClick(dialog, activity, apkUrl));
                        }

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override public void onDismiss(DialogInterface d) {
                                // não reseta o flag shown aqui
                            }
                        });

                        dialog.show();
                        // markShown runs after show, so after the user closes the popup check
                        // still returns early until resetShown is called.
                        OtaUpdateHelper.markShown();
                    }
                });
            }
        } catch (Exception ignored) { }
    }
}
