/*
 * Callback that calls hideCatalogHubAndOpen on the activity with its CAT_ALL value.
 */
package com.pribenia.flix

internal class HideCatalogHubAndOpenAll(
                private val activity: VxCorePanelActivity
            ) : () -> Unit {
                override fun invoke() {
                        activity.hideCatalogHubAndOpen(activity.CAT_ALL)
                }
            }
