// Stand-in for the IDE's com.android.tools.idea.concurrency.AndroidDispatchers: the dispatchers of background work and
// of the UI thread (Swing's event thread).
package com.android.tools.idea.concurrency

import java.util.concurrent.Executor
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

object AndroidDispatchers {
  val workerThread: CoroutineDispatcher = Dispatchers.Default

  val uiThread: CoroutineDispatcher = Executor { SwingUtilities.invokeLater(it) }.asCoroutineDispatcher()
}
