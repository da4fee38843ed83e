/*
 * Captures a shelf item and its section, so invoking it later calls openCatalogHubItemDetails on
 * the activity with exactly those two values.
 */
package com.pribenia.flix

internal class OpenCatalogHubItemDetails(
                private val activity: VxCorePanelActivity,
                private val item: TmdbShelfItem,
                private val section: VxCorePanelActivity.Section
            ) : () -> Unit {
                override fun invoke() {
                        activity.openCatalogHubItemDetails(item, section)
                }
            }
