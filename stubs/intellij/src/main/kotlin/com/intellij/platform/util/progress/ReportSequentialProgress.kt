// Stand-in for the IntelliJ Platform's reportSequentialProgress (com.intellij.platform.util.progress): runs [action]
// with a reporter of its [size] steps.
package com.intellij.platform.util.progress

suspend fun <T> reportSequentialProgress(size: Int, action: suspend (SequentialProgressReporter) -> T): T =
  action(SequentialProgressReporter(size))
