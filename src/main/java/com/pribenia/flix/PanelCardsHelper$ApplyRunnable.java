package com.pribenia.flix;

/**
 * Runnable: Aplica configuração remota dos cards.
 */
public final class PanelCardsHelper$ApplyRunnable implements Runnable {
    private final VxCorePanelActivity activity;
    private final boolean visible;

    public PanelCardsHelper$ApplyRunnable(VxCorePanelActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public final void run() {
        VxCorePanelActivity activity = this.activity;
        if (activity == null) return;
        // The value is saved first, because refreshCardsVisibility reads visibility back from the
        // prefs.
        PanelCardsHelper.saveEmuladoresCardEnabled(activity, this.visible);
        PanelCardsHelper.refreshCardsVisibility(activity);
    }
}
