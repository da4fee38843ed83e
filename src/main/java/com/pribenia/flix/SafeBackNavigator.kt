/*
 * Handles back navigation so an internal screen either closes onto the activity beneath it or,
 * when it is alone in its task, opens a destination in its place. closeOrOpenHome and
 * closeOrOpenGames first check whether other activities sit below, and start a screen only at the
 * task root. The games path falls back to openHome if its start throws. openHome tries the main
 * panel, then the boot gate, then a plain finish, swallowing every failure. Window animations are
 * turned off with overridePendingTransition(0, 0) after each start and finish.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Intent

/**
 * Navegación defensiva de botones Atrás.
 */
object SafeBackNavigator {

    /** Cierra una actividad interna sin reconstruir VX si todavía hay una debajo. */
    fun closeOrOpenHome(
        activity: Activity,
        section: String = "home",
        category: String = "",
        position: Int = 0
    ) {
        // A finishing or destroyed activity is left alone, so no second finish or start is
        // attempted.
        if (activity.isFinishing || activity.isDestroyed) return

        try {
            // When another activity lies below in the same task, finishing is enough and nothing
            // is rebuilt.
            if (!activity.isTaskRoot) {
                activity.finish()
                activity.overridePendingTransition(0, 0)
                return
            }
        } catch (_: Throwable) {
            // Si Android no pudo responder el estado de la tarea, caemos al retorno seguro abajo.
        }

        // Reached at the task root or when isTaskRoot threw. The current activity is finished once
        // the panel starts.
        openHome(activity, section, category, position, clearCurrent = true)
    }

    /** Abre el panel principal de forma segura y, si se indica, cierra la actividad actual. */
    fun openHome(
        activity: Activity,
        section: String = "home",
        category: String = "",
        position: Int = 0,
        clearCurrent: Boolean = true
    ) {
        if (activity.isFinishing || activity.isDestroyed) return

        try {
            // Blank or whitespace input becomes "home", and other values are normalized, so "
            // Movies " becomes "movies".
            val safeSection = section.trim().lowercase().ifBlank { "home" }
            val intent = Intent(activity, VxCorePanelActivity::class.java).apply {
                // With CLEAR_TOP and SINGLE_TOP, a panel instance already in the task is reused
                // and receives these extras through onNewIntent instead of being recreated.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                // Both extras carry the same section, and force_home_tab is true only for "home".
                putExtra("start_section", safeSection)
                putExtra("selected_tab", safeSection)
                putExtra("force_home_tab", safeSection == "home")
                // True only for the six listed sections, so "series" sets it and "games" does not.
                putExtra(
                    "open_catalog_grid",
                    safeSection == "movies" ||
                        safeSection == "series" ||
                        safeSection == "kids" ||
                        safeSection == "anime" ||
                        safeSection == "novelas" ||
                        safeSection == "novela"
                )
                // Category and position are forwarded exactly as given, with no trimming or range
                // check.
                putExtra("return_category", category)
                putExtra("return_position", position)
                putExtra("from_safe_back", true)
            }
            activity.startActivity(intent)
            activity.overridePendingTransition(0, 0)
            // When clearCurrent is false, the current activity keeps running after the start call.
            if (clearCurrent) {
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
        } catch (_: Throwable) {
            // If building or starting the panel intent throws, the boot gate is opened with fixed
            // home extras and its own from_safe_back_fallback flag. Category and position are not
            // forwarded on this path.
            try {
                val fallback = Intent(activity, VxBootGateActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                    putExtra("start_section", "home")
                    putExtra("selected_tab", "home")
                    putExtra("force_home_tab", true)
                    putExtra("from_safe_back_fallback", true)
                }
                activity.startActivity(fallback)
                activity.overridePendingTransition(0, 0)
                if (clearCurrent) {
                    activity.finish()
                    activity.overridePendingTransition(0, 0)
                }
            } catch (_: Throwable) {
                // As a last resort, the activity finishes only when something lies below it, so a
                // root activity is never closed here.
                try {
                    if (!activity.isTaskRoot) {
                        activity.finish()
                        activity.overridePendingTransition(0, 0)
                    }
                } catch (_: Throwable) {
                }
            }
        }
    }

    /** Vuelve a la pantalla de juegos. */
    fun closeOrOpenGames(activity: Activity) {
        // Uses the same guards as closeOrOpenHome: a finishing activity is ignored, and a non-root
        // activity is simply finished.
        if (activity.isFinishing || activity.isDestroyed) return

        try {
            if (!activity.isTaskRoot) {
                activity.finish()
                activity.overridePendingTransition(0, 0)
                return
            }
        } catch (_: Throwable) {
        }

        // At the task root, TFA17 is started with the same reuse flags and this activity is always
        // finished. Any exception drops to openHome with its defaults, which means the "home"
        // section.
        try {
            val intent = Intent(activity, TFA17::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                putExtra("from_safe_back", true)
            }
            activity.startActivity(intent)
            activity.overridePendingTransition(0, 0)
            activity.finish()
            activity.overridePendingTransition(0, 0)
        } catch (_: Throwable) {
            openHome(activity)
        }
    }
}
