// Stand-in for the IDE's com.android.tools.idea.concurrency.AndroidDispatchers: the dispatcher of background work.
package com.android.tools.idea.concurrency

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object AndroidDispatchers {
  val workerThread: CoroutineDispatcher = Dispatchers.Default
}
