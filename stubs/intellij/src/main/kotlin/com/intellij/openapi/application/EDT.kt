// Stand-in for the IntelliJ Platform's Dispatchers.EDT: runs coroutines on the Swing event dispatch thread.
package com.intellij.openapi.application

import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !SwingUtilities.isEventDispatchThread()

  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

val Dispatchers.EDT: CoroutineDispatcher
  get() = EdtDispatcher
