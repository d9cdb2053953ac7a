// Stand-in for the IntelliJ Platform's com.intellij.execution.ExecutionTarget: where a run goes (this host has one).
package com.intellij.execution

open class ExecutionTarget {
  companion object {
    @JvmField val DEFAULT = ExecutionTarget()
  }
}
