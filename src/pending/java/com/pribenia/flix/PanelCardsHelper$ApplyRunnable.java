package com.pribenia.flix;

/**
 * Runnable: Aplica configuração remota dos cards.
 */
public final class PanelCardsHelper$ApplyRunnable implements Runnable {
    private final Premium4UnifiedActivity activity;
    private final boolean visible;

    public PanelCardsHelper$ApplyRunnable(Premium4UnifiedActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public final void run() {
        Premium4UnifiedActivity activity = this.activity;
        if (activity == null) return;
        // The value is saved first, because refreshCardsVisibility reads visibility back from the
        // prefs.
        PanelCardsHelper.saveEmuladoresCardEnabled(activity, this.visible);
        PanelCardsHelper.refreshCardsVisibility(activity);
    }
}
