// Stand-in for the IntelliJ Platform's com.intellij.execution.Executor: how a run configuration is started (run,
// debug).
package com.intellij.execution

abstract class Executor {
  abstract val id: String

  abstract val actionName: String
}
