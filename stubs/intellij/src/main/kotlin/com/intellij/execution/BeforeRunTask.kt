// Stand-in for the IntelliJ Platform's com.intellij.execution.BeforeRunTask: a step run before a run configuration.
package com.intellij.execution

abstract class BeforeRunTask<T : BeforeRunTask<T>> {
  private var enabled = false

  fun isEnabled(): Boolean = enabled

  fun setEnabled(isEnabled: Boolean) {
    enabled = isEnabled
  }
}
