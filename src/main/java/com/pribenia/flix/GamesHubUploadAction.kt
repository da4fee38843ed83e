/*
 * Dismisses the dialog and opens NetplayRoomsActivity with both community_only and show_upload_rom
 * set to true. The community action sends the same intent without show_upload_rom.
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.Intent

internal class GamesHubUploadAction(
                private val dialog: Dialog,
                private val activity: VxCorePanelActivity
            ) : () -> Unit {
                override fun invoke() {
                        dialog.dismiss()
                        activity.startActivity(
                            Intent(activity, NetplayRoomsActivity::class.java)
                                .putExtra("community_only", true)
                                .putExtra("show_upload_rom", true)
                        )
                }
            }
