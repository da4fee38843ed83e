/*
 * Dismisses the given dialog, then starts the TFA17 activity from the panel activity with no
 * extras.
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.Intent

internal class GamesHubCatalogAction(
                private val dialog: Dialog,
                private val activity: VxCorePanelActivity
            ) : () -> Unit {
                override fun invoke() {
                        dialog.dismiss()
                        activity.startActivity(Intent(activity, TFA17::class.java))
                }
            }
