/*
 * Action that clears the heavy caches through PremiumCacheCleaner on the calling thread, then
 * confirms with a short toast.
 */
package com.pribenia.flix

import android.app.Activity
import android.widget.Toast

internal class ClearHeavyCachesAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        PremiumCacheCleaner.clearHeavyCaches(activity)
        // Shown once clearHeavyCaches returns.
        Toast.makeText(activity, "Cache pesado limpo", Toast.LENGTH_SHORT).show()
    }
}
