package com.pribenia.flix;

public final class PanelCardsHelper$SyncRunnable implements Runnable {
    private final Premium4UnifiedActivity activity;

    public PanelCardsHelper$SyncRunnable(Premium4UnifiedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // An explicit activity takes priority. Otherwise the weakly held registered activity is
        // used, and nothing happens if it is gone.
        Premium4UnifiedActivity activity = this.activity;
        if (activity != null) {
            PanelCardsHelper.refreshCardsVisibility(activity);
            return;
        }
        Premium4UnifiedActivity activity2 = PanelCardsHelper.getActivity();
        if (activity2 != null) {
            PanelCardsHelper.refreshCardsVisibility(activity2);
        }
    }
}
