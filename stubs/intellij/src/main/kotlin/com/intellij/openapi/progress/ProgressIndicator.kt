// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.ProgressIndicator: the texts, fraction and
// cancellation of a running task.
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?
  var text2: String?
  var fraction: Double
  val isCanceled: Boolean

  fun cancel()

  /** Throws [ProcessCanceledException] once cancelled. */
  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}
