/*
 * Dismisses the dialog and opens NetplayRoomsActivity with the boolean extra community_only set to
 * true. The online action sends the same intent with no extras.
 */
package com.pribenia.flix

import android.app.Dialog
import android.content.Intent

internal class GamesHubCommunityAction(
                private val dialog: Dialog,
                private val activity: VxCorePanelActivity
            ) : () -> Unit {
                override fun invoke() {
                        dialog.dismiss()
                        activity.startActivity(
                            Intent(activity, NetplayRoomsActivity::class.java)
                                .putExtra("community_only", true)
                        )
                }
            }
