// Stand-in for the IntelliJ Platform's com.intellij.platform.util.progress.ProgressReporter: reports the steps of a
// task (here as the text of the task's progress indicator, when there is one).
package com.intellij.platform.util.progress

import com.intellij.openapi.progress.ProgressManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class ProgressReporter internal constructor() {
  /** Runs [action] as a step of unknown length, described by [text]. */
  suspend fun <T> indeterminateStep(text: String? = null, action: suspend CoroutineScope.() -> T): T {
    ProgressManager.getInstance().progressIndicator?.text = text
    return coroutineScope { action() }
  }
}
