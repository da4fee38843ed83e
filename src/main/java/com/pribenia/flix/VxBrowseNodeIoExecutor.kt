/*
 * Each call builds a new single-thread executor on a thread named streaming-browse-io at normal
 * priority, so its tasks run in the order they are submitted.
 */
package com.pribenia.flix

import java.util.concurrent.Executors

object VxBrowseNodeIoExecutor : Function0<java.util.concurrent.ExecutorService> {
  override fun invoke(): java.util.concurrent.ExecutorService =
    Executors.newSingleThreadExecutor { r ->
      Thread(r, "streaming-browse-io").apply { priority = Thread.NORM_PRIORITY }
    }
}
