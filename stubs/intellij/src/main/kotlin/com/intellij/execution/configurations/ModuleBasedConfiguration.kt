// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.ModuleBasedConfiguration: a run
// configuration for one module.
package com.intellij.execution.configurations

import com.intellij.execution.BeforeRunTask
import com.intellij.openapi.project.Project

abstract class ModuleBasedConfiguration<T : RunConfigurationModule>(
  override var name: String,
  val configurationModule: T,
  override val factory: ConfigurationFactory?,
) : RunConfiguration {
  override val project: Project get() = configurationModule.project

  override var beforeRunTasks: List<BeforeRunTask<*>> = emptyList()
}
