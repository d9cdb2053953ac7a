// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.EmptyProgressIndicator: an indicator that shows
// nothing and can be cancelled.
package com.intellij.openapi.progress

open class EmptyProgressIndicator : ProgressIndicator {
  override var text: String? = null
  override var text2: String? = null
  override var fraction: Double = 0.0

  @Volatile
  override var isCanceled: Boolean = false

  var isRunning: Boolean = false
    private set

  fun start() {
    isRunning = true
  }

  override fun cancel() {
    isCanceled = true
  }
}
