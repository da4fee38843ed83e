package com.pribenia.flix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Métodos estáticos para gerenciar visibilidade de cards e sincronização remota
 */
public final class PanelCardsHelper {

    /**
     * A weak reference keeps this static holder from keeping a finished activity alive.
     * getActivity may return null once the activity has been collected.
     */
    private static WeakReference<VxCorePanelActivity> activityRef = null;

    // =========================================================================
    // PANEL CARDS CONTROLLER
    // =========================================================================

    /**
     * Define a activity para sincronização global
     */
    public static void setActivity(VxCorePanelActivity activity) {
        // A null activity is ignored, so the previously registered one stays in place.
        if (activity == null) return;
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Retorna a activity atual
     */
    public static VxCorePanelActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * Define a visibilidade dos cards
     */
    public static void setCardsVisibility(VxCorePanelActivity activity, boolean visible) {
        // A finishing activity is skipped, and any exception thrown while updating views is
        // swallowed.
        if (activity == null || activity.isFinishing()) return;

        int visibility = visible ? View.VISIBLE : View.GONE;

        try {
            View emuladoresCard = activity.emuladoresCard;
            if (emuladoresCard != null) {
                emuladoresCard.setVisibility(visibility);
            }
            View emuladoresMenuEntry = activity.emuladoresMenuEntry;
            if (emuladoresMenuEntry != null) {
                emuladoresMenuEntry.setVisibility(visibility);
            }

            View txtReleasesBadge = activity.findViewById(R.id.txtReleasesBadge);
            if (txtReleasesBadge != null) {
                txtReleasesBadge.setVisibility(visibility);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Atualiza a visibilidade dos cards com base nas prefs salvas
     */
    public static void refreshCardsVisibility(VxCorePanelActivity activity) {
        if (activity == null) return;
        setCardsVisibility(activity, isEmuladoresCardEnabled(activity));
    }

    /**
     * Salva se o card de emuladores está habilitado
     */
    public static void saveEmuladoresCardEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("emuladores_card_enabled", enabled)
                .commit();
    }

    /**
     * Verifica se o card de emuladores está habilitado
     */
    public static boolean isEmuladoresCardEnabled(Context context) {
        // Defaults to false, so the cards stay hidden until an enabled value is saved. Unlike the
        // save method, this has no null check on context.
        return context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                .getBoolean("emuladores_card_enabled", false);
    }

    /**
     * Retorna a visibilidade do card de emuladores
     */
    public static int getEmuladoresCardVisibility(VxCorePanelActivity activity) {
        return isEmuladoresCardEnabled(activity) ? View.VISIBLE : View.GONE;
    }

    // =========================================================================
    // PANEL CARDS SYNC SCHEDULER
    // =========================================================================

    /**
     * Agenda sincronização com delay
     */
    public static void scheduleSync(VxCorePanelActivity activity) {
        if (activity == null) return;

        Handler h = activity.handler;
        if (h == null) return;

        // The runnable holds the given activity directly and refreshes it after 1500 ms.
        h.postDelayed(
                new PanelCardsSyncRunnable(activity),
                1500L
        );
    }

    /**
     * Agenda sincronização globalmente
     */
    public static void scheduleSyncOnMainThread() {
        // Passing null makes the runnable look up the activity registered through setActivity when
        // it runs, not when it is posted.
        new Handler(Looper.getMainLooper())
                .post(new PanelCardsSyncRunnable(null));
    }

    // =========================================================================
    // PANEL CARDS REMOTE CONFIG LOADER
    // =========================================================================

    /**
     * Busca configuração remota de forma assíncrona
     */
    public static void fetchConfigAsync(VxCorePanelActivity activity) {
        if (activity == null) return;

        Executor executor = activity.ioExecutor;
        if (executor == null) return;

        // The blocking network call runs on ioExecutor, off the main thread. If there is no
        // executor, nothing is fetched.
        executor.execute(new PanelCardsFetchRunnable(activity));
    }
}
