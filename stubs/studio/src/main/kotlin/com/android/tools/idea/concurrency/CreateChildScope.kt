// Stand-in for the IDE's com.android.tools.idea.concurrency.createChildScope: a child scope of this one, also cancelled
// when its disposable is disposed.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

fun CoroutineScope.createChildScope(
  isSupervisor: Boolean = false,
  context: CoroutineContext = EmptyCoroutineContext,
  parentDisposable: Disposable? = null,
): CoroutineScope {
  val parent = coroutineContext.job
  val scope = CoroutineScope(coroutineContext + context + (if (isSupervisor) SupervisorJob(parent) else Job(parent)))
  parentDisposable?.let { Disposer.register(it) { scope.cancel() } }
  return scope
}
