/*
 * Small UI helpers that show the panel logo through PanelBrandingManager, falling back to the
 * bundled logo drawable, and start LiveActivity, ignoring a null view and swallowing any exception
 * from loading or launching.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Intent
import android.widget.ImageView

object ApiBranding {
    fun loadApiLogo(target: ImageView?) {
        if (target == null) return

        try {
            target.visibility = ImageView.VISIBLE
            PanelBrandingManager.loadLogo(target.context, target)
        } catch (_: Exception) {
            try {
                target.setImageResource(R.drawable.logo)
            } catch (_: Exception) {}
        }
    }

    fun openLive(activity: Activity) {
        try {
            activity.startActivity(Intent(activity, LiveActivity::class.java))
        } catch (_: Exception) {}
    }
}
