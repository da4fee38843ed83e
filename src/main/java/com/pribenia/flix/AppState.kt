/*
 * Holds one process-wide string, volatile so that writes are seen across threads, starting at
 * "home".
 */
package com.pribenia.flix

object AppState {
    @Volatile
    var ultimaTela: String = "home"
}
