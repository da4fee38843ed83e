package com.pribenia.flix;

public final class PanelCardsHelper$SyncRunnable implements Runnable {
    private final VxCorePanelActivity activity;

    public PanelCardsHelper$SyncRunnable(VxCorePanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // An explicit activity takes priority. Otherwise the weakly held registered activity is
        // used, and nothing happens if it is gone.
        VxCorePanelActivity activity = this.activity;
        if (activity != null) {
            PanelCardsHelper.refreshCardsVisibility(activity);
            return;
        }
        VxCorePanelActivity activity2 = PanelCardsHelper.getActivity();
        if (activity2 != null) {
            PanelCardsHelper.refreshCardsVisibility(activity2);
        }
    }
}
