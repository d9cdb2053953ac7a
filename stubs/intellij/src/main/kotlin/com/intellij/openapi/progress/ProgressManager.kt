// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.ProgressManager: the progress indicator of the
// running thread and cancellation checks against it.
package com.intellij.openapi.progress

import com.intellij.openapi.util.ThrowableComputable

class ProgressManager private constructor() {
  private val nonCancelable = ThreadLocal.withInitial { 0 }

  /** The indicator of the task running on this thread, if any. */
  val progressIndicator: ProgressIndicator?
    get() = getGlobalProgressIndicator()

  /** Runs [computation] with cancellation checks on this thread switched off. */
  fun <T, E : Throwable> computeInNonCancelableSection(computation: ThrowableComputable<T, E>): T {
    nonCancelable.set(nonCancelable.get() + 1)
    try {
      return computation.compute()
    } finally {
      nonCancelable.set(nonCancelable.get() - 1)
    }
  }

  /** Runs [process] and waits for it (this host shows no progress dialog; [title], [canBeCanceled], [project] unused). */
  fun <T, E : Exception> runProcessWithProgressSynchronously(
    process: ThrowableComputable<T, E>, title: String, canBeCanceled: Boolean, project: com.intellij.openapi.project.Project?,
  ): T = process.compute()

  /** Whether the running thread works under an indicator. */
  fun hasProgressIndicator(): Boolean = getGlobalProgressIndicator() != null

  /** Runs [process] on this thread under [indicator]. */
  fun <T> runProcess(process: () -> T, indicator: ProgressIndicator?): T {
    val previous = indicators.get()
    indicators.set(indicator)
    try {
      return process()
    } finally {
      indicators.set(previous)
    }
  }

  companion object {
    private val instance = ProgressManager()
    private val indicators = ThreadLocal<ProgressIndicator?>()

    @JvmStatic fun getInstance(): ProgressManager = instance

    /** The indicator the running thread works under, if any. */
    @JvmStatic fun getGlobalProgressIndicator(): ProgressIndicator? = indicators.get()

    /** Throws [ProcessCanceledException] when the running thread's indicator was cancelled. */
    @JvmStatic fun checkCanceled() {
      if (instance.nonCancelable.get() == 0) indicators.get()?.checkCanceled()
    }
  }
}
