// Stand-in for the IntelliJ Platform's com.intellij.task.ExecuteRunConfigurationTask: run a run configuration.
package com.intellij.task

import com.intellij.execution.configurations.RunConfiguration

interface ExecuteRunConfigurationTask : ProjectTask {
  val runProfile: RunConfiguration

  override val presentableName: String get() = "Run '${runProfile.name}'"
}
