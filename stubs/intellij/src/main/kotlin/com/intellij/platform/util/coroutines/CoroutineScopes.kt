// Stand-in for the IntelliJ Platform's com.intellij.platform.util.coroutines childScope: a scope whose job is a
// child of this scope's, cancelled with it; a failing child does not cancel its siblings.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true): CoroutineScope =
  CoroutineScope(coroutineContext + context + CoroutineName(name) + SupervisorJob(coroutineContext.job))
