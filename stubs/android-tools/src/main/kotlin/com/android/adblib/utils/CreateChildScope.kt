// Stand-in for adblib's createChildScope utility.
package com.android.adblib.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

fun CoroutineScope.createChildScope(isSupervisor: Boolean = false): CoroutineScope {
  val parent = coroutineContext[Job]
  return CoroutineScope(coroutineContext + if (isSupervisor) SupervisorJob(parent) else Job(parent))
}
