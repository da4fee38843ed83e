/*
 * Every navigation helper delegates to SafeBackNavigator.closeOrOpenHome. goHome and
 * finishOrGoHome make the same call with section "home", and goCatalog forwards the given section,
 * category and position.
 */
package com.pribenia.flix

import android.app.Activity

object NavigationHomeHelper {
    fun goHome(activity: Activity) {
        SafeBackNavigator.closeOrOpenHome(activity, section = "home")
    }

    fun goCatalog(
        activity: Activity,
        section: String,
        category: String = "",
        position: Int = 0
    ) {
        SafeBackNavigator.closeOrOpenHome(
            activity = activity,
            section = section,
            category = category,
            position = position
        )
    }

    fun finishOrGoHome(activity: Activity) {
        SafeBackNavigator.closeOrOpenHome(activity, section = "home")
    }
}
