/*
 * Click handler that selects the movies section on the given activity, then shows that activity's
 * content panel.
 */
package com.pribenia.flix;

import android.view.View;

public final class P4HomeMovieClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor; onClick uses it for both calls.
     */
    public final VxCorePanelActivity activity;

    public P4HomeMovieClickListener(VxCorePanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectSection(VxCorePanelActivity.Section.MOVIES);
        activity.showPanel(activity.contentPanel);
    }
}
