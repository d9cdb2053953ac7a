// Stand-in for the IntelliJ Platform's com.intellij.execution.ExecutionManager: the topic its runs are told on.
package com.intellij.execution

import com.intellij.util.messages.Topic

object ExecutionManager {
  @JvmField val EXECUTION_TOPIC: Topic<ExecutionListener> = Topic("configuration executed", ExecutionListener::class.java)
}
