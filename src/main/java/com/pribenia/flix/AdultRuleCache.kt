/*
 * String-to-boolean map kept in access order, which evicts its least recently used entry once it
 * holds more than 2048 entries.
 */
package com.pribenia.flix

import java.util.LinkedHashMap

private class AdultRuleCache : LinkedHashMap<String, Boolean>(512, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
            return size > 2048
        }
    }
