/*
 * Saves the emulators-card flag and applies the same value directly to the card views, without
 * rereading preferences as PanelCardsApplyRunnable does. setCardsVisibility skips a finishing
 * activity, but the flag is still saved.
 */
package com.pribenia.flix;

public final class PanelCardsShowCardsRunnable implements Runnable {
    public final VxCorePanelActivity activity;
    public final boolean visible;

    public PanelCardsShowCardsRunnable(VxCorePanelActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VxCorePanelActivity activity = this.activity;
        if (activity == null) {
            return;
        }
        boolean visible = this.visible;
        PanelCardsHelper.saveEmuladoresCardEnabled(activity, visible);
        PanelCardsHelper.setCardsVisibility(activity, visible);
    }
}
