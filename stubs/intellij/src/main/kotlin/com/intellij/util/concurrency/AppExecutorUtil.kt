// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.AppExecutorUtil: the application's shared pools.
package com.intellij.util.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutorUtil {
  private val scheduled: ScheduledExecutorService by lazy {
    Executors.newScheduledThreadPool(4) { r -> Thread(r, "ApplicationImpl pooled thread").apply { isDaemon = true } }
  }

  @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled

  /**
   * Here this is the same four-thread scheduled pool; the platform's is separate.
   */
  @JvmStatic fun getAppExecutorService(): java.util.concurrent.ExecutorService = scheduled
}
