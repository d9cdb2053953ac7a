// Stand-in for the IntelliJ Platform's com.intellij.concurrency.ThreadContext: the coroutine context a thread runs
// in. This host does not carry contexts over to threads: it is empty.
package com.intellij.concurrency

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The coroutine context the current thread runs in (empty here, see [ThreadContext]). */
fun currentThreadContext(): CoroutineContext = ThreadContext.currentThreadContext()

object ThreadContext {
  @JvmStatic
  fun currentThreadContext(): CoroutineContext = EmptyCoroutineContext
}
