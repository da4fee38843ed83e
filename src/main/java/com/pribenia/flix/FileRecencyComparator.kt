/*
 * Orders files newest first; a file modified at 200 sorts before one at 100.
 */
package com.pribenia.flix

import java.io.File

internal class FileRecencyComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
