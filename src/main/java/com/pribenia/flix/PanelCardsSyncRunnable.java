/*
 * Reapplies the saved card visibility to the activity it was built with. When built with null, as
 * scheduleSyncOnMainThread does, it uses the activity last registered through
 * PanelCardsHelper.setActivity instead.
 */
package com.pribenia.flix;

public final class PanelCardsSyncRunnable implements Runnable {
    private final VxCorePanelActivity activity;

    public PanelCardsSyncRunnable(VxCorePanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        VxCorePanelActivity activity = this.activity;
        if (activity != null) {
            PanelCardsHelper.refreshCardsVisibility(activity);
            return;
        }
        // The registration is a weak reference, so once that activity has been collected this run
        // does nothing.
        VxCorePanelActivity registered = PanelCardsHelper.getActivity();
        if (registered != null) {
            PanelCardsHelper.refreshCardsVisibility(registered);
        }
    }
}
