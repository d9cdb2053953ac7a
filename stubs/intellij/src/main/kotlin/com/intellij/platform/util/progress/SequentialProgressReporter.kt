// Stand-in for the IntelliJ Platform's com.intellij.platform.util.progress.SequentialProgressReporter: reports the
// steps of a task one after another (here as the text of the task's progress indicator, when there is one).
package com.intellij.platform.util.progress

import com.intellij.openapi.progress.ProgressManager

class SequentialProgressReporter internal constructor(private val size: Int) {
  /** Starts a step of unknown length, described by [text]. */
  fun indeterminateStep(text: String?) {
    ProgressManager.getInstance().progressIndicator?.text = text
  }
}
