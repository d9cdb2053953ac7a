// Stand-in for the IntelliJ Platform's reportProgressScope (com.intellij.platform.util.progress): runs [action] with a
// reporter of its steps.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> reportProgressScope(size: Int = 100, action: suspend CoroutineScope.(reporter: ProgressReporter) -> T): T =
  coroutineScope { action(ProgressReporter()) }
