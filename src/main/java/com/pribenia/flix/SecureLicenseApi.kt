/*
 * Exposes one url() accessor that Java code can call as a static method.
 */
package com.pribenia.flix

object SecureLicenseApi {

    @JvmStatic
    fun url(): String {
        return ""
    }

}
