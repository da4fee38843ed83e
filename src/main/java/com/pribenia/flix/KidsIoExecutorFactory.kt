/*
 * Creates a single-threaded executor, so submitted tasks run one at a time in submission order on
 * a thread named "kids-io".
 */
package com.pribenia.flix

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object KidsIoExecutorFactory : () -> ExecutorService {
    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "kids-io").apply {
                priority = Thread.NORM_PRIORITY
            }
        }
    }
}
