// Stand-in for the IDE's com.android.tools.idea.concurrency.launchWithProgress: runs [block] in this scope under
// [progressIndicator] (this host draws no progress bar, so nothing cancels the indicator but the code itself).
package com.android.tools.idea.concurrency

import com.intellij.openapi.progress.ProgressIndicator
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchWithProgress(
  progressIndicator: ProgressIndicator,
  context: CoroutineContext = EmptyCoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job = launch(context) {
  progressIndicator.checkCanceled()
  block()
}
