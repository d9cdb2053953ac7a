package com.android.tools.sherlock.common.system.utils

import com.google.common.util.concurrent.ListeningScheduledExecutorService
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.util.concurrency.AppExecutorUtil

/**
 * Holds the shared [ListeningScheduledExecutorService].
 */
object Scheduler {
  /**
   * A scheduler wrapped in a [ListeningScheduledExecutorService].
   */
  @JvmField
  val EXECUTOR: ListeningScheduledExecutorService =
    MoreExecutors.listeningDecorator(AppExecutorUtil.getAppScheduledExecutorService())
}
