package com.pribenia.flix

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The device's package manager reading a downloaded APK. Robolectric parses the archive's manifest,
 * but not its APK signing block (its reader maps the file in a way the JVM refuses), so the answer
 * leaves the signers out, as for an archive that carries none.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ApkArchiveHost : ShadowApplicationPackageManager() {
    @Suppress("DEPRECATION")
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, flags and (PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES).inv())
}
