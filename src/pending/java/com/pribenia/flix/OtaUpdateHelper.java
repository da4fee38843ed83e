/*
 * Holds the static state and helpers for the in-app update flow: gating startup on storage access
 * (on TVs) and on permission to install unknown apps, scheduling the update check, showing the
 * download progress popup and the install dialog, and launching the package installer. The click
 * handlers and runnables in this package read and write its static fields directly, so shown,
 * updating and pendingInstallFile decide what check does next, while the Dialog, Handler and
 * Runnable fields track the live popup or poll so it can be cancelled. Permission progress
 * persists across launches in the private ota_prefs SharedPreferences file.
 */
package com.pribenia.flix;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public final class OtaUpdateHelper {

    /**
     * Set by markShown once the update popup is displayed; check and the popup poster both return
     * early while it is true, and only resetShown clears it.
     */
    static volatile boolean shown = false;
    /**
     * Set when a download starts or an install dialog opens; while true, check returns at once.
     */
    static boolean updating = false;
    /**
     * Cleared by DismissDialog and cancelPermissionShow before a new permission modal can be
     * posted.
     */
    static boolean permissionPrompted = false;
    static Dialog permissionDialog;
    /**
     * The PermissionShow currently queued on the main handler; ensureInstallPermission posts a new
     * one only while this is null and no permission dialog is showing.
     */
    static Runnable permissionShowTask;
    static Handler permissionPollHandler;
    /**
     * Handler and task of the install-permission poll; both are null whenever no poll is
     * scheduled.
     */
    static Runnable permissionPollTask;
    static boolean storageRequestPending = false;

    /**
     * Receiver waiting on the current DownloadManager download; DownloadReceiver sets this back to
     * null once its download arrives.
     */
    static BroadcastReceiver downloadReceiver;

    // Progresso da atualização via popup
    static Dialog progressDialog;
    /**
     * These view references are written by showDownloadProgress and nulled by
     * hideDownloadProgress.
     */
    static ProgressBar progressBar;
    static TextView progressPercent;
    /**
     * progressHandler exists only while a progress popup is open, so startDownloadPolling can post
     * progressTask only then.
     */
    static Handler progressHandler;
    static Runnable progressTask;

    /**
     * Downloaded APK awaiting installation; showInstallDialog sets it and resumePendingInstall
     * reads it so a later check reopens the install dialog.
     */
    static File pendingInstallFile;

    /**
     * Returns true when startup may continue: on a TV the storage permission must be granted or
     * already asked for once, and on API 26 or newer the app must be allowed to install unknown
     * apps; a null activity gives false. Example: a TV user who declined storage has
     * storage_prompt_done true, so storageOk is true and only the install check remains.
     */
    public static boolean areStartupPermissionsComplete(Activity activity) {
        if (activity == null) return false;
        if (isTelevision(activity)) {
            boolean storageOk = hasStoragePermission(activity) || wasStoragePrompted(activity);
            if (!storageOk) return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || canInstallApk(activity);
    }

    /**
     * Entry point for the update flow: after the activity and updating guards it either reopens a
     * pending install dialog or posts Start to the main handler 2500 ms later. shown is not set
     * here but only when the popup actually appears.
     */
    public static void check(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (updating) return;

        // Se já baixou e estava pendente, reabre instalação
        if (resumePendingInstall(activity)) return;

        if (shown) return;

        AppGlobals.mainHandler.postDelayed(new Start(activity), 2500);
    }

    static void markShown() { shown = true; }
    static void resetShown() { shown = false; }

    /**
     * Advances the permission flow one step per call: on a TV with storage neither granted nor
     * prompted it posts StorageRequest and stops; below API 26 nothing more is needed; if installs
     * are already allowed it stops the poll, closes the modal and records the flow as done;
     * otherwise it resets install_perm_done and makes sure a permission modal is queued.
     */
    public static void ensureInstallPermission(Activity activity) {
        logPerm("ensureInstallPermission");
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (isTelevision(activity) && !hasStoragePermission(activity) && !wasStoragePrompted(activity)) {
            logPerm("requestStoragePermission");
            try { AppGlobals.mainHandler.post(new StorageRequest(activity)); } catch (Exception ignored) { }
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (canInstallApk(activity)) {
            logPerm("canInstallAlready");
            stopInstallPermissionPoll();
            cancelPermissionShow();
            markPermissionFlowDone(activity);
            return;
        }
        // Writing false keeps isPermissionFlowDone false whenever install permission is currently
        // missing, even after an earlier success.
        activity.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("install_perm_done", false)
                .apply();

        // Sempre garantir que o modal exista
        if ((permissionDialog == null || !permissionDialog.isShowing()) && permissionShowTask == null) {
            // Both conditions prevent stacking modals: a showing dialog or an already queued task
            // means nothing new is posted.
            logPerm("needInstallPermission");
            logPerm("showInstallPermissionModal");
            // The task is stored as it is posted so cancelPermissionShow can later remove it from
            // the handler.
            try { AppGlobals.mainHandler.post(permissionShowTask = new PermissionShow(activity)); } catch (Exception ignored) { }
        }
    }

    /**
     * Requests READ_MEDIA_VIDEO and READ_MEDIA_IMAGES on API 33 and above, or
     * READ_EXTERNAL_STORAGE below it, with request code 1953. The prompt is recorded before the
     * request, so wasStoragePrompted is true whatever the user answers and the flow does not ask
     * again.
     */
    static void requestStoragePermission(Activity activity) {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{
                    android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.READ_MEDIA_IMAGES
            };
        } else {
            perms = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        markStoragePrompted(activity);
        activity.requestPermissions(perms, 1953);
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true; on API 33 and above
     * both media permissions must be granted.
     */
    static boolean hasStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return activity.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO)
                    == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both flags live in the private ota_prefs file and read as false until first written.
     */
    static boolean isPermissionFlowDone(Context context) {
        return context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
                .getBoolean("install_perm_done", false);
    }

    static void markPermissionFlowDone(Context context) {
        context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("install_perm_done", true)
                .apply();
    }

    static boolean wasStoragePrompted(Context context) {
        return context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
                .getBoolean("storage_prompt_done", false);
    }

    static void markStoragePrompted(Context context) {
        context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("storage_prompt_done", true)
                .apply();
    }

    /**
     * A null activity or an API below 26 counts as allowed; otherwise PackageManager reports
     * whether this app may request package installs.
     */
    static boolean canInstallApk(Activity activity) {
        if (activity == null) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Removes the queued modal task, dismisses the modal if it is showing and clears
     * permissionPrompted, so the next ensureInstallPermission call can post a fresh one.
     */
    static void cancelPermissionShow() {
        if (permissionShowTask != null) {
            AppGlobals.mainHandler.removeCallbacks(permissionShowTask);
        }
        if (permissionDialog != null) {
            try {
                if (permissionDialog.isShowing()) permissionDialog.dismiss();
            } catch (Exception ignored) { }
        }
        permissionShowTask = null;
        permissionDialog = null;
        permissionPrompted = false;
    }

    static void logPerm(String msg) {
        Log.i("MDFlixPerm", msg);
    }

    /**
     * Opens the per-app unknown-sources settings screen, falls back to the app details screen if
     * that launch throws, then starts polling so the app notices when permission is granted; the
     * poll starts even when both launches fail.
     */
    static void openInstallPermissionSettings(Activity activity) {
        if (activity == null) return;
        logPerm("openInstallPermissionSettings");
        try {
            Intent i = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
            );
            activity.startActivity(i);
        } catch (Exception ignored) {
            try {
                Intent i = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())
                );
                activity.startActivity(i);
            } catch (Exception ignored2) { }
        }
        startInstallPermissionPoll(activity);
    }

    /**
     * Resumes whichever screen was waiting on permissions: the splash resumes its startup, the
     * login screen is prepared, resumed and refreshed in that order, and any other activity is
     * left as it is.
     */
    static void resumeAppAfterPermissions(Activity activity) {
        if (activity == null) return;
        logPerm("resumeAppAfterPermissions");
        if (activity instanceof InitialSplashActivity) {
            InitialSplashActivity.resumeStartup((InitialSplashActivity) activity);
            return;
        }
        if (activity instanceof LoginActivity) {
            LoginActivity login = (LoginActivity) activity;
            login.prepareLogin();
            login.resumeLogin();
            login.refreshLoginState();
        }
    }

    /**
     * The previous poll is stopped first so only one InstallPermissionPoll is queued; its first
     * run comes 400 ms later on the main handler.
     */
    static void startInstallPermissionPoll(Activity activity) {
        if (activity == null) return;
        stopInstallPermissionPoll();
        permissionPollHandler = AppGlobals.mainHandler;
        permissionPollTask = new InstallPermissionPoll(activity);
        permissionPollHandler.postDelayed(permissionPollTask, 400L);
    }

    static void stopInstallPermissionPoll() {
        if (permissionPollHandler != null && permissionPollTask != null) {
            permissionPollHandler.removeCallbacks(permissionPollTask);
        }
        permissionPollTask = null;
        permissionPollHandler = null;
    }

    /**
     * Replaces any existing progress popup with a non-cancelable one whose bar runs from 0 to 100,
     * keeping the bar and percent label in static fields for later updates. progressHandler is
     * created last, so if building the dialog throws, no handler exists and startDownloadPolling
     * posts nothing.
     */
    static void showDownloadProgress(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            // Hiding first dismisses an earlier popup and stops its poll.
            hideDownloadProgress();

            Dialog d = new Dialog(activity);
            d.setCancelable(false);
            d.setContentView(R.layout.dialog_download);

            android.view.Window w = d.getWindow();
            if (w != null) {
                w.setBackgroundDrawableResource(android.R.color.transparent);
                w.setDimAmount(0.5f);
                w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            TextView title = d.findViewById(R.id.txtTitulo);
            if (title != null) title.setText("Baixando atualização...");

            progressBar = d.findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setMax(100);
                progressBar.setProgress(0);
            }

            progressPercent = d.findViewById(R.id.txtPercent);

            progressDialog = d;
            d.show();

            progressHandler = new Handler(Looper.getMainLooper());
        } catch (Exception ignored) { }
    }

    /**
     * Stops the progress poll, dismisses the popup and drops the view references; the nulling sits
     * outside the try so it happens even if dismiss throws, and a call with nothing shown just
     * leaves every field null.
     */
    static void hideDownloadProgress() {
        try {
            if (progressHandler != null && progressTask != null) {
                progressHandler.removeCallbacks(progressTask);
            }
            progressTask = null;
            progressHandler = null;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) { }
        progressDialog = null;
        progressBar = null;
        progressPercent = null;
    }

    /**
     * progressTask is stored even when no handler exists, but it is only posted, to run
     * immediately, when one does.
     */
    static void startDownloadPolling(Activity activity, long downloadId, File out) {
        if (activity == null) return;
        progressTask = new ProgressPoll(activity, downloadId, out);
        if (progressHandler != null) {
            progressHandler.post(progressTask);
        }
    }

    /**
     * Records the file as pending and sets updating before building the dialog, so later check
     * calls reopen this dialog instead of starting a new update check. The dialog is
     * non-cancelable and its install button gets an InstallClick with this dialog, activity and
     * file.
     */
    static void showInstallDialog(Activity activity, File file) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            pendingInstallFile = file;
            updating = true;

            Dialog dialog = new Dialog(activity);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.modal_update_install);

            android.view.Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawableResource(android.R.color.transparent);
                w.setDimAmount(0.5f);
                w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            TextView txtTitle = dialog.findViewById(R.id.txtTitle);
            if (txtTitle != null) txtTitle.setText("Atualização pronta");

            TextView txtMsg = dialog.findViewById(R.id.txtMsg);
            if (txtMsg != null) {
                txtMsg.setText("A nova versão foi baixada.\nClique em Instalar para continuar.");
            }

            Button btnInstall = dialog.findViewById(R.id.btnInstall);
            if (btnInstall != null) {
                btnInstall.setOnClickListener(new InstallClick(dialog, activity, file));
            }

            dialog.show();
        } catch (Exception ignored) { }
    }

    /**
     * Returns true only when it reopened the install dialog, which needs a pending file, a live
     * activity and, on API 26 and above, permission to install unknown apps; false lets check
     * continue its normal path.
     */
    static boolean resumePendingInstall(Activity activity) {
        if (pendingInstallFile == null) return false;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        // Só instala se já tem permissão de instalar apps desconhecidos
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !canInstallApk(activity)) {
            return false;
        }
        showInstallDialog(activity, pendingInstallFile);
        return true;
    }

    /**
     * Builds a content URI through the FileProvider authority of the package name plus .provider
     * and launches ACTION_INSTALL_PACKAGE with read access granted; if no activity resolves that
     * intent it falls back to ACTION_VIEW with the APK MIME type. Any exception, such as a file
     * outside the provider's configured paths, becomes a long toast.
     */
    public static void installApk(Activity activity, File apkFile) {
        try {
            if (!apkFile.exists()) {
                Toast.makeText(activity, "APK não encontrado", Toast.LENGTH_SHORT).show();
                return;
            }

            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apkFile);

            Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            i.setData(apkUri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            i.putExtra(Intent.EXTRA_RETURN_RESULT, true);

            // Resolving first lets the ACTION_VIEW fallback run instead of
            // ActivityNotFoundException being thrown for the install action.
            if (i.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(i);
            } else {
                Intent i2 = new Intent(Intent.ACTION_VIEW);
                i2.setDataAndType(apkUri, "application/vnd.android.package-archive");
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(i2);
            }
        } catch (Exception e) {
            Toast.makeText(activity, "Erro ao instalar APK: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Yields tv or mobile, the value UpdateCheckTask sends as device_type.
     */
    static String getOtaDeviceType(Context context) {
        return isTelevision(context) ? "tv" : "mobile";
    }

    /**
     * True only when the current UI mode type is television; a null context or a missing
     * UiModeManager gives false.
     */
    static boolean isTelevision(Context context) {
        if (context == null) return false;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager == null) return false;
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
