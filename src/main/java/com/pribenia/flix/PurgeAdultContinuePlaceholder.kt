/*
 * File-private function value that ignores its Long argument and always returns "?".
 */
package com.pribenia.flix

private val PurgeAdultContinuePlaceholder: (Long) -> String = {
    "?" // placeholder
}
