/*
 * Runs on the activity's handler after a remote fetch. It stores the emulators-card flag and then
 * reapplies card visibility from preferences, so the views follow the value just saved.
 */
package com.pribenia.flix;

/**
 * Runnable: Aplica configuração remota dos cards.
 */
public final class PanelCardsApplyRunnable implements Runnable {
    private final VxCorePanelActivity activity;
    private final boolean visible;

    public PanelCardsApplyRunnable(VxCorePanelActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public final void run() {
        VxCorePanelActivity activity = this.activity;
        if (activity == null) return;
        // The save commits synchronously, so the refresh that follows reads the new value of the
        // same key.
        PanelCardsHelper.saveEmuladoresCardEnabled(activity, this.visible);
        PanelCardsHelper.refreshCardsVisibility(activity);
    }
}
