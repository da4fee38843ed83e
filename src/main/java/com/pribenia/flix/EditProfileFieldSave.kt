/*
 * Saves an edited name and WhatsApp number to the panel profile. A successful save is mirrored
 * into the local user database, and the result is then handed to EditProfileFieldToast through
 * postUi.
 */
package com.pribenia.flix

internal class EditProfileFieldSave(
    private val row: Map<String, String>?,
    private val activity: GoogleTvSettingsActivity,
    private val name: String,
    private val whatsapp: String
) : Function0<Unit> {
    override fun invoke() {
        // Any exception from the panel save becomes null, which the toast reports as a failure.
        val saved = runCatching {
            PanelProfileManager.save(
                activity.applicationContext,
                row?.get("mac").orEmpty().ifBlank {
                    activity.safeDeviceMac()
                },
                name,
                whatsapp,
                null,
                false
            )
        }.getOrNull()

        // The local database gets the values the panel returned, only after a successful save, and
        // its errors are ignored.
        if (saved != null) {
            runCatching {
                UserDB.getInstance(activity.applicationContext).atualizarPerfil(
                    saved.name,
                    saved.whatsapp
                )
            }
        }

        activity.postUi(EditProfileFieldToast(activity, saved))
    }
}
