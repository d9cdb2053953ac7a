// Stand-in for the IntelliJ Platform's com.intellij.execution.RunnerAndConfigurationSettings: a run configuration
// as the run manager keeps it.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration

class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
  val name: String get() = configuration.name

  override fun toString() = "RunnerAndConfigurationSettings($name)"
}
