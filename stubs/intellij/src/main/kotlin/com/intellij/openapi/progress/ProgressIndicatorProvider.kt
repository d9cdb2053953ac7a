// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.ProgressIndicatorProvider.
package com.intellij.openapi.progress

object ProgressIndicatorProvider {
  /** The indicator of the progress the calling thread runs under, if any. */
  @JvmStatic
  fun getGlobalProgressIndicator(): ProgressIndicator? = ProgressManager.getGlobalProgressIndicator()
}
