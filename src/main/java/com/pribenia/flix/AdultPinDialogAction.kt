/*
 * Wraps the adult PIN dialog's validation as a no-argument callback. The field, error label, tipo,
 * category, dialog and onAllowed are captured at construction, so a listener can run the check
 * later.
 */
package com.pribenia.flix

import android.app.Dialog
import android.widget.EditText
import android.widget.TextView

internal class AdultPinDialogAction(
                private val input: EditText,
                private val activity: VxCorePanelActivity,
                private val errorText: TextView,
                private val tipo: String,
                private val category: String,
                private val dialog: Dialog,
                private val onAllowed: () -> Unit
            ) : () -> Unit {
                override fun invoke() {
                        // Each call passes the seven captured values, in constructor order, to the
                        // activity's static validation routine.
                        VxCorePanelActivity.`showPremium4AdultPinDialog$validate`(
                            input,
                            activity,
                            errorText,
                            tipo,
                            category,
                            dialog,
                            onAllowed
                        )
                }
            }
