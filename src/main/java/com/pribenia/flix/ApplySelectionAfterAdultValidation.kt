/*
 * Callback that applies a chosen catalog category. It shows the catalog grid, runs the supplied
 * value setter, marks the category row checked, and refreshes the button label. It then stores the
 * grid-focus flag and reloads the catalog, in that order.
 */
package com.pribenia.flix

internal class ApplySelectionAfterAdultValidation(
                        private val activity: VxCorePanelActivity,
                        private val applyValue: () -> Unit,
                        private val safePosition: Int,
                        private val shouldMoveFocusToGrid: Boolean
                    ) : () -> Unit {
                        override fun invoke() {
                                activity.showPremium4CatalogGridOnly()
                                applyValue()
                                // Checking the row and refreshing the adapter are best-effort, so
                                // any exception is swallowed and the label update and reload still
                                // run.
                                try {
                                    activity.listCatalogCategories.setItemChecked(safePosition, true)
                                    activity.catalogCategoriesAdapter.notifyDataSetChanged()
                                } catch (e: Exception) {
                                }
                                activity.updatePremium4CatalogCategoryButtonLabel()
                                activity.pendingCatalogGridFocusAfterLoad = shouldMoveFocusToGrid
                                activity.reloadCatalog()
                        }
                    }
