package com.pribenia.flix

import android.app.Activity
import android.widget.Toast

internal class ClearHeavyCachesAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        PremiumCacheCleaner.clearHeavyCaches(activity)
        // Duration 0 is Toast.LENGTH_SHORT; shown once clearHeavyCaches returns.
        Toast.makeText(activity, "Cache pesado limpo", 0).show()
    }
}
