/*
 * Dismisses the dialog and opens NetplayRoomsActivity with no extras. It omits the community_only
 * and show_upload_rom flags that the community and upload actions set.
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.Intent

internal class GamesHubOnlineAction(
                private val dialog: Dialog,
                private val activity: VxCorePanelActivity
            ) : () -> Unit {
                override fun invoke() {
                        dialog.dismiss()
                        activity.startActivity(Intent(activity, NetplayRoomsActivity::class.java))
                }
            }
